// Stand-ins for the phone's hardware under Robolectric (the device's part, not the app's), as
// the README lists them. robolectric.properties installs them.
package com.zenratia.roth.start

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.media.audiofx.Equalizer
import android.media.audiofx.Visualizer

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

@Implements(Equalizer::class)
class PhoneEqualizer : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val p = parameter.duplicate().order(ByteOrder.nativeOrder()).asIntBuffer()
        val key = p.get(0)
        val arg = if (p.limit() > 1) p.get(1) else 0
        val out = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder())
        when (key) {
            // Unlike a real Equalizer, which reads these from the device's effect engine, this
            // stub always reports five bands, a level range of -1500 to 1500 millibels, the centre
            // frequencies in FREQS and the two presets "Normal" and "Rock". A band's level always
            // reads 0 here.
            Equalizer.PARAM_NUM_BANDS -> out.putShort(FREQS.size.toShort())
            Equalizer.PARAM_LEVEL_RANGE -> out.putShort(-1500).putShort(1500)
            Equalizer.PARAM_BAND_LEVEL -> out.putShort(0)
            Equalizer.PARAM_CENTER_FREQ -> out.putInt(FREQS[arg])
            Equalizer.PARAM_GET_NUM_OF_PRESETS -> out.putShort(PRESETS.size.toShort())
            Equalizer.PARAM_CURRENT_PRESET -> out.putShort(0)
            Equalizer.PARAM_GET_PRESET_NAME -> out.put(PRESETS[arg].toByteArray()).put(0)
            else -> return super.getDefaultParameter(parameter)
        }
        out.flip()
        return Optional.of(out.asReadOnlyBuffer().order(ByteOrder.nativeOrder()))
    }

    companion object {
        /** Band centres in milliHertz. */
        val FREQS = intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)
        val PRESETS = listOf("Normal", "Rock")
    }
}

@Implements(Visualizer::class)
class PhoneVisualizer : ShadowVisualizer() {
    @Implementation
    override fun setDataCaptureListener(listener: Visualizer.OnDataCaptureListener?, rate: Int, waveform: Boolean, fft: Boolean): Int {
        current = this
        return super.setDataCaptureListener(listener, rate, waveform, fft)
    }

    @Implementation
    override fun native_release() {
        if (current === this) current = null
        super.native_release()
    }

    companion object {
        /** The visualizer that listens now. */
        var current: PhoneVisualizer? = null

        @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)

        @JvmStatic @Implementation fun getMaxCaptureRate() = 20_000

        /** One capture of the output mix: a square wave of that level (0..1), and its spectrum. */
        fun capture(level: Double) {
            val v = current ?: return
            v.setSource(object : VisualizerSource {
                override fun getWaveForm(w: ByteArray): Int {
                    for (i in w.indices) w[i] = (128 + (if (i % 2 == 0) 1 else -1) * (level * 127).toInt()).toByte()
                    return Visualizer.SUCCESS
                }
                override fun getFft(f: ByteArray): Int {
                    for (i in 2 until f.size step 2) f[i] = (level * 100).toInt().toByte()
                    return Visualizer.SUCCESS
                }
            })
            v.triggerDataCapture()
        }
    }
}

@Implements(MediaRecorder::class)
class PhoneMediaRecorder : ShadowMediaRecorder() {
    private var started = 0L

    @Implementation
    override fun start() {
        super.start()
        started = SystemClock.uptimeMillis()
        outputPath?.let { File(it).writeBytes(ByteArray(0)) }
    }

    /** What the microphone took in: AAC at 128 kbit/s is 16 bytes a millisecond. */
    @Implementation
    override fun stop() {
        super.stop()
        // A real MediaRecorder writes encoded audio in a container, but this stub writes only zero
        // bytes, 16 for each elapsed millisecond. For example, a 2,000 ms recording leaves a file
        // of 32,000 bytes.
        outputPath?.let { File(it).appendBytes(ByteArray(((SystemClock.uptimeMillis() - started) * 16).toInt())) }
    }
}

@Implements(MediaMetadataRetriever::class)
class PhoneMetadataRetriever : ShadowMediaMetadataRetriever() {
    private var path: String? = null

    @Implementation
    override fun setDataSource(path: String) {
        this.path = path
        super.setDataSource(path)
    }

    @Implementation
    fun getEmbeddedPicture(pictureType: Int): ByteArray? = pictures[path]

    /** A video's frame is the picture given for it. */
    @Implementation
    override fun getFrameAtTime(): Bitmap? = pictures[path]?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    companion object {
        /** The picture embedded in each media file, by path. */
        val pictures = HashMap<String, ByteArray>()
    }
}

@Implements(MediaExtractor::class)
class PhoneMediaExtractor {
    private var format: MediaFormat? = null
    private var pcm = ByteArray(0)
    private var frameBytes = 2
    private var rate = 44100
    private var pos = 0
    private var selected = false

