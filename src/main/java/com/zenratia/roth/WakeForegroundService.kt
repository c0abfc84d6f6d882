package com.zenratia.roth

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * Foreground-служба приоткрытого Рота: держит процесс живым, пока Рот слушает
 * (тип microphone).
 */
class WakeForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Рот слушает",
                    NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
            )
        }
        // По тапу — открыть Рот.
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) }
        val pending = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Рот слушает")
            .setContentText("Скажите «рот заметки / вещи / доска / календарь»")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(pending)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // startForeground throws if this type does not match the one declared for the service in
        // the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // SID 1 differs from MailLiveService's id 4, so the two notifications do not replace
            // each other.
            startForeground(SID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(SID, notif)
        }
        // After a kill the system recreates the service with a null intent; the intent is never
        // read.
        return START_STICKY
    }

    /** Смахнули Рот из последних приложений — перезапускаем службу через секунду. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val restart = Intent(applicationContext, WakeForegroundService::class.java)
        // Fixed request code 1: repeated swipes reuse the same PendingIntent, so the alarm is
        // replaced, not stacked. Alarms set with set() are inexact, so the restart can come later
        // than one second. From Android 8 an app in the background may start it only as a
        // foreground service.
        val pi = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent::getForegroundService
            else PendingIntent::getService)(this, 1, restart,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1_000, pi)
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val SID = 1
        private const val CHANNEL = "roth_wake"
    }
}
