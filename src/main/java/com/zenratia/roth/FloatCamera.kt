package com.zenratia.roth

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.SystemClock

import io.flutter.view.TextureRegistry

import java.io.ByteArrayOutputStream

/** Поплавок через камеру: резкий сдвиг яркости его области в кадрах превью при взведённой охране — поклёвка. */
@Suppress("DEPRECATION")
class FloatCamera(private val ctx: Context, private val textures: TextureRegistry) {
    var onLevel: ((Double) -> Unit)? = null
    var onBite: ((Double) -> Unit)? = null
    /** The newest analysed frame's brightness as a grey JPEG. */
    val lastJpeg: ByteArray? get() = frame?.let { f ->
        val px = IntArray(width * height) { (f[it].toInt() and 0xFF) * 0x010101 or (0xFF shl 24) }
        ByteArrayOutputStream().also { Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }
    private var camera: Camera? = null
    private var entry: TextureRegistry.SurfaceTextureEntry? = null
    private var frame: ByteArray? = null
    private var width = 0
    private var height = 0
    private var roi = doubleArrayOf(0.35, 0.35, 0.3, 0.3)
    private var sensitivity = 0.5
    private var armed = false
    private var biting = false
    private var base = -1.0
    private var nextReport = 0L

    /** The back camera's preview on a Flutter texture: its id, the same while it runs. */
    fun start(): Long {
        entry?.let { return it.id() }
        val cam = Camera.open()!!
        val e = textures.createSurfaceTexture()
        cam.parameters.previewSize.let { width = it.width; height = it.height }
        cam.setPreviewTexture(e.surfaceTexture())
        cam.setPreviewCallback { data, _ -> analyse(data) }
        cam.startPreview()
        camera = cam
        entry = e
        return e.id()
    }

    /** The float's region (fractions of the frame) starts a new baseline. */
    fun setRoi(x: Double, y: Double, w: Double, h: Double) {
        roi = doubleArrayOf(x, y, w, h)
        base = -1.0
    }

    fun setSensitivity(value: Double) { sensitivity = value.coerceIn(0.0, 1.0) }

    fun setArmed(on: Boolean) { armed = on }

    fun stop() {
        camera?.run { setPreviewCallback(null); stopPreview(); release() }
        camera = null
        entry?.release()
        entry = null
        frame = null
    }

    /** A preview frame: the region's mean Y against its running baseline. */
    private fun analyse(data: ByteArray) {
        frame = data
        val x0 = (roi[0] * width).toInt().coerceIn(0, width - 1)
        val y0 = (roi[1] * height).toInt().coerceIn(0, height - 1)
        val x1 = ((roi[0] + roi[2]) * width).toInt().coerceIn(x0 + 1, width)
        val y1 = ((roi[1] + roi[3]) * height).toInt().coerceIn(y0 + 1, height)
        var sum = 0L
        for (y in y0 until y1) for (x in x0 until x1) sum += data[y * width + x].toInt() and 0xFF
        val mean = sum.toDouble() / ((x1 - x0) * (y1 - y0))
        if (base < 0) base = mean
        val level = Math.abs(mean - base) / 255
        val now = SystemClock.uptimeMillis()
        if (now >= nextReport) {
            nextReport = now + 200
            onLevel?.invoke(level)
        }
        // The higher the sensitivity, the smaller a change that counts; a bite per dip.
        val threshold = 0.02 + 0.48 * (1 - sensitivity)
        if (biting) {
            if (level < threshold) biting = false
        } else if (armed && level > threshold) {
            biting = true
            onBite?.invoke(level)
        }
        // The baseline follows slow changes of the light, not a bite.
        if (!biting) base = base * 0.9 + mean * 0.1
    }
}
