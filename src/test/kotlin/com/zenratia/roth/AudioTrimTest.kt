/*
 * Tests the "roth/media" channel's trim, waveform, publish and ringtone methods under Robolectric
 * against a generated WAV file. The file is a ramp in which sample i has the value i, so the
 * expected bytes and peak values can be computed directly from the sample positions.
 */
package com.zenratia.roth

import android.media.RingtoneManager
import android.net.Uri

import com.zenratia.roth.start.Phone

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioTrimTest {
    /**
     * Created fresh for each test, together with a new ramp file in its cache directory.
     */
    private lateinit var p: Phone
    private lateinit var wav: File

    @Before fun start() {
        p = Phone()
        wav = rampWav(p.app.cacheDir)
    }

    /**
     * Asks for the range from..to in milliseconds, saved under the name "cut", and returns the
     * resulting path, or null.
     */
    private fun trim(from: Int, to: Int) =
        p.call("roth/media", "trim", mapOf("path" to wav.path, "from" to from, "to" to to, "name" to "cut")).value as String?

    private fun row(uri: Uri, vararg cols: String) =
        p.app.contentResolver.query(uri, cols, null, null, null)!!.use { c -> c.moveToFirst(); cols.indices.map { c.getString(it) } }

    @Test fun trimKeepsTheSamplesOfTheRange() {
        // Samples of 1024 frames: those starting at frames 4096 to 11264 lie in 0.5..1.5 s.
        val cut = File(trim(500, 1500)!!)
        assertEquals("cut.m4a", cut.name)
        // 0.5 s at 8 kHz is frame 4000, so the first whole sample starts at 4096; the last one
        // starts at 11264 and ends at 12288. At 2 bytes per frame after the 44-byte header, that
        // gives bytes 8236..24620.
        assertArrayEquals(wav.readBytes().copyOfRange(44 + 4096 * 2, 44 + 12288 * 2), cut.readBytes())
        // A reversed range gives null.
        assertNull(trim(1500, 500))
        // A range that starts after the end of the 2-second file gives null.
        assertNull(trim(3000, 4000))
    }

    @Test fun waveformGivesThePeakOfEachSlice() {
        val w = p.call("roth/media", "waveform", mapOf("path" to wav.path, "buckets" to 2)).value as List<*>
        // With two buckets of 8000 samples each, the ramp's peaks are 7999 and 15999, each divided
        // by 32768.
        assertEquals(listOf(7999 / 32768.0, 15999 / 32768.0), w)
        // A directory is not a readable audio file, so the waveform is null.
        assertNull(p.call("roth/media", "waveform", mapOf("path" to p.app.cacheDir.path, "buckets" to 2)).value)
    }

    @Test fun publishCopiesIntoTheSharedCollection() {
        val uri = Uri.parse(p.call("roth/media", "publish", mapOf("path" to wav.path, "name" to "Гудок", "kind" to "ringtones")).value as String)
        // The copy gets the source's ".wav" extension, lies under Ringtones/, and is marked as a
        // ringtone.
        assertEquals(listOf("Гудок.wav", "Ringtones/", "1"), row(uri, "_display_name", "relative_path", "is_ringtone"))
        assertArrayEquals(wav.readBytes(), p.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // Without a name and kind, the file goes to the downloads collection.
        assertEquals("content://media/external/downloads/1", p.call("roth/media", "publish", mapOf("path" to wav.path)).value)
    }

    @Test fun ringtoneNeedsTheSettingsLeave() {
        val args = mapOf("path" to wav.path, "type" to "alarm")
        // Before write-settings permission is granted, setting the ringtone reports false.
        assertEquals(false, p.call("roth/media", "ringtone", args).value)
        p.grantWriteSettings()
        assertEquals(true, p.call("roth/media", "ringtone", args).value)
        // The default alarm now points at a row whose data path is the WAV file and which is
        // marked as an alarm.
        assertEquals(listOf(wav.path, "1"), row(RingtoneManager.getActualDefaultRingtoneUri(p.app, RingtoneManager.TYPE_ALARM), "_data", "is_alarm"))
    }
}

/** 2 s of mono 16-bit PCM at 8 kHz, sample i being i, as a WAV file. */
internal fun rampWav(dir: File): File {
    // 44 header bytes plus 16000 samples of 2 bytes each.
    val b = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN)
    // The header records mono, 8000 samples per second, 16000 bytes per second, 2-byte frames and
    // 16 bits per sample, with 32000 data bytes.
    b.putInt(0x46464952).putInt(36 + 32000).putInt(0x45564157).putInt(0x20746d66).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).putInt(0x61746164).putInt(32000)
    // Each sample stores its own index, so sample 7999 holds 7999.
    for (i in 0 until 16000) b.putShort(i.toShort())
    return File(dir, "ramp.wav").apply { writeBytes(b.array()) }
}
