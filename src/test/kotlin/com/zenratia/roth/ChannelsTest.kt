package com.zenratia.roth

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings

import com.zenratia.roth.start.Phone
import com.zenratia.roth.start.PhoneMetadataRetriever
import com.zenratia.roth.start.PhoneVisualizer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

import java.io.File

/** The first commit's own channels and intents, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private lateinit var p: Phone
    private val app get() = p.app

    @Before fun start() { p = Phone() }

    private fun sent(channel: String, method: String) =
        p.sent.filter { it.first == channel && it.second == method }.map { it.third }

    private fun view(uri: String, type: String?) =
        p.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type))

    private fun audioRow(vararg v: Pair<String, Any>) = app.contentResolver.insert(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { for ((k, x) in v) put(k, x.toString()) })!!

    private fun file(name: String, bytes: ByteArray = byteArrayOf(1)) =
        File(app.cacheDir, name).apply { writeBytes(bytes) }

    @Test fun openedFilesReachDartWithTheirKind() {
        val f = file("a.mp3")
        view("file://${f.path}", "audio/mpeg")
        view("file:///x/p.jpg", "image/jpeg")
        view("file:///x/v.mp4", "video/mp4")
        view(audioRow("_data" to f.path).toString(), null)
        // A content URI with no file behind it is copied into the cache under its display name.
        val remote = audioRow("_data" to "/nowhere/song.ogg")
        shadowOf(app.contentResolver).registerInputStream(remote, "ogg".byteInputStream())
        view(remote.toString(), null)
        val copy = File(app.cacheDir, "opened/song.ogg")
        assertEquals(listOf("audio|${f.path}", "image|/x/p.jpg", "video|/x/v.mp4", "audio|${f.path}", "audio|${copy.path}"),
            sent("roth/open", "opened"))
        assertEquals("ogg", copy.readText())
    }

    @Test fun textTaskAndWidgetActionReachDart() {
        p.newIntent(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, " "))
        p.newIntent(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "привет"))
        p.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("roth-task:7")))
        val widget = Intent(Intent.ACTION_MAIN).putExtra("roth_widget_action", "player:next")
        p.newIntent(widget)
        assertEquals(listOf("привет"), sent("roth/open", "openedText"))
        assertEquals(listOf("roth-task:7"), sent("roth/open", "openedTask"))
        assertEquals(listOf(mapOf("action" to "player:next")), sent("roth/widget", "widget"))
        assertNull(p.call("roth/widget", "takePending").value)
    }

    @Test fun openUrlHandsTheLinkToTheSystem() {
        assertEquals(true, p.call("roth/open", "openUrl", mapOf("url" to "https://ya.ru")).value)
        assertEquals("https://ya.ru", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(false, p.call("roth/open", "openUrl").value)
    }

    @Test fun wakeKeepsListeningAndBringsTheAppForward() {
        p.call("roth/wake", "start")
        val svc = Robolectric.buildService(WakeForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertEquals("Рот слушает", shadowOf(svc).lastForegroundNotification.extras.getString("android.title"))
        svc.onTaskRemoved(null)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        p.call("roth/wake", "stop")
        assertEquals(WakeForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, p.call("roth/wake", "canOverlay").value)
        p.call("roth/wake", "requestOverlay")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        p.call("roth/wake", "toFront")
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun artworkIsTheEmbeddedPictureElseTheAlbumArt() {
        val dir = app.cacheDir.path
        val a = file("a.mp3")
        val b = file("b.mp3")
        PhoneMetadataRetriever.pictures[a.path] = byteArrayOf(7, 7)
        audioRow("_data" to b.path, "album_id" to 9)
        app.contentResolver.insert(Uri.parse("content://media/external/audio/albumart"),
            ContentValues().apply { put("album_id", 9); put("_data", file("art.jpg", byteArrayOf(3, 4)).path) })
        fun art(path: String) = p.call("roth/media", "artwork", mapOf("path" to path, "dir" to dir)).value as String?
        assertArrayEquals(byteArrayOf(7, 7), File(art(a.path)!!).readBytes())
        assertArrayEquals(byteArrayOf(3, 4), File(art(b.path)!!).readBytes())
        assertNull(art("/nowhere.mp3"))
    }

    @Test fun volumeSetGetAndChangesReachDart() {
        val changed = Settings.System.getUriFor("volume_music_speaker")
        p.call("roth/media", "volSet", mapOf("percent" to 40))
        assertEquals(40, p.call("roth/media", "volGet").value)
        app.contentResolver.notifyChange(changed, null); p.idle()
        app.contentResolver.notifyChange(changed, null); p.idle()
        p.call("roth/media", "volSet", mapOf("percent" to 250))
        app.contentResolver.notifyChange(changed, null); p.idle()
        assertEquals(listOf(40, 100), sent("roth/media", "volChanged"))
    }

    @Test fun deviceAudioListsKeepMusicAndNewest() {
        audioRow("_data" to "/m/a.mp3", "duration" to 180000, "date_added" to 1000)
        audioRow("_data" to "/m/b.mp3", "duration" to 5000, "date_added" to 2000)
        audioRow("_data" to "/m/c.mp3", "duration" to 90000, "is_music" to 0, "date_added" to 3000)
        audioRow("_data" to "d.mp3", "duration" to 0, "date_added" to 4000)
        assertEquals(listOf("d.mp3", "/m/c.mp3", "/m/b.mp3"),
            (p.call("roth/media", "newAudio", mapOf("since" to 1500)).value as List<*>).map { (it as Map<*, *>)["path"] })
        assertEquals(listOf(mapOf("path" to "/m/a.mp3", "folder" to "/m"), mapOf("path" to "d.mp3", "folder" to "")),
            p.call("roth/media", "allAudio").value)
    }

    @Test fun equalizerBandsPresetsAndSwitch() {
        val info = p.call("roth/eq", "info").value as Map<*, *>
        assertEquals(listOf(5, -1500, 1500, listOf("Normal", "Rock"), false),
            listOf(info["bands"], info["min"], info["max"], info["presets"], info["enabled"]))
        p.call("roth/eq", "band", mapOf("band" to 1, "level" to 300))
        assertEquals(listOf(0, 300, 0, 0, 0), p.call("roth/eq", "preset", mapOf("index" to 1)).value)
        p.call("roth/eq", "enable", mapOf("on" to true))
        assertEquals(true, (p.call("roth/eq", "info").value as Map<*, *>)["enabled"])
        p.call("roth/eq", "enable", mapOf("on" to false))
        assertEquals(false, (p.call("roth/eq", "info").value as Map<*, *>)["enabled"])
    }

    @Test fun recordingStartsAndStopsOnce() {
        val path = p.call("roth/rec", "start").value as String
        assert(path.endsWith(".m4a") && path.contains("/Music/"))
        assertEquals(path, p.call("roth/rec", "stop").value)
        assertNull(p.call("roth/rec", "stop").value)
    }

    @Test fun tapsOverTheThresholdAndLevelsWhileCalibrating() {
        p.call("roth/tap", "start", mapOf("threshold" to 3))
        p.sensor(0f, 0f, 9.8f)
        p.sensor(0f, 0f, 15f)
        p.call("roth/tap", "calibrate", mapOf("on" to true))
        p.sensor(0f, 0f, 15f)
        assertEquals(1, sent("roth/tap", "tap").size)
        assertEquals(5.19, sent("roth/tap", "level").single() as Double, 0.01)
    }

    @Test fun headsetBroadcastsBecomePluggedAndUnplugged() {
        for ((action, state) in listOf(Intent.ACTION_HEADSET_PLUG to 1, Intent.ACTION_HEADSET_PLUG to 0,
                "android.bluetooth.device.action.ACL_CONNECTED" to 1, "android.media.AUDIO_BECOMING_NOISY" to 0)) {
            app.sendBroadcast(Intent(action).putExtra("state", state))
        }
        p.idle()
        assertEquals(listOf("plugged", "unplugged", "plugged", "unplugged"),
            p.sent.filter { it.first == "roth/headset" }.map { it.second })
    }

    @Test fun billingIsUnavailable() {
        assertEquals("unavailable", p.call("roth/billing", "available").value)
        assertEquals(false, p.call("roth/billing", "restore").value)
    }

    @Test fun licenseGivesTheDeviceId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", p.call("roth/license", "deviceId").value)
    }

    @Test fun lastLocationIsTheNewestFix() {
        assertNull(p.call("roth/geo", "last").value)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for ((name, t) in listOf("gps" to 2000L, "network" to 1000L)) {
            shadowOf(lm).setProviderEnabled(name, true)
            shadowOf(lm).setLastKnownLocation(name, Location(name).apply { latitude = t / 100.0; longitude = 1.0; time = t })
        }
        assertEquals(mapOf("lat" to 20.0, "lon" to 1.0), p.call("roth/geo", "last").value)
    }

    @Test fun beatSpectrumLevelsAndFlash() {
        val cm = app.getSystemService(CameraManager::class.java)
        assertEquals(true, p.call("roth/beat", "start", mapOf("flash" to true)).value)
        PhoneVisualizer.capture(0.05)
        PhoneVisualizer.capture(0.5)
        p.idle()
        assertEquals(listOf(false, true), sent("roth/beat", "level").map { (it as Map<*, *>)["beat"] })
        assertEquals(20, ((sent("roth/beat", "spectrum")[0] as Map<*, *>)["bands"] as List<*>).size)
        assertEquals(true, shadowOf(cm).getTorchMode("0"))
        p.call("roth/beat", "flash", mapOf("on" to false))
        assertEquals(false, shadowOf(cm).getTorchMode("0"))
    }

    @Test fun vibroBuzzes() {
        assertEquals(true, p.call("roth/vibro", "buzz", mapOf("ms" to 30, "amp" to 300)).value)
        assertEquals(true, shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)
    }
}
