package com.zenratia.roth

import android.app.Application

import io.flutter.plugin.common.BinaryMessenger

// Declaration only until issue 11 (SyncCrypto) is done: its channel is not registered yet.
object SyncCrypto {
    fun register(app: Application, messenger: BinaryMessenger) {}
}
