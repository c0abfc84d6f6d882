/*
 * Tests mail in two parts. Live checking runs MailLiveService and sends a check to Dart once a
 * minute, and it resumes on a rebuilt engine. The roth/mailview platform view shows a message's
 * HTML, keeps JavaScript off and hands tapped links to Dart on a channel named after the view's
 * id.
 */
package com.zenratia.roth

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

@RunWith(RobolectricTestRunner::class)
class MailTest {
    @Test fun liveWatchingRunsTheServiceAndTicksEveryMinute() {
        val p = Phone()
        val h = Host(p)
        // 120 seconds produce two checks, one per minute, while the service shows notification 4.
        h.check("""
        roth/mailcheck live {"on":true}
        service started: MailLiveService
        <- true
        notification 4: Рот следит за почтой | Проверка каждую минуту. Выключить — Почта → меню
        !time 120
        -> roth/mailcheck check null
        -> roth/mailcheck check null
        """)
        // A restarted process builds a new engine: the ticks resume there, once a minute.
        p.app.buildEngine().getDartExecutor().binaryMessenger.toDart = p.messenger.toDart
        // After live is turned off, running is false, and two more minutes send nothing.
        h.check("""
        !time 60
        -> roth/mailcheck check null
        service started: MailLiveService
        roth/mailcheck live {"on":false}
        service stopped: MailLiveService
        <- true
        notification 4: gone
        roth/mailcheck running
        <- false
        !time 120
        """)
    }

    @Test fun mailViewShowsHtmlAndHandsLinksToDart() {
        val p = Phone()
        val factory = FlutterEngineCache.getInstance().get(RothApplication.ENGINE_ID)!!
            .getPlatformViewsController().getRegistry().factories["roth/mailview"]!!
        // The view id 5 becomes part of the channel the link goes to, roth/mailview/5.
        val view = factory.create(p.activity.get(), 5, mapOf("html" to "<a href='https://a.ru'>a</a>"))
        val web = view.getView() as WebView
        assertEquals("<a href='https://a.ru'>a</a>", shadowOf(web).lastLoadDataWithBaseURL.data)
        assertFalse(web.settings.javaScriptEnabled)
        val followed = Host.tapLink(web, "https://a.ru")
        // true: the view itself does not follow the link.
        assertTrue(followed)
        assertEquals(Triple("roth/mailview/5", "link", "https://a.ru"), p.sent.last())
        // dispose must also destroy the WebView.
        view.dispose()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
