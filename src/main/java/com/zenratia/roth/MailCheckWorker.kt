package com.zenratia.roth

import android.app.Application

import io.flutter.plugin.common.BinaryMessenger

// Declaration only until issue 10 (MailCheckWorker) is done: its channel is not registered yet.
object MailCheckWorker {
    fun register(app: Application, messenger: BinaryMessenger) {}
}