    @Implementation
    fun setDataSource(path: String) {
        // A real MediaExtractor parses common container formats, but this stub reads only WAV
        // files. Any other file makes Wav.read throw IOException.
        val w = Wav.read(path)
        pcm = w.pcm
        rate = w.rate
        frameBytes = w.frameBytes
        format = MediaFormat.createAudioFormat("audio/raw", rate, w.channels).apply {
            setLong(MediaFormat.KEY_DURATION, w.durationUs)
            setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAMES * frameBytes)
        }
    }

    @Implementation fun getTrackCount() = if (format == null) 0 else 1
    @Implementation fun getTrackFormat(index: Int): MediaFormat = format!!
    @Implementation fun selectTrack(index: Int) { selected = true }
    @Implementation fun getSampleTime() = if (selected && pos < pcm.size) pos / frameBytes * 1_000_000L / rate else -1L
    @Implementation fun getSampleFlags() = MediaExtractor.SAMPLE_FLAG_SYNC
    @Implementation fun advance(): Boolean { pos += FRAMES * frameBytes; return pos < pcm.size }

    @Implementation
    fun seekTo(timeUs: Long, mode: Int) {
        // Samples start every FRAMES frames: the previous one.
        val frame = timeUs * rate / 1_000_000L
        // A real MediaExtractor uses the mode argument to choose the previous, next or closest
        // sync sample, but this stub ignores it. For example, 50,000 µs at 44,100 Hz is frame
        // 2205, which rounds down to frame 2048.
        pos = (frame / FRAMES * FRAMES * frameBytes).toInt().coerceIn(0, pcm.size)
    }

    @Implementation
    fun readSampleData(buf: ByteBuffer, offset: Int): Int {
        if (!selected || pos >= pcm.size) return -1
        val n = minOf(FRAMES * frameBytes, pcm.size - pos)
        buf.clear()
        buf.position(offset)
        buf.put(pcm, pos, n)
        buf.limit(offset + n)
        buf.position(offset)
        return n
    }

    companion object {
        /** Frames in one sample. */
        const val FRAMES = 1024

        /** The phone's player knows a WAV file's duration, by path or content URI. */
        fun addPlayer() = ShadowMediaPlayer.setMediaInfoProvider { ds ->
            var path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
            if (path.startsWith("content:")) path = RuntimeEnvironment.getApplication().contentResolver
                .query(Uri.parse(path), arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
            ShadowMediaPlayer.MediaInfo((Wav.read(path).durationUs / 1000).toInt(), 0)
        }

        /** The phone's raw audio decoder hands 16-bit PCM through. */
        fun addRawDecoder() = ShadowMediaCodec.addDecoder("audio/raw",
            ShadowMediaCodec.CodecConfig(FRAMES * 16, FRAMES * 16) { input, output -> output.put(input) })
    }
}

@Suppress("DEPRECATION")
@Implements(Camera::class)
class PhoneCamera : ShadowCamera() {
    @Implementation
    override fun startPreview() { super.startPreview(); running = this }

    @Implementation
    override fun stopPreview() { super.stopPreview(); if (running === this) running = null }

    /** One NV21 frame of brightness v[0], with the part v[1..4] (x, y, w, h as fractions) at v[5]. */
    fun frame(v: List<Double>) {
        val s = parameters.previewSize
        val f = ByteArray(s.width * s.height * 3 / 2) { 128.toByte() }
        for (i in 0 until s.width * s.height) {
            val x = i % s.width / s.width.toDouble()
            val y = i / s.width / s.height.toDouble()
            f[i] = (if (v.size > 5 && x >= v[1] && x < v[1] + v[3] && y >= v[2] && y < v[2] + v[4]) v[5] else v[0]).toInt().toByte()
        }
        invokePreviewCallback(f)
    }

    companion object {
        /** The camera whose preview runs. */
        var running: PhoneCamera? = null
    }
}

/** A WAV file: the "fmt " chunk gives rate, channels and bits, "data" the PCM. */
class Wav(val rate: Int, val channels: Int, val frameBytes: Int, val pcm: ByteArray) {
    val durationUs get() = pcm.size / frameBytes * 1_000_000L / rate

    companion object {
        fun read(path: String): Wav {
            val b = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw IOException("not a media file: $path")
            var at = 12
            var fmt: IntArray? = null
            var pcm = ByteArray(0)
            while (at + 8 <= b.limit()) {
                val size = b.getInt(at + 4)
                when (b.getInt(at)) {
                    0x20746d66 -> fmt = intArrayOf(b.getInt(at + 12), b.getShort(at + 10).toInt(), b.getShort(at + 22).toInt())
                    0x61746164 -> pcm = ByteArray(minOf(size, b.limit() - at - 8)).also { b.position(at + 8); b.get(it) }
                }
                at += 8 + size + (size and 1)
            }
            val f = fmt ?: throw IOException("no format chunk: $path")
            return Wav(f[0], f[1], f[1] * f[2] / 8, pcm)
        }
    }
}
