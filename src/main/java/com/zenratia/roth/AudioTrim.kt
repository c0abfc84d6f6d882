package com.zenratia.roth

import android.content.Context

// Declaration only until issue 4 (AudioTrim) is done.
object AudioTrim {
    fun trim(ctx: Context, path: String, fromMs: Long, toMs: Long, name: String): String? = TODO("issue 4: AudioTrim")
    fun publish(ctx: Context, path: String, name: String, kind: String): String? = TODO("issue 4: AudioTrim")
    fun waveform(path: String, buckets: Int): DoubleArray? = TODO("issue 4: AudioTrim")
    fun setRingtone(ctx: Context, path: String, kind: String): Boolean = TODO("issue 4: AudioTrim")
}
