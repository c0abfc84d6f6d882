/*
 * Runs a started, unbound foreground service that keeps a persistent, minimal-priority
 * notification up, and setRunning in the companion starts or stops it from any Context. Each start
 * command creates the channel, builds a notification whose tap opens MainActivity with the
 * "mail:open" widget action, and calls startForeground with id 4. A repeated start reuses that id,
 * so one notification stays.
 */
package com.zenratia.roth

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Foreground-служба «слежения за почтой»: пока работает, держит процесс живым
 * и показывает постоянное уведомление.
 */
class MailLiveService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves a single channel, so this can run
            // on every start command.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Слежение за почтой",
                    NotificationManager.IMPORTANCE_MIN).apply { setShowBadge(false) }
            )
        }
        // Тап по уведомлению — открыть раздел «Почта» (тот же обработчик виджета).
        val open = Intent(this, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .putExtra("roth_widget_action", "mail:open")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code 63 with FLAG_UPDATE_CURRENT makes repeated starts reuse one
        // PendingIntent and refresh its extras instead of adding new ones.
        val pending = PendingIntent.getActivity(this, 63, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Рот следит за почтой")
            .setContentText("Проверка каждую минуту. Выключить — Почта → меню")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentIntent(pending)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // From Android 14 startForeground needs a service type, and it must match a type declared
        // for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(4, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(4, notif)
        }
        // After the process is killed, the system recreates the service and calls onStartCommand
        // with a null intent, which this method does not read.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "roth_mail_live"

        /** Включить/выключить службу. Включение idempotent — повторный
         *  startForegroundService просто шлёт команду, уведомление остаётся одно. */
        fun setRunning(ctx: Context, on: Boolean) {
            val i = Intent(ctx, MailLiveService::class.java)
            try {
                if (on) {
                    // From Android 8 a service started this way must call startForeground within a
                    // few seconds, which onStartCommand does.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(i)
                    } else {
                        ctx.startService(i)
                    }
                } else {
                    ctx.stopService(i)
                }
            } catch (e: Exception) {
                // Start failures, such as background-start restrictions, are only logged, so the
                // caller gets no signal that the service did not start.
                Log.e("RothMail", "служба почты: $e")
            }
        }
    }
}
