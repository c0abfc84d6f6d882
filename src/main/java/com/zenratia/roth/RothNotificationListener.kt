/*
 * Lets the app read the notifications currently on screen once the user has granted notification
 * access. The system creates and connects the service; the companion keeps the connected instance
 * in a static field, so any caller can ask for the current list without binding to the service.
 */
package com.zenratia.roth

import android.app.Notification
import android.service.notification.NotificationListenerService

/**
 * Чтение уведомлений: система подключает службу, когда пользователь дал доступ;
 * current() отдаёт те, что показаны сейчас, новые первыми.
 */
class RothNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        // The latest connected instance wins.
        connected = this
    }

    override fun onListenerDisconnected() {
        // An instance that disconnects late does not clear a newer connection.
        if (connected === this) connected = null
    }

    companion object {
        /**
         * Volatile because the system callbacks and callers of current() may run on different
         * threads.
         */
        @Volatile private var connected: RothNotificationListener? = null

        fun current(): List<Map<String, Any>> {
            val l = connected ?: return emptyList()
            // A failure while reading, or a null array, is treated as no notifications.
            val active = try { l.activeNotifications } catch (e: Exception) { null } ?: return emptyList()
            // A missing title or text becomes an empty string.
            return active.sortedByDescending { it.postTime }.map { sbn ->
                val e = sbn.notification.extras
                mapOf(
                    "package" to sbn.packageName,
                    "title" to (e.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""),
                    "text" to (e.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""),
                    "time" to sbn.postTime
                )
            }
        }
    }
}
