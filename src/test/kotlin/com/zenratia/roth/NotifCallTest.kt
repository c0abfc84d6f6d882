package com.zenratia.roth

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager

import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifCallTest {
    private lateinit var p: Phone

    @Before fun start() { p = Phone() }

    private fun paths() = (p.call("roth/call", "list").value as List<*>).map { (it as Map<*, *>)["path"] }

    @Test fun showingNotificationsAreReadNewestFirst() {
        assertEquals(false, p.call("roth/notif", "can").value)
        assertEquals(emptyList<Any>(), p.call("roth/notif", "list").value)
        p.call("roth/notif", "request")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(p.app).nextStartedActivity.action)
        // The user grants access and the system connects the listener.
        Settings.Secure.putString(p.app.contentResolver, "enabled_notification_listeners",
            ComponentName(p.app, RothNotificationListener::class.java).flattenToString())
        val l = Robolectric.buildService(RothNotificationListener::class.java).create().get()
        l.onListenerConnected()
        for ((i, title) in listOf("Аня", "Мама").withIndex()) {
            val n = Notification.Builder(p.app, "c").setContentTitle(title).setContentText("текст $i").build()
            shadowOf(l).addActiveNotification(StatusBarNotification("app.$i", "app.$i", i, null, 0, 0, n,
                Process.myUserHandle(), null, 1000L + i))
        }
        assertEquals(true, p.call("roth/notif", "can").value)
        assertEquals(mapOf("package" to "app.1", "title" to "Мама", "text" to "текст 1", "time" to 1001L),
            (p.call("roth/notif", "list").value as List<*>)[0])
    }

    @Test fun callsAreRecordedOnlyWhileTheSwitchIsOn() {
        fun state(s: String) {
            p.app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, s))
            p.idle()
        }
        p.call("roth/call", "setEnabled", mapOf("on" to true))
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertEquals(true, p.call("roth/call", "recording").value)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        p.call("roth/call", "setEnabled", mapOf("on" to false))
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertEquals(false, p.call("roth/call", "recording").value)
        val files = CallRecorder.dir(p.app).listFiles()!!.sortedBy { it.name }
        files[0].setLastModified(1_000_000)
        files[1].setLastModified(2_000_000)
        assertEquals(files.reversed().map { it.path }, paths())
        assertEquals(true, p.call("roth/call", "delete", mapOf("path" to files[0].path)).value)
        assertEquals(listOf(files[1].path), paths())
    }
}
