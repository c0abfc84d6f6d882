/*
 * Registers the "roth/billing" method channel, whose handler answers "available" and "purchase"
 * with "unavailable", "restore" with false, and any other method with notImplemented.
 */
package com.zenratia.roth

import android.app.Application
import android.content.Intent

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Покупки по RuStore — заглушка: канал «roth/billing» работает, но всегда
 * сообщает, что покупки недоступны.
 */
object RuStoreBilling {
    fun register(app: Application, messenger: BinaryMessenger) {
        val ch = MethodChannel(messenger, "roth/billing")
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "available" -> result.success("unavailable")
                "restore" -> result.success(false)
                "purchase" -> result.success("unavailable")
                else -> result.notImplemented()
            }
        }
    }

    /**
     * MainActivity passes each new Intent here, and this method ignores it.
     */
    fun onNewIntent(intent: Intent) {}
}
