package com.zenratia.roth

import com.zenratia.roth.start.Phone

import io.flutter.embedding.engine.FlutterEngineCache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startedAppAnswersVibroHas() {
        val phone = Phone()
        assertEquals(true, phone.call("roth/vibro", "has").value)
        // A destroyed engine leaves the cache, so the next MainActivity builds a new one.
        FlutterEngineCache.getInstance().get(RothApplication.ENGINE_ID)!!.destroy()
        assertNull(FlutterEngineCache.getInstance().get("audio_service_engine"))
    }
}
