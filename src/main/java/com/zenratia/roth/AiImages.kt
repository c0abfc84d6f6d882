package com.zenratia.roth

import android.app.Application

import io.flutter.plugin.common.BinaryMessenger

// Declaration only until issue 11 (AiImages) is done: its channel is not registered yet.
object AiImages {
    fun register(app: Application, messenger: BinaryMessenger) {}
}
