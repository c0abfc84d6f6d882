package com.zenratia.roth

import android.os.Looper

import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    @Test fun videoOpensPlaysSeeksAndEnds() {
        val p = Phone()
        fun state() = p.call("roth/video", "state").value as Map<*, *>
        assertEquals(false, p.call("roth/video", "play").value)
        assertNull(p.call("roth/video", "open", mapOf("path" to "/nowhere.mp4")).value)
        val id = p.call("roth/video", "open", mapOf("path" to rampWav(p.app.cacheDir).path)).value
        assertEquals(Triple("roth/video", "ready", mapOf("textureId" to id, "width" to 0, "height" to 0, "duration" to 2000)), p.sent.last())
        p.call("roth/video", "play")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(mapOf("position" to 500, "playing" to true), state())
        p.call("roth/video", "seek", mapOf("ms" to 1900))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("done", p.sent.last().second)
        p.call("roth/video", "close")
        assertEquals(mapOf("position" to 0, "playing" to false), state())
        p.call("roth/video", "brightness", mapOf("value" to 0.3))
        assertEquals(0.3f, p.activity.get().window.attributes.screenBrightness)
    }
}
