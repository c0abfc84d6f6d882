package com.zenratia.roth

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.TextView

import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @Test fun widgetsShowWhatDartStoredAndTheirButtonsAct() {
        val p = Phone()
        val awm = shadowOf(AppWidgetManager.getInstance(p.app))
        fun place(c: Class<out AppWidgetProvider>, layout: Int) = awm.getViewFor(awm.createWidget(c, layout))!!
        fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()
        p.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.player_title", "Кино").putLong("flutter.mail_unread", 3)
            .putString("flutter.mail_items", """[{"from":"Аня","subject":"Встреча","time":"12:31"}]""").apply()
        val player = place(PlayerWidget::class.java, R.layout.widget_player)
        val mail = place(MailWidget::class.java, R.layout.widget_mail)
        assertEquals("Кино", text(player, R.id.p_title))
        assertEquals(listOf("Непрочитанных: 3", "Аня", "Встреча", View.GONE, View.GONE),
            listOf(text(mail, R.id.m_count), text(mail, R.id.m_from1), text(mail, R.id.m_subj1),
                mail.findViewById<View>(R.id.m_row2)!!.visibility, mail.findViewById<View>(R.id.m_empty)!!.visibility))
        player.findViewById<View>(R.id.p_next)!!.performClick()
        mail.findViewById<View>(R.id.m_refresh)!!.performClick()
        p.idle()
        assertEquals(listOf("player:next", "mail:refresh"), p.sent.map { (it.third as Map<*, *>)["action"] })
        mail.findViewById<View>(R.id.m_root)!!.performClick()
        assertEquals("mail:open", shadowOf(p.app).nextStartedActivity.getStringExtra("roth_widget_action"))
        place(CalendarWidget::class.java, R.layout.widget_calendar).findViewById<View>(R.id.c_next)!!.performClick()
        p.idle()
        assertEquals(1, p.app.getSharedPreferences("calendar_widget", Context.MODE_PRIVATE).getInt("offset", 0))
    }
}
