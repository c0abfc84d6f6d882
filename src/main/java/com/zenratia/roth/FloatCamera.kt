package com.zenratia.roth

import android.content.Context

import io.flutter.view.TextureRegistry

// Declaration only until issue 13 (FloatCamera) is done.
class FloatCamera(private val ctx: Context, private val textures: TextureRegistry) {
    var onLevel: ((Double) -> Unit)? = null
    var onBite: ((Double) -> Unit)? = null
    var lastJpeg: ByteArray? = null
    fun start(): Long = TODO("issue 13: FloatCamera")
    fun setRoi(x: Double, y: Double, w: Double, h: Double): Unit = TODO("issue 13: FloatCamera")
    fun setSensitivity(value: Double): Unit = TODO("issue 13: FloatCamera")
    fun setArmed(on: Boolean): Unit = TODO("issue 13: FloatCamera")
    fun stop(): Unit = TODO("issue 13: FloatCamera")
}
