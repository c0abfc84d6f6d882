package com.zenratia.roth

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.RingtoneManager
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.MimeTypeMap

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Нарезка аудио без перекодирования, публикация в общие папки, волна для
 * экрана нарезки и установка мелодии звонка / уведомления / будильника.
 */
object AudioTrim {

    /** The first audio track of the file, selected, with its format; null when unreadable. */
    private fun open(path: String): Pair<MediaExtractor, MediaFormat>? {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(path)
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    ex.selectTrack(i)
                    return ex to f
                }
            }
        } catch (e: Exception) {
        }
        ex.release()
        return null
    }

    fun trim(ctx: Context, path: String, fromMs: Long, toMs: Long, name: String): String? {
        if (toMs <= fromMs) return null
        val (ex, format) = open(path) ?: return null
        val from = fromMs * 1000
        val to = toMs * 1000
        val out = File(ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "$name.m4a")
        var written = 0
        try {
            out.parentFile?.mkdirs()
            val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val track = muxer.addTrack(format)
            muxer.start()
            val size = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
            val buf = ByteBuffer.allocate(size)
            val info = MediaCodec.BufferInfo()
            ex.seekTo(from, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            var first = -1L
            while (true) {
                val n = ex.readSampleData(buf, 0)
                val t = ex.sampleTime
                if (n < 0 || t >= to) break
                if (t >= from) {
                    // Times start again at 0 in the cut.
                    if (first < 0) first = t
                    val key = ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    info.set(0, n, t - first, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(track, buf, info)
                    written++
                }
                ex.advance()
            }
            muxer.stop()
            muxer.release()
        } catch (e: Exception) {
            written = 0
        } finally {
            ex.release()
        }
        if (written == 0) { out.delete(); return null }
        return out.absolutePath
    }

    fun publish(ctx: Context, path: String, name: String, kind: String): String? {
        val src = File(path)
        if (!src.isFile) return null
        val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val (collection, dir, flag) = when (kind) {
            "music" -> Triple(audio, Environment.DIRECTORY_MUSIC, MediaStore.Audio.Media.IS_MUSIC)
            "ringtones" -> Triple(audio, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE)
            "notifications" -> Triple(audio, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION)
            "alarms" -> Triple(audio, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM)
            else -> Triple(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS, null)
        }
        val ext = src.extension.lowercase()
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, if (ext.isEmpty()) name else "$name.$ext")
            put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "audio/*")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/")
            if (flag != null) put(flag, 1)
        }
        val resolver = ctx.contentResolver
        val uri = try { resolver.insert(collection, values) } catch (e: Exception) { null } ?: return null
        return try {
            resolver.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
            uri.toString()
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            null
        }
    }

    fun waveform(path: String, buckets: Int): DoubleArray? {
        if (buckets <= 0) return null
        val (ex, format) = open(path) ?: return null
        var codec: MediaCodec? = null
        try {
            val duration = format.getLong(MediaFormat.KEY_DURATION)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = c
            c.configure(format, null, null, 0)
            c.start()
            val peaks = DoubleArray(buckets)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var idle = 0
            while (idle < 200) {
                if (!inputDone) {
                    val i = c.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = ex.readSampleData(c.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            c.queueInputBuffer(i, 0, n, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val o = c.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = c.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = c.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                }
                if (o < 0) { idle++; continue }
                idle = 0
                // 16-bit PCM: each frame's peak goes to the slice of the track that its time falls in.
                val pcm = c.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN)
                pcm.position(info.offset)
                pcm.limit(info.offset + info.size)
                val s = pcm.asShortBuffer()
                for (k in 0 until s.remaining()) {
                    val t = info.presentationTimeUs + (k / channels) * 1_000_000L / rate
                    val b = (t * buckets / duration).toInt().coerceIn(0, buckets - 1)
                    peaks[b] = maxOf(peaks[b], Math.abs(s.get(k).toInt()) / 32768.0)
                }
                c.releaseOutputBuffer(o, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return peaks
            }
            return null
        } catch (e: Exception) {
            return null
        } finally {
            try { codec?.stop() } catch (e: Exception) {}
            codec?.release()
            ex.release()
        }
    }

    fun setRingtone(ctx: Context, path: String, kind: String): Boolean {
        if (!Settings.System.canWrite(ctx)) return false
        val (type, flag) = when (kind) {
            "notification" -> RingtoneManager.TYPE_NOTIFICATION to MediaStore.Audio.Media.IS_NOTIFICATION
            "alarm" -> RingtoneManager.TYPE_ALARM to MediaStore.Audio.Media.IS_ALARM
            else -> RingtoneManager.TYPE_RINGTONE to MediaStore.Audio.Media.IS_RINGTONE
        }
        return try {
            val resolver = ctx.contentResolver
            val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val flagged = ContentValues().apply { put(flag, 1) }
            val id = resolver.query(audio, arrayOf(MediaStore.Audio.Media._ID), "${MediaStore.Audio.Media.DATA} = ?",
                arrayOf(path), null)?.use { if (it.moveToFirst()) it.getLong(0) else null }
            val uri = if (id != null) {
                ContentUris.withAppendedId(audio, id).also { resolver.update(it, flagged, null, null) }
            } else {
                if (!File(path).isFile) return false
                flagged.put(MediaStore.Audio.Media.DATA, path)
                flagged.put(MediaStore.Audio.Media.TITLE, File(path).nameWithoutExtension)
                resolver.insert(audio, flagged) ?: return false
            }
            RingtoneManager.setActualDefaultRingtoneUri(ctx, type, uri)
            true
        } catch (e: Exception) {
            false
        }
    }
}
