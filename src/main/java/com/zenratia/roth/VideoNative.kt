package com.zenratia.roth

import android.content.Context

import io.flutter.view.TextureRegistry

// Declaration only until issue 6 (VideoNative) is done.
class VideoNative(private val ctx: Context, private val textures: TextureRegistry) {
    var onReady: ((Map<String, Any>) -> Unit)? = null
    var onDone: (() -> Unit)? = null
    fun open(path: String?, uri: String?): Long? = TODO("issue 6: VideoNative")
    fun play(): Boolean = TODO("issue 6: VideoNative")
    fun pause(): Boolean = TODO("issue 6: VideoNative")
    fun seek(ms: Int): Boolean = TODO("issue 6: VideoNative")
    fun position(): Int = TODO("issue 6: VideoNative")
    fun playing(): Boolean = TODO("issue 6: VideoNative")
    fun close(): Unit = TODO("issue 6: VideoNative")
}
