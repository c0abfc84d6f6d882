package com.zenratia.roth

import android.os.Looper
import android.webkit.WebView

import com.zenratia.roth.start.Host
import com.zenratia.roth.start.Phone

import io.flutter.embedding.engine.FlutterEngineCache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MailTest {
    @Test fun liveWatchingRunsTheServiceAndTicksEveryMinute() {
        val p = Phone()
        fun minutes(n: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n))
        fun checks() = p.sent.count { it.first == "roth/mailcheck" && it.second == "check" }
        p.call("roth/mailcheck", "live", mapOf("on" to true))
        assertEquals(MailLiveService::class.java.name, shadowOf(p.app).nextStartedService.component!!.className)
        minutes(2)
        assertEquals(2, checks())
        // A restarted process builds a new engine: the ticks resume there, once a minute.
        p.app.buildEngine().getDartExecutor().binaryMessenger.toDart = { _, m, _ -> if (m == "check") p.sent.add(Triple("roth/mailcheck", m, null)) }
        minutes(1)
        assertEquals(3, checks())
        p.call("roth/mailcheck", "live", mapOf("on" to false))
        assertEquals(false, p.call("roth/mailcheck", "running").value)
        minutes(2)
        assertEquals(3, checks())
        assertEquals(MailLiveService::class.java.name, shadowOf(p.app).nextStoppedService.component!!.className)
    }

    @Test fun mailViewShowsHtmlAndHandsLinksToDart() {
        val p = Phone()
        val factory = FlutterEngineCache.getInstance().get(RothApplication.ENGINE_ID)!!
            .getPlatformViewsController().getRegistry().factories["roth/mailview"]!!
        val view = factory.create(p.activity.get(), 5, mapOf("html" to "<a href='https://a.ru'>a</a>"))
        val web = view.getView() as WebView
        assertEquals("<a href='https://a.ru'>a</a>", shadowOf(web).lastLoadDataWithBaseURL.data)
        assertFalse(web.settings.javaScriptEnabled)
        val followed = Host.tapLink(web, "https://a.ru")
        // true: the view itself does not follow the link.
        assertTrue(followed)
        assertEquals(Triple("roth/mailview/5", "link", "https://a.ru"), p.sent.last())
        view.dispose()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
