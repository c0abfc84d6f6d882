/*
 * Tests the home screen widgets: each one draws from the stored prefs, and its buttons send
 * actions to Dart, start the app or change stored state.
 */
package com.zenratia.roth

import android.content.Context

import com.zenratia.roth.start.Host
import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @Test fun widgetsShowWhatDartStoredAndTheirButtonsAct() {
        val p = Phone()
        // The prefs are set first, then each widget is drawn and its buttons are clicked. Calendar
        // lines are filtered out and repeated lines are dropped before the comparison.
        val out = Host(p).lines("!prefs player_title \"Кино\"", "!prefs mail_unread 3",
            """!prefs mail_items [{"from":"Аня","subject":"Встреча","time":"12:31"}]""", "!widget player", "!widget mail",
            "!click player p_next", "!click mail m_refresh", "!click mail m_root", "!widget calendar", "!click calendar c_next")
        // Hidden views (mail row 2, the empty line) show nothing.
        assertEquals(listOf("widget player: [icon ic_media_play] | Кино | [icon ic_media_previous] | [icon ic_media_play] | [icon ic_media_next]",
            "widget mail: Непрочитанных: 3 | [icon ic_popup_sync] | Аня | Встреча | 12:31",
            "-> roth/widget widget {\"action\": \"player:next\"}", "-> roth/widget widget {\"action\": \"mail:refresh\"}",
            "activity: .MainActivity  mail:open"), out.filterNot { it.contains("calendar") }.distinct())
        // c_next moved the calendar offset stored in calendar_widget to 1.
        assertEquals(1, p.app.getSharedPreferences("calendar_widget", Context.MODE_PRIVATE).getInt("offset", 0))
    }
}
