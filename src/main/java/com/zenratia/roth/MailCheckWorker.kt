package com.zenratia.roth

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Живое слежение за почтой: пока включено, работает MailLiveService, а Dart
 * раз в минуту получает «check» и сам проверяет почту.
 */
object MailCheckWorker {
    private const val PERIOD = 60_000L
    private var channel: MethodChannel? = null
    private var handler: Handler? = null
    private val tick = object : Runnable {
        override fun run() {
            channel?.invokeMethod("check", null)
            handler?.postDelayed(this, PERIOD)
        }
    }

    fun register(app: Application, messenger: BinaryMessenger) {
        val prefs = app.getSharedPreferences("mail_live", Context.MODE_PRIVATE)
        val ch = MethodChannel(messenger, "roth/mailcheck")
        channel = ch
        // A new engine replaces the old ticks.
        handler?.removeCallbacks(tick)
        handler = Handler(Looper.getMainLooper())
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "live" -> {
                    val on = call.argument<Boolean>("on") == true
                    prefs.edit().putBoolean("on", on).apply()
                    setLive(app, on)
                    result.success(true)
                }
                "running" -> result.success(prefs.getBoolean("on", false))
                else -> result.notImplemented()
            }
        }
        // A restarted process gets a new engine, and the sticky service comes back: resume.
        if (prefs.getBoolean("on", false)) setLive(app, true)
    }

    private fun setLive(app: Application, on: Boolean) {
        MailLiveService.setRunning(app, on)
        handler?.removeCallbacks(tick)
        if (on) handler?.postDelayed(tick, PERIOD)
    }
}
