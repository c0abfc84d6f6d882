package com.zenratia.roth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Запись звонков: пока переключатель включён, снятая трубка запускает запись
 * с микрофона в папку «Calls», конец звонка её останавливает.
 */
object CallRecorder {
    private var recorder: MediaRecorder? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("call_recorder", Context.MODE_PRIVATE)

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("on", on).apply()
        if (!on) stop()
    }

    fun recording(): Boolean = recorder != null

    fun dir(ctx: Context): File = File(ctx.getExternalFilesDir(null), "Calls").apply { mkdirs() }

    fun list(ctx: Context): List<Map<String, Any>> =
        (dir(ctx).listFiles() ?: emptyArray()).filter { it.isFile }
            .sortedByDescending { it.lastModified() }
            .map { mapOf("path" to it.absolutePath, "name" to it.name, "size" to it.length(), "time" to it.lastModified()) }

    private fun start(ctx: Context) {
        if (recorder != null || !enabled(ctx)) return
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Two calls within one second get their own files.
        var file = File(dir(ctx), "call_$ts.m4a")
        var n = 1
        while (file.exists()) file = File(dir(ctx), "call_${ts}_${++n}.m4a")
        try {
            @Suppress("DEPRECATION")
            recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e("RothCall", "запись звонка: $e")
            file.delete()
        }
    }

    private fun stop() {
        val r = recorder ?: return
        recorder = null
        try { r.stop() } catch (e: Exception) {}
        r.release()
    }

    /** Состояние звонка (PHONE_STATE): трубка снята — запись, отбой — стоп. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                TelephonyManager.EXTRA_STATE_OFFHOOK -> start(context.applicationContext)
                TelephonyManager.EXTRA_STATE_IDLE -> stop()
            }
        }
    }
}
