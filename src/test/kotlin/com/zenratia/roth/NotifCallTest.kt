/*
 * Tests reading the posted notifications and recording calls. A fresh Phone and Host are made
 * before each test. paths lists the recordings in the order the call channel gives them.
 */
package com.zenratia.roth

import com.zenratia.roth.start.Host
import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotifCallTest {
    private lateinit var p: Phone
    private lateinit var h: Host

    @Before fun start() { p = Phone(); h = Host(p) }

    private fun paths() = (p.call("roth/call", "list").value as List<*>).map { (it as Map<*, *>)["path"] }

    @Test fun showingNotificationsAreReadNewestFirst() {
        // can answers false before any !notify and true after. request only opens the listener
        // settings and answers true.
        h.check("""
        roth/notif can
        <- false
        roth/notif list
        <- []
        roth/notif request
        activity: android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
        <- true
        !notify app.0 Аня "текст 0"
        !notify app.1 Мама "текст 1"
        roth/notif can
        <- true
        """)
        // The later notification, app.1, comes first.
        assertEquals(listOf("app.1" to "Мама", "app.0" to "Аня"), (p.call("roth/notif", "list").value as List<*>)
            .map { (it as Map<*, *>)["package"] to it["title"] })
    }

    @Test fun callsAreRecordedOnlyWhileTheSwitchIsOn() {
        // While the switch is on, each OFFHOOK starts a recording and IDLE ends it, giving two
        // files for two calls. Once the switch is off, OFFHOOK records nothing.
        h.check("""
        roth/call setEnabled {"on":true}
        <- true
        !broadcast android.intent.action.PHONE_STATE state=OFFHOOK
        roth/call recording
        <- true
        !broadcast android.intent.action.PHONE_STATE state=IDLE
        !broadcast android.intent.action.PHONE_STATE state=OFFHOOK
        !broadcast android.intent.action.PHONE_STATE state=IDLE
        roth/call setEnabled {"on":false}
        <- true
        !broadcast android.intent.action.PHONE_STATE state=OFFHOOK
        roth/call recording
        <- false
        """)
        // Sorted by name and then given modification times, so list is expected to put the
        // later-modified file first.
        val files = CallRecorder.dir(p.app).listFiles()!!.sortedBy { it.name }
        files[0].setLastModified(1_000_000)
        files[1].setLastModified(2_000_000)
        assertEquals(files.reversed().map { it.path }, paths())
        // delete answers true, and the file drops out of list.
        assertEquals(true, p.call("roth/call", "delete", mapOf("path" to files[0].path)).value)
        assertEquals(listOf(files[1].path), paths())
    }
}
