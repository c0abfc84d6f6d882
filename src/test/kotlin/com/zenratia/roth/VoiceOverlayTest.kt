package com.zenratia.roth

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import com.zenratia.roth.start.Host
import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class VoiceOverlayTest {
    @Test fun bubbleShowsExpandsDragsAndRemembersItsPlace() {
        val p = Phone()
        fun overlays() = p.overlays()
        fun params() = overlays().single().layoutParams as WindowManager.LayoutParams
        fun shown(v: View) = Host.texts(v)
        fun finger(dx: Float, dy: Float) = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
            .forEach { (a, k) -> overlays().single().dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 50 + k * dx, 50 + k * dy, 0)) }
        p.call("roth/overlay", "show")
        assertEquals(0, overlays().size)
        ShadowSettings.setCanDrawOverlays(true)
        p.call("roth/overlay", "show")
        p.call("roth/overlay", "expand", mapOf("text" to "Слушаю", "seconds" to 5))
        assertEquals(listOf("Слушаю", "5 с"), shown(overlays().single()))
        p.call("roth/overlay", "update", mapOf("text" to "Готово"))
        assertEquals(listOf("Готово"), shown(overlays().single()))
        p.call("roth/overlay", "collapse")
        finger(0f, 0f)
        assertEquals(listOf("roth/overlay" to "tap"), p.sent.map { it.first to it.second })
        val start = params().x to params().y
        finger(100f, 60f)
        p.call("roth/overlay", "hide")
        p.call("roth/overlay", "show")
        assertEquals(start.first + 100 to start.second + 60, params().x to params().y)
        p.call("roth/overlay", "style", mapOf("dark" to false, "opacity" to 1.7))
        assertEquals(1f, params().alpha)
        p.call("roth/overlay", "resetPos")
        assertEquals(start, params().x to params().y)
    }
}
