package com.zenratia.roth

import android.service.notification.NotificationListenerService

// Declaration only until issue 8 (RothNotificationListener) is done.
class RothNotificationListener : NotificationListenerService() {
    companion object {
        fun current(): List<Map<String, Any>> = TODO("issue 8: RothNotificationListener")
    }
}
