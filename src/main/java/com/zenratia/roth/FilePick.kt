package com.zenratia.roth

import android.app.Application
import android.content.Intent

import io.flutter.plugin.common.BinaryMessenger

// Declaration only until issue 11 (FilePick) is done: its channel is not registered yet.
object FilePick {
    fun register(app: Application, messenger: BinaryMessenger) {}
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
