/*
 * Drives the app's method channels and incoming intents through a scripted Host on a fresh
 * Robolectric Phone, one scenario per test. Each test either gives Host.check a script or calls
 * p.call directly and inspects the returned value or error. In a script, lines starting with
 * "roth/" or "!" are fed in, and every other line is output that Host must print in that order.
 * Lines starting "->" are messages that reached Dart, and "<-" is the reply to a call. p.sent
 * keeps the messages sent to Dart as channel, method and arguments triples. start builds a new
 * Phone and Host before every test, so state held in those objects does not carry over from one
 * test to the next.
 */
package com.zenratia.roth

import android.app.AlarmManager
import android.net.Uri
import android.provider.Settings

import com.zenratia.roth.start.Host
import com.zenratia.roth.start.Phone

import io.flutter.embedding.engine.FlutterEngineCache

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

/** The start and the first commit's own channels and intents, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private lateinit var p: Phone
    private lateinit var h: Host
    /**
     * Read through p each time, so it always follows the Phone that start made for the current
     * test.
     */
    private val app get() = p.app

    @Before fun start() { p = Phone(); h = Host(p) }

    @Test fun startedAppAnswersVibroHas() {
        // The engine is then looked up by RothApplication.ENGINE_ID, so the started app must have
        // cached it there, or the !! throws.
        h.check("""
        roth/vibro has
        <- true
        """)
        // A destroyed engine leaves the cache, so the next MainActivity builds a new one.
        FlutterEngineCache.getInstance().get(RothApplication.ENGINE_ID)!!.destroy()
        assertNull(FlutterEngineCache.getInstance().get("audio_service_engine"))
    }

    /**
     * Writes the bytes (one byte by default) into the cache so the path exists on disk, replacing
     * any earlier file of that name, and returns the File.
     */
    private fun file(name: String, bytes: ByteArray = byteArrayOf(1)) =
        File(app.cacheDir, name).apply { writeBytes(bytes) }

    @Test fun openedFilesReachDartWithTheirKind() {
        val f = file("a.mp3")
        // A content URI with no file behind it is copied into the cache under its display name.
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://media/external/audio/media/2"), "ogg".byteInputStream())
        h.check("""
        !intent android.intent.action.VIEW file://$f audio/mpeg
        -> roth/open opened "audio|$f"
        !intent android.intent.action.VIEW file:///x/p.jpg image/jpeg
        -> roth/open opened "image|/x/p.jpg"
        !intent android.intent.action.VIEW file:///x/v.mp4 video/mp4
        -> roth/open opened "video|/x/v.mp4"
        !media audio {"_data":"$f"}
        media: content://media/external/audio/media/1
        !intent android.intent.action.VIEW content://media/external/audio/media/1
        -> roth/open opened "audio|$f"
        !media audio {"_data":"/nowhere/song.ogg"}
        media: content://media/external/audio/media/2
        !intent android.intent.action.VIEW content://media/external/audio/media/2
        -> roth/open opened "audio|${app.cacheDir}/opened/song.ogg"
        """)
        // The copy holds the three bytes of the registered stream and is named after the last
        // segment of _data.
        assertEquals("ogg", File(app.cacheDir, "opened/song.ogg").readText())
    }

    /**
     * A PROCESS_TEXT whose text is only a space sends nothing, while the Russian text goes through
     * unchanged. The roth-task URI is sent whole. The roth_widget_action extra arrives as a widget
     * call, and takePending answers null afterwards, so nothing is left pending.
     */
    @Test fun textTaskAndWidgetActionReachDart() = h.check("""
        !intent android.intent.action.PROCESS_TEXT android.intent.extra.PROCESS_TEXT=" "
        !intent android.intent.action.PROCESS_TEXT android.intent.extra.PROCESS_TEXT=привет
        -> roth/open openedText "привет"
        !intent android.intent.action.VIEW roth-task:7
        -> roth/open openedTask "roth-task:7"
        !intent android.intent.action.MAIN roth_widget_action=player:next
        -> roth/widget widget {"action": "player:next"}
        roth/widget takePending
        <- null
    """)

    /**
     * With a url the call starts a VIEW activity for it and answers true; with no arguments it
     * starts nothing and answers false.
     */
    @Test fun openUrlHandsTheLinkToTheSystem() = h.check("""
        roth/open openUrl {"url":"https://ya.ru"}
        activity: android.intent.action.VIEW https://ya.ru
        <- true
        roth/open openUrl
        <- false
    """)

    @Test fun wakeKeepsListeningAndBringsTheAppForward() {
        // Starting wake starts WakeForegroundService and posts notification 1 with the listening
        // text.
        h.check("""
        roth/wake start
        service started: WakeForegroundService
        <- true
        notification 1: Рот слушает | Скажите «рот заметки / вещи / доска / календарь»
        """)
        // Swiped away from the recent apps, the service plans its own restart.
        Robolectric.buildService(WakeForegroundService::class.java).create().get().onTaskRemoved(null)
        // The restart is an alarm whose operation is a PendingIntent for a foreground service; if
        // onTaskRemoved scheduled nothing, nextScheduledAlarm is null and the !! throws.
        assert(shadowOf(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation).isForegroundService)
        // Stopping cancels notification 1. canOverlay follows the !grant, requestOverlay opens the
        // overlay settings for this package, and toFront starts a MAIN activity.
        h.check("""
        roth/wake stop
        service stopped: WakeForegroundService
        <- true
        notification 1: gone
        !grant overlay
        roth/wake canOverlay
        <- true
        roth/wake requestOverlay
        activity: android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.zenratia.roth
        <- true
        roth/wake toFront
        activity: android.intent.action.MAIN
        <- true
        """)
    }

    @Test fun artworkIsTheEmbeddedPictureElseTheAlbumArt() {
        val a = file("a.mp3")
        val b = file("b.mp3")
        // !picture gives a.mp3 an embedded picture (bytes 7,7). b.mp3 has none, but its album_id 9
        // has an albumart row pointing at art.jpg (bytes 3,4).
        h.lines("!picture $a ${file("pic.jpg", byteArrayOf(7, 7))}", """!media audio {"_data":"$b","album_id":9}""",
            """!media albumart {"album_id":9,"_data":"${file("art.jpg", byteArrayOf(3, 4))}"}""")
        // artwork answers a file path, or null; dir is given as the cache directory.
        fun art(path: String) = p.call("roth/media", "artwork", mapOf("path" to path, "dir" to app.cacheDir.path)).value as String?
        assertArrayEquals(byteArrayOf(7, 7), File(art(a.path)!!).readBytes())
        assertArrayEquals(byteArrayOf(3, 4), File(art(b.path)!!).readBytes())
        // An unknown path has neither kind of picture, so the answer is null.
        assertNull(art("/nowhere.mp3"))
    }

    @Test fun volumeSetGetAndChangesReachDart() {
        // Setting 40 percent answers true, tells Dart volChanged 40, and volGet reads 40 back.
        h.check("""
        roth/media volSet {"percent":40}
        <- true
        -> roth/media volChanged 40
        roth/media volGet
        <- 40
        """)
        // Another system setting changes: the volume did not, and Dart hears nothing.
        app.contentResolver.notifyChange(Settings.System.getUriFor("ringtone"), null)
        // Runs the pending work, so any reaction to the change has happened before sent is
        // counted.
        p.idle()
        // The one message is still the volChanged 40 from above.
        assertEquals(1, p.sent.size)
        // 250 percent is out of range and is reported as 100.
        h.check("""
        roth/media volSet {"percent":250}
        <- true
        -> roth/media volChanged 100
        """)
    }

    @Test fun deviceAudioListsKeepMusicAndNewest() {
        // Four rows: a is music, b lasts only 5 s, c is marked is_music 0, and d has a bare name
        // and duration 0.
        h.lines("""!media audio {"_data":"/m/a.mp3","duration":180000,"date_added":1000}""",
            """!media audio {"_data":"/m/b.mp3","duration":5000,"date_added":2000}""",
            """!media audio {"_data":"/m/c.mp3","duration":90000,"is_music":0,"date_added":3000}""",
            """!media audio {"_data":"d.mp3","duration":0,"date_added":4000}""")
        // newAudio keeps every row added after 1500 (d, c, b), newest first, and includes c and b
        // even though allAudio drops them. allAudio keeps a and d. Its folder is the path up to
        // the last slash, which is empty for d.mp3.
        h.check("""
        roth/media newAudio {"since":1500}
        <- [{"path": "d.mp3", "added": 4000}, {"path": "/m/c.mp3", "added": 3000}, {"path": "/m/b.mp3", "added": 2000}]
        roth/media allAudio
        <- [{"path": "/m/a.mp3", "folder": "/m"}, {"path": "d.mp3", "folder": ""}]
        """)
    }

    /**
     * The levels reported after preset index 1 equal the band level set just before it, and info
     * then shows those same levels with enabled true.
     */
    @Test fun equalizerBandsPresetsAndSwitch() = h.check("""
        roth/eq band {"band":1,"level":300}
        <- true
        roth/eq preset {"index":1}
        <- [0, 300, 0, 0, 0]
        roth/eq enable {"on":true}
        <- true
        roth/eq info
        <- {"bands": 5, "min": -1500, "max": 1500, "freqs": [60000, 230000, 910000, 3600000, 14000000], "levels": [0, 300, 0, 0, 0], "presets": ["Normal", "Rock"], "enabled": true}
    """)

    @Test fun recordingStartsAndStopsOnce() {
        // start answers the path of a new .m4a in a Music folder. stop answers that same path the
        // first time and null the second time, when nothing is recording.
        val path = p.call("roth/rec", "start").value as String
        assert(path.endsWith(".m4a") && path.contains("/Music/"))
        assertEquals(path, p.call("roth/rec", "stop").value)
        assertNull(p.call("roth/rec", "stop").value)
    }

    /**
     * The 9.8 reading makes no tap. 5.193349838256836 is 15 minus 9.80665 in float arithmetic,
     * which is above the threshold of 3. While calibrating, the same reading comes back as a level
     * instead of a tap.
     */
    @Test fun tapsOverTheThresholdAndLevelsWhileCalibrating() = h.check("""
        roth/tap start {"threshold":3}
        <- true
        !sensor 0 0 9.8
        !sensor 0 0 15
        -> roth/tap tap 5.193349838256836
        roth/tap calibrate {"on":true}
        <- true
        !sensor 0 0 15
        -> roth/tap level 5.193349838256836
    """)

    /**
     * HEADSET_PLUG with state=1 and ACL_CONNECTED both give plugged; state=0 and
     * AUDIO_BECOMING_NOISY both give unplugged, each with null arguments.
     */
    @Test fun headsetBroadcastsBecomePluggedAndUnplugged() = h.check("""
        !broadcast android.intent.action.HEADSET_PLUG state=1
        -> roth/headset plugged null
        !broadcast android.intent.action.HEADSET_PLUG state=0
        -> roth/headset unplugged null
        !broadcast android.bluetooth.device.action.ACL_CONNECTED
        -> roth/headset plugged null
        !broadcast android.media.AUDIO_BECOMING_NOISY
        -> roth/headset unplugged null
    """)

    @Test fun billingIsUnavailable() = h.check("""
        roth/billing available
        <- "unavailable"
        roth/billing restore
        <- false
    """)

    @Test fun licenseGivesTheDeviceId() {
        // deviceId must be exactly 16 lowercase hex digits.
        assert((p.call("roth/license", "deviceId").value as String).matches(Regex("[0-9a-f]{16}")))
        // markerDir answers a directory that exists, under Android/media in this package's name.
        val marker = File(p.call("roth/license", "markerDir").value as String)
        assert(marker.isDirectory && marker.path.endsWith("/Android/media/com.zenratia.roth"))
    }

    /**
     * last is null before any fix. After a network fix and a later gps fix, it answers the gps
     * one, which was given last.
     */
    @Test fun lastLocationIsTheNewestFix() = h.check("""
        roth/geo last
        <- null
        !location network 10 1
        !location gps 20 1
        roth/geo last
        <- {"lat": 20.0, "lon": 1.0}
    """)

    @Test fun beatSpectrumLevelsAndFlash() {
        // Capture 0.05 gives level 0.046875 without a beat, and 0.5 gives 0.4921875 with one. With
        // flash on, the beat turns the torch on, and flash off replies true and turns it off.
        // Spectrum lines are filtered out here and checked below.
        assertEquals(listOf("<- true", "-> roth/beat level {\"level\": 0.046875, \"beat\": false}",
            "-> roth/beat level {\"level\": 0.4921875, \"beat\": true}", "torch on", "<- true", "torch off"),
            h.lines("roth/beat start {\"flash\":true}", "!capture 0.05", "!capture 0.5", "roth/beat flash {\"on\":false}")
                .filterNot { it.contains("spectrum") })
        // The first spectrum message must carry a map whose bands list has 20 entries.
        assertEquals(20, (p.sent.first { it.second == "spectrum" }.third as Map<*, *>)["bands"].let { (it as List<*>).size })
    }

    /**
     * An amp of 300 is still accepted, and a vibration follows.
     */
    @Test fun vibroBuzzes() = h.check("""
        roth/vibro buzz {"ms":30,"amp":300}
        <- true
        vibration
    """)
}
