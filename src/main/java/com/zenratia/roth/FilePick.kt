package com.zenratia.roth

import android.app.Activity
import android.app.Application
import android.content.Intent

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Выбор файлов системным окном (ACTION_OPEN_DOCUMENT): выбранные файлы
 * копируются в кэш, в Dart уходит список путей.
 */
object FilePick {
    private const val REQUEST = 4902
    private var app: Application? = null
    // The call that waits for the picker's result.
    private var pending: MethodChannel.Result? = null

    fun register(app: Application, messenger: BinaryMessenger) {
        this.app = app
        MethodChannel(messenger, "roth/filepick").setMethodCallHandler { call, result ->
            if (call.method != "pick") { result.notImplemented(); return@setMethodCallHandler }
            val act = RothApplication.currentActivity
            if (act == null) { result.error("pick", "нет открытого окна", null); return@setMethodCallHandler }
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(call.argument<String>("mime") ?: "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, call.argument<Boolean>("multiple") == true)
            try {
                @Suppress("DEPRECATION") act.startActivityForResult(i, REQUEST)
                pending = result
            } catch (e: Exception) {
                result.error("pick", e.message ?: "не удалось открыть выбор файла", null)
            }
        }
    }

    /** Claims only its own request; the picked files are copied like an opened file. */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST) return false
        val r = pending ?: return true
        pending = null
        val ctx = app
        if (resultCode != Activity.RESULT_OK || data == null || ctx == null) { r.success(null); return true }
        val clip = data.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        r.success(uris.mapNotNull { MainActivity.copyToCache(ctx, it) })
        return true
    }
}
