package com.zenratia.roth

import android.app.NotificationManager
import android.hardware.camera2.CameraManager
import android.os.Looper

import com.google.android.gms.wearable.Watches
import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatWatchTest {
    @Test fun aBiteRingsUntilAcknowledgedAndCountsAFish() {
        val p = Phone()
        fun events(m: String) = p.sent.filter { it.first == "roth/float" && it.second == m }.map { it.third as Map<*, *> }
        fun tones() = ShadowToneGenerator.getPlayedTones().size
        val nm = p.app.getSystemService(NotificationManager::class.java)
        p.call("roth/float", "start", mapOf("threshold" to 2.0, "ratio" to 3.0, "repeatTimes" to 2, "repeatSec" to 5,
            "flash" to true, "quiet" to false))
        val svc = Robolectric.buildService(FloatWatchService::class.java, shadowOf(p.app).nextStartedService).create()
        FloatWatchService.fishCount = 0
        p.sensor(0f, 0f, 9.81f)
        p.call("roth/float", "calibrate", mapOf("on" to true))
        p.sensor(0f, 0f, 11.5f)
        p.call("roth/float", "calibrate", mapOf("on" to false))
        assertEquals(1.69, events("peak").single()["power"] as Double, 0.01)
        p.sensor(0f, 0f, 9.81f)
        p.sensor(0f, 0f, 14f)
        p.sensor(0f, 0f, 14.5f)
        assertEquals(4.19, events("bite").single()["power"] as Double, 0.01)
        assertEquals(1, tones())
        assertEquals(true, shadowOf(p.app.getSystemService(CameraManager::class.java)).getTorchMode("0"))
        assertEquals("Поклёвка!", shadowOf(nm).getNotification(4802).extras.getString("android.title"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(2, tones())
        p.call("roth/float", "ack")
        assertNull(shadowOf(nm).getNotification(4802))
        assertEquals(mapOf("count" to 1), events("fish").single())
        // Quiet: the test alarm vibrates but plays no tone.
        p.call("roth/float", "settings", mapOf("quiet" to true))
        p.call("roth/float", "test")
        assertEquals(2, tones())
        p.call("roth/float", "stop")
        svc.destroy()
        assertEquals(false, p.call("roth/float", "running").value)
        assertEquals(1, events("stopped").size)
        FloatWatchService.fishCount = 0
        Robolectric.buildService(FloatWatchService::class.java).create()
        assertEquals(1, p.call("roth/float", "fish").value)
    }

    @Test fun watchesGetTheTextAndTheFile() {
        val p = Phone()
        assertEquals(false, p.call("roth/float", "watchSend", mapOf("text" to "Клюёт")).value)
        assertEquals(emptyList<String>(), p.call("roth/float", "watchNodes").value)
        val got = ArrayList<String>()
        for (id in listOf("w1", "w2")) Watches.connected[id] = { path, bytes -> got.add("$id $path ${String(bytes)}") }
        val file = File(p.app.cacheDir, "n.txt").apply { writeText("улов") }
        assertEquals(true, p.call("roth/float", "watchSend", mapOf("path" to file.path, "text" to "Клюёт")).value)
        assertEquals(listOf("w1 /roth/text Клюёт", "w1 /roth/file улов", "w2 /roth/text Клюёт", "w2 /roth/file улов"), got)
        assertEquals(listOf("w1", "w2"), p.call("roth/float", "watchNodes").value)
        Watches.connected.clear()
    }
}
