/*
 * Starts one shared Flutter engine when the process is created and exposes device features to Dart
 * through named method channels, such as audio files, the equalizer, recording, sensors, the
 * gallery, video, alarms and handoffs. Most Dart calls are answered synchronously inside the
 * channel handler. Calls whose work finishes later, such as trim, waveform and the watch calls,
 * post their reply back to the main looper. Native events run the other way: sensor listeners,
 * receivers, observers and the Visualizer update the fields kept here, then post a push to the
 * main looper through a stored channel, and a push is dropped while that channel field is still
 * null. The companion object keeps the latest open, text, task or widget payload until Dart asks
 * for it.
 */
package com.zenratia.roth

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream

/**
 * Fields here outlive any single activity. Each native resource below stays alive until its
 * channel's stop, close or disable call clears the field.
 */
class RothApplication : Application() {

    /**
     * Set together only after a recording has started, and cleared together on stop or on a failed
     * start, so recPath is non-null only while rec is.
     */
    private var rec: android.media.MediaRecorder? = null
    private var recPath: String? = null
    /**
     * Created on demand by ensureEq and set back to null when Dart disables it. The next "info",
     * "band", "preset" or enable call then builds a new instance.
     */
    private var eq: android.media.audiofx.Equalizer? = null
    /**
     * Returns the cached equalizer or constructs one with priority 0 on audio session 0 and caches
     * it, so all eq calls share a single instance.
     */
    private fun ensureEq(): android.media.audiofx.Equalizer {
        val e = eq
        if (e != null) return e
        return android.media.audiofx.Equalizer(0, 0).also { eq = it }
    }
    /**
     * One player is reused across "open" calls and only dropped by "close", so a second open
     * replaces the source instead of creating another player.
     */
    private var video: VideoNative? = null
    private var videoChannel: MethodChannel? = null

    /**
     * Drops the event if the video channel isn't set yet. Otherwise it posts to the main looper,
     * because Flutter channels must be invoked on the platform thread, and it ignores any failure
     * of the Dart side.
     */
    private fun videoEvent(name: String, data: Map<String, Any>) {
        val ch = videoChannel ?: return
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try {
                ch.invokeMethod(name, data)
            } catch (_: Exception) {
            }
        }
    }
    private var beatChannel: MethodChannel? = null
    private var visualizer: Visualizer? = null
    /**
     * flashEnabled gates the beat flash. torchOn mirrors the last torch state that setTorchMode
     * accepted, so torch() can skip calls that would change nothing.
     */
    private var flashEnabled = false
    private var torchOn = false
    /**
     * Running average of the waveform level and the time in milliseconds of the last detected
     * beat, both used only by onLevel.
     */
    private var avgLevel = 0.0
    private var lastBeat = 0L
    private var camChannel: MethodChannel? = null
    private var headsetChannel: MethodChannel? = null
    private var mediaChannel: MethodChannel? = null
    private var volObserver: android.database.ContentObserver? = null
    /**
     * Starts at -1, which no computed percent (0..100) can equal, so the first volume change after
     * launch is always reported.
     */
    private var lastVolPct = -1
    /**
     * Becomes true on the first registration attempt, so calling buildEngine again never registers
     * a second headset receiver.
     */
    private var headsetRx = false
    private var floatCam: FloatCamera? = null
    private var floatChannel: MethodChannel? = null

    /**
     * While true, every accelerometer reading is streamed to Dart as "level" and no "tap" is
     * reported; the tap channel sets it through "calibrate".
     */
    internal var tapCalibrating = false
    internal var tapChannel: MethodChannel? = null
    private var tapListener: SensorEventListener? = null
    /**
     * Extra acceleration, in m/s² away from gravity, that a reading must exceed to count as a tap;
     * "start" or "threshold" can replace the default of 6.
     */
    internal var tapThreshold = 6.0f

    /**
     * Idempotent: a running listener makes this a no-op. A missing sensor service or accelerometer
     * returns early and leaves tapListener null, so a later call tries again.
     */
    private fun startTapDetect() {
        if (tapListener != null) return
        val sm = getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val handler = Handler(Looper.getMainLooper())
        val l = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // At rest the vector length is about 9.81, so force is near 0. A jolt of length 16
                // gives 6.19, which passes the default threshold of 6, and free fall (length near
                // 0) gives about 9.81 and counts too.
                val v = event.values
                // acceleration beyond gravity as the tap strength
                val force = Math.abs(
                    Math.sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble()) - SensorManager.GRAVITY_EARTH
                )
                // The channel is read on every event, so a channel replaced by a later buildEngine
                // call receives the readings.
                val ch = tapChannel ?: return
                if (tapCalibrating) {
                    handler.post { try { ch.invokeMethod("level", force) } catch (e: Exception) {} }
                } else if (force > tapThreshold) {
                    handler.post { try { ch.invokeMethod("tap", force) } catch (e: Exception) {} }
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // GAME rate keeps readings frequent enough to catch short jolts; the listener is stored
        // only after registration.
        sm.registerListener(l, acc, SensorManager.SENSOR_DELAY_GAME)
        tapListener = l
    }

    /**
     * Clears the field before unregistering, so a concurrent start sees no listener and can
     * register a fresh one. The calibrating flag is left as it is.
     */
    private fun stopTapDetect() {
        val l = tapListener ?: return
        tapListener = null
        (getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(l)
    }

    /**
     * Building the engine here means it and all channels exist before any activity starts and
     * looks it up in the cache.
     */
    override fun onCreate() {
        super.onCreate()
        buildEngine()
    }

    // Builds the shared FlutterEngine and wires all its channels. Returns it;
    // other parts of the app reuse it via FlutterEngineCache.
    fun buildEngine(): io.flutter.embedding.engine.FlutterEngine {
        // Every handler below is bound to this engine's messenger, and the engine is cached under
        // ENGINE_ID before it is returned.
        val engine = io.flutter.embedding.engine.FlutterEngine(this)

        // The listener is attached before the Dart entrypoint starts, so it is in place for the
        // engine's whole life.
        engine.addEngineLifecycleListener(EngineLifecycleListener(engine, this))
        // Runs the app's default Dart entrypoint; the channel handlers are registered right after
        // on the same messenger.
        engine.getDartExecutor().executeDartEntrypoint(io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint.createDefault())

        val messenger = engine.getDartExecutor().binaryMessenger

        // Keeps the process alive + tells the UI to come forward on the
        // severe alarm.
        MethodChannel(messenger, "roth/wake").setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // From API 26 a background start must go through startForegroundService, which
                    // obliges the service to enter the foreground promptly.
                    val i = Intent(this, WakeForegroundService::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(i)
                    } else {
                        startService(i)
                    }
                    result.success(true)
                }
                "stop" -> {
                    stopService(Intent(this, WakeForegroundService::class.java))
                    result.success(true)
                }
                "canOverlay" -> result.success(Settings.canDrawOverlays(this))
                "requestOverlay" -> {
                    // Opens the system "Draw over other apps" page for this app.
                    val i = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:$packageName")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                    result.success(true)
                }
                "toFront" -> {
                    // Bring the app UI to the foreground.
                    val launch = packageManager.getLaunchIntentForPackage(packageName)
                    // getLaunchIntentForPackage returns null when the app has no launcher
                    // activity; then nothing is started but the call still answers true.
                    launch?.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                    if (launch != null) startActivity(launch)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(messenger, "roth/media")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "artwork" -> {
                        // Both a source path and an output folder are required; either missing
                        // replies null. Extraction runs synchronously on the thread that delivered
                        // the call.
                        val p = call.argument<String>("path")
                        val dir = call.argument<String>("dir")
                        if (p == null || dir == null) { result.success(null) } else { result.success(extractArtwork(p, dir)) }
                    }
                    "trim" -> {
                        // Missing arguments fall back to an empty path, a 0..0 range and the name
                        // "trim". The work runs on a plain thread, and the reply is posted to the
                        // main looper because Flutter results must be sent on the platform thread.
                        val p = call.argument<String>("path") ?: ""
                        val f = call.argument<Number>("from")?.toLong() ?: 0L
                        val t = call.argument<Number>("to")?.toLong() ?: 0L
                        val name = call.argument<String>("name") ?: "trim"
                        Thread {
                            val fp = AudioTrim.trim(this, p, f, t, name)
                            android.os.Handler(android.os.Looper.getMainLooper()).post { result.success(fp) }
                        }.start()
                    }
                    "publish" -> {
                        val p = call.argument<String>("path") ?: ""
                        val name = call.argument<String>("name") ?: "cut"
                        val kind = call.argument<String>("kind") ?: "downloads"
                        // Published synchronously; kind defaults to "downloads" and the name to
                        // "cut".
                        result.success(AudioTrim.publish(this, p, name, kind))
                    }
                    "waveform" -> {
                        val p = call.argument<String>("path") ?: ""
                        // Defaults to 300 buckets. A null waveform replies null, otherwise the
                        // numeric array is turned into a List so the standard codec can send it.
                        val n = call.argument<Number>("buckets")?.toInt() ?: 300
                        Thread {
                            val w = AudioTrim.waveform(p, n)
                            android.os.Handler(android.os.Looper.getMainLooper()).post { result.success(w?.toList()) }
                        }.start()
                    }
                    "ringtone" -> {
                        val p = call.argument<String>("path") ?: ""
                        val kind = call.argument<String>("type") ?: "ringtone"
                        // The "type" argument defaults to "ringtone".
                        result.success(AudioTrim.setRingtone(this, p, kind))
                    }
                    "ringtonePermission" -> {
                        // Opens the system screen for writing settings for this package. The reply
                        // is true even when the screen can't be opened, because any failure is
                        // swallowed.
                        try {
                            val i = android.content.Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS",
                                android.net.Uri.parse("package:$packageName")
                            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(i)
                        } catch (e: Exception) {
                        }
                        result.success(true)
                    }
                    "volGet" -> {
                        // Current music stream volume as a 0..100 percent.
                        val audio = getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
                        val max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
                        val cur = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
                        // Integer percent of the stream maximum. With max 15 and current 7 this
                        // gives 7 * 100 / 15 = 46.67, truncated to 46. A zero maximum gives 0
                        // instead of dividing by zero.
                        result.success(if (max > 0) (cur * 100.0 / max).toInt() else 0)
                    }
                    "volSet" -> {
                        // Sets the music stream volume from a 0..100 percent.
                        val pct = (call.argument<Number>("percent")?.toInt() ?: 50).coerceIn(0, 100)
                        try {
                            val audio = getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
                            val max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
                            // Rounded rather than truncated. With max 15, 50 % gives 7.5, rounded
                            // to 8. That is the inverse of volGet up to rounding, so a set
                            // followed by a get can differ by a percent or two.
                            val target = Math.round(pct * max / 100.0).toInt().coerceIn(0, max)
                            audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, target, 0)
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }
                    "newAudio" -> {
                        // Tracks added to the device since a timestamp.
                        val since = call.argument<Number>("since")?.toLong() ?: 0L
                        // DATE_ADDED is in seconds since the epoch, so "since" must be given in
                        // seconds; rows strictly newer than it come back newest first as path and
                        // added pairs.
                        val out = ArrayList<Map<String, Any>>()
                        try {
                            val uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            val proj = arrayOf(
                                android.provider.MediaStore.Audio.Media.DATA,
                                android.provider.MediaStore.Audio.Media.DATE_ADDED
                            )
                            contentResolver.query(
                                uri, proj,
                                "${android.provider.MediaStore.Audio.Media.DATE_ADDED} > ?",
                                arrayOf(since.toString()),
                                "${android.provider.MediaStore.Audio.Media.DATE_ADDED} DESC"
                            )?.use { c ->
                                val pi = c.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA)
                                val di = c.getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_ADDED)
                                // Rows whose path is null are skipped. A failing query replies
                                // with whatever was collected so far, which may be an empty list.
                                while (c.moveToNext()) {
                                    val path = c.getString(pi) ?: continue
                                    out.add(mapOf("path" to path, "added" to c.getLong(di)))
                                }
                            }
                        } catch (e: Exception) {
                        }
                        result.success(out)
                    }
                    "allAudio" -> {
                        // Whole device audio, path + folder.
                        val out = ArrayList<Map<String, Any>>()
                        try {
                            val uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            val proj = arrayOf(
                                android.provider.MediaStore.Audio.Media.DATA,
                                android.provider.MediaStore.Audio.Media.DURATION,
                                android.provider.MediaStore.Audio.Media.IS_MUSIC
                            )
                            contentResolver.query(
                                uri, proj, null, null,
                                "${android.provider.MediaStore.Audio.Media.DATA} ASC"
                            )?.use { c ->
                                val pi = c.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA)
                                val di = c.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION)
                                val mi = c.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_MUSIC)
                                // Rows come back sorted by path, so tracks in the same folder end
                                // up next to each other in the reply.
                                while (c.moveToNext()) {
                                    val path = c.getString(pi) ?: continue
                                    // Music only, and nothing shorter than
                                    // 20 seconds.
                                    if (mi >= 0 && c.getInt(mi) == 0) continue
                                    // A missing DURATION column counts as 0, and so does an
                                    // unknown duration.
                                    val dur = if (di >= 0) c.getLong(di) else 0L
                                    // Only known durations of 1 to 19999 ms are dropped. A 15000
                                    // ms clip is skipped, while a row with duration 0 is kept.
                                    if (dur in 1..19999) continue
                                    // "/sdcard/Music/a.mp3" yields "/sdcard/Music". A path without
                                    // any slash yields an empty folder.
                                    val folder = path.substringBeforeLast('/', "")
                                    out.add(mapOf("path" to path, "folder" to folder))
                                }
                            }
                        } catch (e: Exception) {
                        }
                        result.success(out)
                    }
                    else -> result.notImplemented()
                }
            }


        MethodChannel(messenger, "roth/eq")
            .setMethodCallHandler { call, result ->
                try {
                    // One try wraps the whole dispatch, so any equalizer failure (creation, bad
                    // band index, released effect) comes back to Dart as an "eq" error.
                    when (call.method) {
                        "info" -> {
                            val e = ensureEq()
                            // Equalizer band levels and the range are in millibels and centre
                            // frequencies in milliHertz. The lists are indexed by band number from
                            // 0 to bands - 1.
                            val nb = e.numberOfBands.toInt()
                            val range = e.bandLevelRange
                            val freqs = (0 until nb).map { e.getCenterFreq(it.toShort()) }
                            val levels = (0 until nb).map { e.getBandLevel(it.toShort()).toInt() }
                            val presetsN = e.numberOfPresets.toInt()
                            val presets = (0 until presetsN).map { e.getPresetName(it.toShort()) }
                            result.success(mapOf(
                                "bands" to nb,
                                "min" to range[0].toInt(),
                                "max" to range[1].toInt(),
                                "freqs" to freqs,
                                "levels" to levels,
                                "presets" to presets,
                                "enabled" to e.enabled
                            ))
                        }
                        "band" -> {
                            val e = ensureEq()
                            // Missing band or level default to 0. A band index outside 0 until
                            // bands makes setBandLevel throw, which becomes an "eq" error.
                            val band = (call.argument<Number>("band") ?: 0).toShort()
                            val level = (call.argument<Number>("level") ?: 0).toShort()
                            e.setBandLevel(band, level)
                            result.success(true)
                        }
                        "preset" -> {
                            val e = ensureEq()
                            val index = (call.argument<Number>("index") ?: 0).toShort()
                            // Applying a preset changes every band, so the new levels are returned
                            // for Dart to redraw its sliders.
                            e.usePreset(index)
                            val nb = e.numberOfBands.toInt()
                            result.success((0 until nb).map { e.getBandLevel(it.toShort()).toInt() })
                        }
                        "enable" -> {
                            // Enabling creates the effect if needed. Disabling releases it
                            // completely, so a later "info" works on a newly constructed
                            // equalizer.
                            val on = call.argument<Boolean>("on") ?: false
                            if (on) {
                                ensureEq().enabled = true
                            } else {
                                // turn off and release
                                try { eq?.enabled = false } catch (e: Exception) {}
                                try { eq?.release() } catch (e: Exception) {}
                                eq = null
                            }
                            result.success(true)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    result.error("eq", e.message ?: "error", null)
                }
            }

        MethodChannel(messenger, "roth/rec")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "start" -> {
                        // A start while recording stops that recording first.
                        rec?.let { try { it.stop() } catch (e: Exception) {}; try { it.release() } catch (e: Exception) {} }
                        // Declared outside the apply block so the catch can release a recorder
                        // that was built but failed in prepare or start before m was assigned.
                        var made: android.media.MediaRecorder? = null
                        try {
                            // The timestamp has one-second resolution, and the file goes into the
                            // app's own Music folder under external files.
                            val dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                            dir?.mkdirs()
                            val ts = java.text.SimpleDateFormat(
                                "yyyyMMdd_HHmmss", java.util.Locale.US
                            ).format(java.util.Date())
                            val path = java.io.File(dir, "rec_$ts.m4a").absolutePath
                            // The context-taking constructor exists from API 31; older releases
                            // use the no-argument one.
                            val m = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                android.media.MediaRecorder(this) else android.media.MediaRecorder()).apply {
                                made = this
                                // karaoke mode records from the camcorder source,
                                // otherwise the plain mic
                                val karaoke = call.argument<Boolean>("karaoke") == true
                                setAudioSource(
                                    if (karaoke) android.media.MediaRecorder.AudioSource.CAMCORDER
                                    else android.media.MediaRecorder.AudioSource.MIC
                                )
                                // MediaRecorder requires this order: source, then format, then
                                // encoder and its parameters, then output file, prepare and start.
                                // Reordering these calls throws IllegalStateException.
                                setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
                                setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
                                // 128 kbps AAC at 44.1 kHz inside an MPEG-4 container, matching
                                // the .m4a name.
                                setAudioEncodingBitRate(128000)
                                setAudioSamplingRate(44100)
                                setOutputFile(path)
                                prepare()
                                start()
                            }
                            // The recorder and path are stored only once start has succeeded.
                            rec = m; recPath = path
                            result.success(path)
                        } catch (e: Exception) {
                            try { made?.release() } catch (e2: Exception) {}
                            rec = null; recPath = null
                            result.error("rec", e.message ?: "start failed", null)
                        }
                    }
                    "stop" -> {
                        // The fields are cleared before stopping, so a second "stop" finds no
                        // recorder and replies null.
                        val m = rec; val p = recPath
                        rec = null; recPath = null
                        if (m == null) { result.success(null); return@setMethodCallHandler }
                        var ok = true
                        // MediaRecorder.stop throws when no valid audio was captured, for example
                        // right after start. That case counts as a failed recording.
                        try { m.stop() } catch (e: Exception) { ok = false }
                        try { m.release() } catch (e: Exception) {}
                        if (!ok && p != null) {
                            // stop() failed: drop the file
                            try { java.io.File(p).delete() } catch (e: Exception) {}
                        }
                        // Replies the file path only when stop succeeded; otherwise it replies
                        // null.
                        result.success(if (ok) p else null)
                    }
                    else -> result.notImplemented()
                }
            }

        // Accelerometer tap detection.
        val tap = MethodChannel(messenger, "roth/tap")
        // Stored before any listener can start, because the sensor callback reads tapChannel on
        // every event.
        tapChannel = tap
        tap.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // The threshold is optional here; without it the previous value is kept.
                    call.argument<Number>("threshold")?.let { tapThreshold = it.toFloat() }
                    startTapDetect()
                    result.success(true)
                }
                "stop" -> {
                    stopTapDetect()
                    result.success(true)
                }
                "threshold" -> {
                    // A missing value resets the threshold to 6.
                    tapThreshold = (call.argument<Number>("value") ?: 6).toFloat()
                    result.success(true)
                }
                "calibrate" -> {
                    // Turning calibration on also starts the sensor. Turning it off leaves the
                    // listener running, now in tap mode.
                    tapCalibrating = call.argument<Boolean>("on") == true
                    if (tapCalibrating) startTapDetect()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        val overlayChannel = MethodChannel(messenger, "roth/overlay")
        // One overlay view controller is created per engine and bound to this channel.
        val overlay = VoiceOverlay(this, overlayChannel)
        overlayChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "expand" -> {
                    // A missing seconds argument passes 0 to the overlay.
                    overlay.expand(call.argument<String>("text"), call.argument<Number>("seconds")?.toInt() ?: 0)
                    result.success(true)
                }
                "update" -> {
                    overlay.update(call.argument<String>("text"), call.argument<Number>("seconds")?.toInt() ?: 0)
                    result.success(true)
                }
                "collapse" -> { overlay.collapse(); result.success(true) }
                "resetPos" -> { overlay.resetPosition(); result.success(true) }
                "can" -> result.success(overlay.canDraw())
                "hide" -> { overlay.hide(); result.success(true) }
                "show" -> { overlay.show(); result.success(true) }
                "style" -> {
                    val dark = call.argument<Boolean>("dark") ?: true
                    // Missing arguments give a dark style at full opacity.
                    overlay.setStyle(dark, call.argument<Number>("opacity")?.toDouble() ?: 1.0)
                    result.success(true)
                }
                "request" -> {
                    val i = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(messenger, "roth/notif").setMethodCallHandler { call, result ->
            when (call.method) {
                "can" -> {
                    // The setting lists enabled listener components as text. Finding this package
                    // name in it means one of the app's listeners is enabled, and a missing
                    // setting counts as an empty string.
                    val enabled = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: ""
                    result.success(enabled.contains(packageName))
                }
                "list" -> result.success(RothNotificationListener.current())
                "request" -> {
                    // Opens the system list of notification listeners, where the user must enable
                    // access by hand.
                    val i = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(messenger, "roth/call").setMethodCallHandler { call, result ->
            when (call.method) {
                "enabled" -> result.success(CallRecorder.enabled(this))
                "setEnabled" -> {
                    // Only an explicit true enables recording; a missing argument disables it.
                    CallRecorder.setEnabled(this, call.argument<Boolean>("on") == true)
                    result.success(true)
                }
                "recording" -> result.success(CallRecorder.recording())
                "list" -> result.success(CallRecorder.list(this))
                "dir" -> result.success(CallRecorder.dir(this).absolutePath)
                "delete" -> {
                    val p = call.argument<String>("path")
                    var ok = false
                    // A null path throws on the non-null assertion, which is caught, so the reply
                    // is false. It is also false when the file doesn't exist or can't be deleted.
                    try { ok = File(p!!).delete() } catch (e: Exception) {}
                    result.success(ok)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(messenger, "roth/gallery").setMethodCallHandler { call, result ->
            when (call.method) {
                "albums" -> result.success(MediaGallery.albums(this))
                "list" -> {
                    // The type defaults to "all", and a null album is passed through as is.
                    val type = call.argument<String>("type") ?: "all"
                    result.success(MediaGallery.list(this, type, call.argument<String>("album")))
                }
                "thumb" -> {
                    val id = call.argument<Number>("id")?.toLong() ?: 0L
                    val isVideo = call.argument<Boolean>("video") == true
                    // A missing id becomes 0 and a missing size 256 px.
                    val px = call.argument<Number>("px")?.toInt() ?: 256
                    result.success(MediaGallery.thumb(this, id, isVideo, px))
                }
                "save" -> {
                    val bytes = call.argument<ByteArray>("bytes")
                    val name = call.argument<String>("name") ?: "roth.jpg"
                    // Missing bytes reply null without touching storage.
                    result.success(if (bytes != null) MediaGallery.saveImage(this, bytes, name) else null)
                }
                "delete" -> {
                    // When no per-item video flags come, every id is treated as an image.
                    val ids = (call.argument<List<Number>>("ids") ?: emptyList()).map { it.toLong() }
                    val videos = call.argument<List<Boolean>>("videos") ?: List(ids.size) { false }
                    val r = MediaGallery.deleteRequest(this, ids, videos)
                    // An IntentSender result means the system must ask the user before deleting;
                    // any other result is taken as a count, or 0.
                    if (r is IntentSender) {
                        // system confirmation dialog; -1 means "pending on the user"
                        try {
                            // With no current activity the assertion throws inside the try, and
                            // the call replies 0 instead of -1.
                            currentActivity!!.startIntentSenderForResult(r, 4901, null, 0, 0, 0)
                            result.success(-1)
                        } catch (e: Exception) {
                            result.success(0)
                        }
                    } else {
                        result.success((r as? Int) ?: 0)
                    }
                }
                else -> result.notImplemented()
            }
        }

        val videoCh = MethodChannel(messenger, "roth/video")
        videoChannel = videoCh
        videoCh.setMethodCallHandler { call, result ->
            when (call.method) {
                "open" -> {
                    // The player is built lazily and gets the engine's renderer so frames can go
                    // to a Flutter texture.
                    var v = video
                    if (v == null) {
                        v = VideoNative(this, engine.getRenderer())
                        video = v
                    }
                    // Callbacks are reassigned on every open, so ready and done events from the
                    // newest source reach Dart through videoEvent.
                    v.onReady = { info -> videoEvent("ready", info) }
                    v.onDone = { videoEvent("done", emptyMap()) }
                    result.success(v.open(call.argument<String>("path"), call.argument<String>("uri")))
                }
                "play" -> result.success(video?.play() ?: false)
                "pause" -> result.success(video?.pause() ?: false)
                "seek" -> {
                    val v = video
                    // Without an open player, seek replies false; a missing position seeks to 0
                    // ms.
                    result.success(if (v != null) v.seek(call.argument<Number>("ms")?.toInt() ?: 0) else false)
                }
                "close" -> {
                    // close is called before the field is cleared, so the next "open" builds a new
                    // player.
                    video?.close()
                    video = null
                    result.success(true)
                }
                "state" -> result.success(mapOf(
                    "position" to (video?.position() ?: 0),
                    "playing" to (video?.playing() ?: false)
                ))
                "brightness" -> {
                    // A negative window brightness means "follow the system setting", so -1 is the
                    // default when no value is sent. Values 0..1 override it for the current
                    // activity only.
                    val value = call.argument<Number>("value")?.toFloat() ?: -1.0f
                    // Window attributes are changed on the main thread; the reply is true at once,
                    // whether or not an activity was present.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val window = currentActivity?.window
                            val params = window?.attributes
                            params?.screenBrightness = value
                            if (window != null) window.attributes = params
                        } catch (e: Exception) {
                        }
                    }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // Declared locally so it can reach the engine's fields; the volObserver guard makes
        // repeated buildEngine calls reuse the first observer.
        fun ensureVolObserver() {
            // Mirror every system volume change (hardware keys included)
            // to Dart. Registered once.
            if (volObserver != null) return
            try {
                val handler = android.os.Handler(android.os.Looper.getMainLooper())
                // The observer gets a main-looper handler, so onChange runs on the main thread and
                // may invoke the channel directly without posting.
                val obs = object : android.database.ContentObserver(handler) {
                    override fun onChange(selfChange: Boolean) {
                        try {
                            val audio = getSystemService(Context.AUDIO_SERVICE)
                                as android.media.AudioManager
                            val max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
                            val cur = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
                            // Uses the same truncating formula as volGet so pushed values match
                            // what a later "volGet" returns.
                            val pct = if (max > 0) (cur * 100.0 / max).toInt() else 0
                            // Changes to settings unrelated to volume also fire here, so only a
                            // changed percent is sent.
                            if (pct != lastVolPct) {
                                lastVolPct = pct
                                mediaChannel?.invokeMethod("volChanged", pct)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
                // notifyForDescendants is true so changes to the individual volume entries under
                // Settings.System are observed.
                contentResolver.registerContentObserver(
                    android.provider.Settings.System.CONTENT_URI, true, obs
                )
                volObserver = obs
            } catch (e: Exception) {
            }
        }

        // Wired jack or bluetooth connect / disconnect is pushed to Dart as
        // plugged / unplugged; calls from Dart are just acknowledged.
        headsetChannel = MethodChannel(messenger, "roth/headset")
        // The channel field is kept so the receiver can push plugged and unplugged events; calls
        // from Dart just reply true.
        headsetChannel!!.setMethodCallHandler { _, result ->
            result.success(true)
        }
        if (!headsetRx) {
            try {
                // Set before registering, so a registration that throws is not retried on later
                // buildEngine calls.
                headsetRx = true
                val f = IntentFilter()
                f.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                f.addAction(Intent.ACTION_HEADSET_PLUG)
                // Raw strings for Bluetooth link events; these fire for any Bluetooth device
                // connecting or disconnecting, not only headsets.
                f.addAction("android.bluetooth.device.action.ACL_CONNECTED")
                f.addAction("android.bluetooth.device.action.ACL_DISCONNECTED")
                val r = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent?) {
                        // The current headsetChannel is read at delivery time, so a rebuilt engine
                        // receives the events.
                        val ch = headsetChannel ?: return
                        if (i == null) return
                        val action = i.action ?: return
                        val what = when (action) {
                            // The plug broadcast carries state 1 for inserted and 0 for removed; a
                            // missing extra counts as removed.
                            Intent.ACTION_HEADSET_PLUG -> if (i.getIntExtra("state", 0) == 1) "plugged" else "unplugged"
                            "android.bluetooth.device.action.ACL_CONNECTED" -> "plugged"
                            android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY,
                            "android.bluetooth.device.action.ACL_DISCONNECTED" -> "unplugged"
                            else -> return
                        }
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            try { ch.invokeMethod(what, null) } catch (e: Exception) {}
                        }
                    }
                }
                // From API 33 the receiver's export flag is passed explicitly; earlier releases
                // use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(r, f, Context.RECEIVER_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(r, f)
                }
            } catch (e: Exception) {
            }
        }

        // A second channel object on the same "roth/media" name. No handler is set on it, so the
        // handler registered above stays active, and it is used only to push "volChanged".
        mediaChannel = MethodChannel(messenger, "roth/media")
        ensureVolObserver()
        val widgetChannel = MethodChannel(messenger, "roth/widget")
        // Kept in the companion so deliverWidget can reach Dart from widget code that holds no
        // reference to this engine.
        RothApplication.widgetChannel = widgetChannel
        widgetChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "refreshPlayer" -> { PlayerWidget.refresh(this); result.success(true) }
                "refreshMail" -> { MailWidget.refresh(this); result.success(true) }
                "refreshCalendar" -> { CalendarWidget.refresh(this); result.success(true) }
                "takePending" -> result.success(RothApplication.takePendingWidget())
                else -> result.notImplemented()
            }
        }

        // RuStore Billing SDK channel
        RuStoreBilling.register(this, messenger)

        // Each of these registers its own channels on the same messenger.
        SyncCrypto.register(this, messenger)
        MailCheckWorker.register(this, messenger)
        AiImages.register(this, messenger)
        FilePick.register(this, messenger)

        // Mail content is shown in a native WebView platform view.
        engine.getPlatformViewsController().getRegistry()
            .registerViewFactory("roth/mailview", MailWebViewFactory(messenger))

        MethodChannel(messenger, "roth/license").setMethodCallHandler { call, result ->
            when (call.method) {
                "deviceId" -> {
                    try {
                        // Replies the device's ANDROID_ID, or an empty string when it is null or
                        // can't be read.
                        result.success(
                            android.provider.Settings.Secure.getString(
                                contentResolver,
                                android.provider.Settings.Secure.ANDROID_ID
                            ) ?: ""
                        )
                    } catch (e: Exception) {
                        result.success("")
                    }
                }
                "markerDir" -> {
                    // First available app external media dir.
                    try {
                        // externalMediaDirs can hold null entries for unavailable volumes, so the
                        // first non-null one is chosen and created if needed.
                        val dir = externalMediaDirs.firstOrNull { it != null }
                        if (dir == null) {
                            result.success(null)
                        } else {
                            dir.mkdirs()
                            result.success(dir.absolutePath)
                        }
                    } catch (e: Exception) {
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(messenger, "roth/geo").setMethodCallHandler { call, result ->
            if (call.method != "last") { result.notImplemented(); return@setMethodCallHandler }
            try {
                val lm = getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                var best: android.location.Location? = null
                // Only enabled providers are checked, and the newest last-known location by time
                // wins. A network reading at time 1000 beats a GPS reading at 900.
                for (p in lm.getProviders(true)) {
                    // A provider that refuses with a SecurityException, or has no reading, is
                    // skipped instead of failing the whole call.
                    val l = try { lm.getLastKnownLocation(p) } catch (e: SecurityException) { null } ?: continue
                    if (best == null || l.time > best!!.time) best = l
                }
                if (best == null) result.success(null)
                else result.success(mapOf("lat" to best!!.latitude, "lon" to best!!.longitude))
            } catch (e: Exception) {
                // lost location permission or no fix: just no point
                result.success(null)
            }
        }

        floatChannel = MethodChannel(messenger, "roth/float")
        floatChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // Settings are applied before the service starts, so it begins with the
                    // current thresholds and alarm choices.
                    applyFloatSettings(call)
                    // These callbacks are static on the service and replaced on every start, so
                    // events go through floatEvent to the current float channel.
                    FloatWatchService.onLevel = { lvl, base ->
                        floatEvent("level", mapOf("level" to lvl, "base" to base))
                    }
                    FloatWatchService.onBite = { power ->
                        floatEvent("bite", mapOf("power" to power))
                    }
                    FloatWatchService.onCalibrated = { peak ->
                        floatEvent("peak", mapOf("power" to peak))
                    }
                    FloatWatchService.onFish = { count ->
                        floatEvent("fish", mapOf("count" to count))
                    }
                    val i = Intent(this, FloatWatchService::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i) else startService(i)
                    result.success(true)
                }
                "calibrate" -> {
                    // Only an explicit true turns calibration on.
                    FloatWatchService.setCalibrating(call.argument<Boolean>("on") == true)
                    result.success(true)
                }
                "sensor" -> {
                    // Compared against false, so a missing argument turns the sensor on.
                    FloatWatchService.setSensorOn(call.argument<Boolean>("on") != false)
                    result.success(true)
                }
                "test" -> {
                    FloatWatchService.test(this)
                    result.success(true)
                }
                "testOne" -> {
                    // short test of one alarm channel
                    FloatWatchService.testOne(call.argument<String>("what") ?: "")
                    result.success(true)
                }
                "stop" -> {
                    // drop any live calibration first
                    FloatWatchService.setCalibrating(false)
                    // Calibration is switched off before the service is stopped.
                    stopService(Intent(this, FloatWatchService::class.java))
                    result.success(true)
                }
                "running" -> result.success(FloatWatchService.running)
                "settings" -> {
                    applyFloatSettings(call)
                    result.success(true)
                }
                "ack" -> {
                    // Acknowledges the alarm in the service, then removes the bite notification by
                    // its id; a missing notification service is ignored.
                    FloatWatchService.acknowledge()
                    try {
                        val nm = getSystemService(Context.NOTIFICATION_SERVICE)
                            as android.app.NotificationManager
                        nm.cancel(FloatWatchService.BITE)
                    } catch (e: Exception) {
                    }
                    result.success(true)
                }
                "watchSend" -> {
                    // send a file/text to the paired watch(es)
                    WatchLink.send(
                        this,
                        call.argument<String>("path") ?: "",
                        call.argument<String>("text") ?: ""
                    ) { ok ->
                        android.os.Handler(android.os.Looper.getMainLooper())
                            .post { result.success(ok) }
                    }
                }
                "watchNodes" -> {
                    // Node ids arrive through a callback and are posted to the main looper before
                    // the reply is sent.
                    WatchLink.nodes(this) { ids ->
                        android.os.Handler(android.os.Looper.getMainLooper())
                            .post { result.success(ids) }
                    }
                }
                "background" -> {
                    // push the app to the background
                    try {
                        // With no current activity this does nothing, and the reply is still true.
                        currentActivity?.moveTaskToBack(true)
                    } catch (e: Exception) {
                    }
                    result.success(true)
                }
                "keepScreen" -> {
                    // keep the screen from dimming via the activity window flag
                    val on = call.argument<Boolean>("on") == true
                    // Window flags are changed on the main thread, and only the current activity's
                    // window is affected.
                    android.os.Handler(android.os.Looper.getMainLooper())
                        .post {
                            try {
                                val act = currentActivity
                                if (on) {
                                    act?.window?.addFlags(
                                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    )
                                } else {
                                    act?.window?.clearFlags(
                                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    )
                                }
                            } catch (e: Exception) {
                            }
                        }
                    result.success(true)
                }
                "fish" -> {
                    // keep the fish counter's running total: a set seeds
                    // the count from Dart, null just reads it back
                    val set = call.argument<Int>("set")
                    // With "set", a negative count is stored as 0 and also saved under
                    // "fish_count" in the "float" preferences. Both forms reply with the current
                    // count.
                    if (set != null) {
                        FloatWatchService.fishCount = if (set < 0) 0 else set
                        getSharedPreferences("float", Context.MODE_PRIVATE)
                            .edit().putInt("fish_count", FloatWatchService.fishCount).apply()
                    }
                    result.success(FloatWatchService.fishCount)
                }
                else -> result.notImplemented()
            }
        }

        val camCh = MethodChannel(messenger, "roth/floatcam")
        camChannel = camCh
        camCh.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    try {
                        // The camera watcher is created once and its callbacks are bound at
                        // creation; later starts reuse it with the same callbacks.
                        var cam = floatCam
                        if (cam == null) {
                            cam = FloatCamera(this, engine.getRenderer())
                            floatCam = cam
                            cam.onLevel = { lvl -> camEvent("level", mapOf("level" to lvl)) }
                            cam.onBite = { pw ->
                                camEvent("bite", mapOf("power" to pw))
                                // feed the visual bite into the normal sound/vibro/
                                // flash alarm path so it triggers like any bite
                                FloatWatchService.alarmExternal(this, pw)
                            }
                        }
                        // Replies whatever start reports. An exception while creating or starting
                        // replies a "cam" error with the message or a fixed fallback text.
                        result.success(cam.start())
                    } catch (e: Exception) {
                        result.error("cam", e.message ?: "не удалось открыть камеру", null)
                    }
                }
                "roi" -> {
                    // Missing region values fall back to x 0, y 0, w 0.3 and h 0.3; with no camera
                    // running this does nothing but still replies true.
                    floatCam?.setRoi(
                        call.argument<Number>("x")?.toDouble() ?: 0.0,
                        call.argument<Number>("y")?.toDouble() ?: 0.0,
                        call.argument<Number>("w")?.toDouble() ?: 0.3,
                        call.argument<Number>("h")?.toDouble() ?: 0.3
                    )
                    result.success(true)
                }
                "sensitivity" -> {
                    // A missing sensitivity becomes 0.5.
                    floatCam?.setSensitivity(call.argument<Number>("value")?.toDouble() ?: 0.5)
                    result.success(true)
                }
                "snapshot" -> {
                    // last JPEG frame
                    result.success(floatCam?.lastJpeg)
                }
                "arm" -> {
                    // gate detection to the armed window
                    floatCam?.setArmed(call.argument<Boolean>("on") == true)
                    result.success(true)
                }
                "stop" -> {
                    // stop is called before the field is cleared, so the next "start" builds a new
                    // camera watcher with fresh callbacks.
                    floatCam?.stop()
                    floatCam = null
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // Beat / equalizer: real system frequency bars (Visualizer over the
        // device audio output) plus an optional flash that beats on the bass.
        val beat = MethodChannel(messenger, "roth/beat")
        beatChannel = beat
        beat.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // Replies false when the Visualizer can't be created; true when it started or
                    // was already running.
                    result.success(beatStart(call.argument<Boolean>("flash") == true))
                }
                "flash" -> {
                    // Turning the flash off also switches the torch off at once, so a flash that
                    // is lit stays off.
                    flashEnabled = call.argument<Boolean>("on") == true
                    if (!flashEnabled) torch(false)
                    result.success(true)
                }
                "stop" -> { beatStop(); result.success(true) }
                else -> result.notImplemented()
            }
        }

        // Controllable short vibro pulse: amplitude 1..255.
        MethodChannel(messenger, "roth/vibro").setMethodCallHandler { call, result ->
            when (call.method) {
                "buzz" -> {
                    // Defaults to an 18 ms pulse at amplitude 140.
                    val ms = call.argument<Number>("ms")?.toLong() ?: 18L
                    val amp = call.argument<Number>("amp")?.toInt() ?: 140
                    result.success(buzz(ms, amp))
                }
                "has" -> {
                    val v = vibrator()
                    // True only when a vibrator service exists and the hardware reports a
                    // vibrator.
                    result.success(v != null && v.hasVibrator())
                }
                else -> result.notImplemented()
            }
        }

        // Open handoff: pending file/text/task values are taken by Dart once
        // it is up.
        val open = MethodChannel(messenger, "roth/open")
        // Stored in the companion, so deliverOpen, deliverText and deliverTask can push directly
        // once this is set.
        openChannel = open
        open.setMethodCallHandler { call, result ->
            when (call.method) {
                "takePending" -> { val p = pendingOpen; pendingOpen = null; result.success(p) }
                "takePendingText" -> { val t = pendingText; pendingText = null; result.success(t) }
                "takePendingTask" -> { val t = pendingTask; pendingTask = null; result.success(t) }
                "openUrl" -> {
                    // hand a link to the system browser/app
                    val u = call.argument<String>("url")
                    // Any failure, including a null or unparseable url or no app able to open it,
                    // replies false.
                    var ok = false
                    try {
                        val i = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(u))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(i); ok = true
                    } catch (e: Exception) {}
                    result.success(ok)
                }
                else -> result.notImplemented()
            }
        }

        // Cache the engine so the UI and plugins reuse it.
        FlutterEngineCache.getInstance().put(ENGINE_ID, engine)
        // audio_service looks up its own cache id; putting the same engine
        // under it makes that service attach here.
        FlutterEngineCache.getInstance().put("audio_service_engine", engine)
        return engine
    }

    // --- Beat / equalizer: system frequency analyzer + beat flash -----------

    private val BANDS = 20
    /**
     * Time in milliseconds of the last spectrum sent, used to throttle pushes.
     */
    private var lastFft = 0L

    /**
     * The flash flag is updated even when the analyzer is already running, so "start" can also
     * switch the flash. A second start keeps the existing Visualizer and returns true.
     */
    private fun beatStart(flash: Boolean): Boolean {
        flashEnabled = flash
        if (visualizer != null) return true
        return try {
            val v = Visualizer(0) // session 0 = the device audio output mix
            // Uses the smallest capture size the device allows, which keeps the FFT small and the
            // callbacks cheap.
            v.captureSize = Visualizer.getCaptureSizeRange()[0]
            v.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(vis: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                    if (waveform == null) return
                    // waveform RMS as an overall level for the pulse rings
                    var sum = 0.0
                    // Waveform bytes are unsigned 8-bit samples centred on 128. 0x80 maps to 0,
                    // 0xFF to 127 and 0x00 to -128.
                    for (b in waveform) { val s = (b.toInt() and 0xFF) - 128; sum += s * s.toDouble() }
                    // RMS divided by 128 gives about 0 for silence and up to 1 for a full-scale
                    // signal.
                    onLevel(Math.sqrt(sum / waveform.size) / 128.0)
                }
                override fun onFftDataCapture(vis: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                    if (fft == null || fft.size < 4) return
                    // Visualizer packs the FFT as real and imaginary byte pairs, so a 128-byte
                    // capture gives n = 64 bins. Bytes 0 and 1 hold the DC and Nyquist values, so
                    // the loop starts at bin 1.
                    val n = fft.size / 2 // complex bins + dc
                    val bands = DoubleArray(BANDS)
                    var start = 1
                    for (b in 0 until BANDS) {
                        // logarithmic band split: low frequencies get finer bars
                        val end = Math.max(start + 1, (n * Math.pow((b + 1.0) / BANDS, 2.0)).toInt())
                        var pk = 0.0; var cnt = 0
                        var i = start
                        while (i < end && i < n) {
                            // Bin i uses bytes 2i and 2i+1, and the loop stops at n, so reads stay
                            // inside the array.
                            val re = fft[i * 2].toInt(); val im = fft[i * 2 + 1].toInt()
                            pk += Math.sqrt((re * re + im * im).toDouble()); cnt++
                            i++
                        }
                        // The mean magnitude is scaled by 40, square-rooted and capped at 1. A
                        // mean of 10 gives sqrt(0.25) = 0.5, and a mean of 40 or more gives 1.0.
                        bands[b] = Math.min(1.0, Math.sqrt(pk / (if (cnt > 0) cnt else 1) / 40.0))
                        start = end
                    }
                    val now = System.currentTimeMillis()
                    // Bands are computed on every capture but sent at most once per 55 ms, which
                    // drops spare frames.
                    if (now - lastFft > 55) { // ~18 fps
                        lastFft = now
                        spectrumEvent(bands)
                    }
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, true)
            v.enabled = true
            visualizer = v
            true
        } catch (e: Exception) {
            // no RECORD_AUDIO or no session access
            visualizer = null
            false
        }
    }

    /**
     * Disables the flash first, then releases the Visualizer, so the 70 ms torch-off timers and
     * the final torch(false) leave the torch dark.
     */
    private fun beatStop() {
        flashEnabled = false
        try { visualizer?.enabled = false } catch (e: Exception) {}
        try { visualizer?.release() } catch (e: Exception) {}
        visualizer = null
        torch(false)
    }

    /**
     * Bands are copied to a List before posting, so the codec gets a standard type.
     */
    private fun spectrumEvent(bands: DoubleArray) {
        val ch = beatChannel ?: return
        val list = bands.toList()
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try { ch.invokeMethod("spectrum", mapOf("bands" to list)) } catch (e: Exception) {}
        }
    }

    private fun onLevel(level: Double) {
        // beat = level jumps well above the running average (bass hit)
        avgLevel = avgLevel * 0.9 + level * 0.1
        val now = System.currentTimeMillis()
        // A beat also needs an absolute level above 0.08, so near-silence never flashes, and more
        // than 140 ms since the last beat, so one bass hit can't trigger twice.
        val beat = level > avgLevel * 1.6 && level > 0.08 && now - lastBeat > 140
        if (beat) lastBeat = now
        if (flashEnabled && beat) {
            // Each beat lights the torch for 70 ms; torch() ignores the off call if the torch is
            // already off.
            torch(true)
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ torch(false) }, 70)
        }
        val ch = beatChannel ?: return
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // Every waveform capture pushes its level and beat flag, whether or not a beat was
            // found.
            try { ch.invokeMethod("level", mapOf("level" to level, "beat" to beat)) } catch (e: Exception) {}
        }
    }

    /**
     * Public entry point for torchStatic and other callers outside this class.
     */
    fun torchPublic(on: Boolean) { torch(on) }

    private fun torch(on: Boolean) {
        // Skips the camera service entirely when the requested state matches the last successful
        // one.
        if (on == torchOn) return
        try {
            val cm = getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
            // Picks the first camera that reports a flash. Without one it returns quietly and
            // torchOn stays unchanged.
            val id = cm.cameraIdList.firstOrNull { cm.getCameraCharacteristics(it)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true } ?: return
            cm.setTorchMode(id, on)
            // torchOn changes only after setTorchMode succeeds, so a failed call leaves the next
            // request free to try again.
            torchOn = on
        } catch (e: Exception) {}
    }

    /**
     * Only arguments present in the call are applied; absent keys leave the service's current
     * values unchanged, so "settings" can update one value at a time.
     */
    private fun applyFloatSettings(call: io.flutter.plugin.common.MethodCall) {
        call.argument<Number>("threshold")?.let { FloatWatchService.setThreshold(it.toDouble()) }
        call.argument<Number>("ratio")?.let { FloatWatchService.setRatio(it.toDouble()) }
        call.argument<Boolean>("sound")?.let { FloatWatchService.setSoundOn(it) }
        call.argument<Boolean>("vibro")?.let { FloatWatchService.setVibroOn(it) }
        call.argument<Boolean>("flash")?.let { FloatWatchService.setFlashOn(it) }
        call.argument<Boolean>("quiet")?.let { FloatWatchService.setQuietOn(it) }
        call.argument<String>("soundKind")?.let { FloatWatchService.setSoundKind(it) }
        call.argument<Number>("soundVolume")?.let { FloatWatchService.setSoundVolume(it.toInt()) }
        call.argument<Number>("repeatTimes")?.let { FloatWatchService.setRepeatTimes(it.toInt()) }
        call.argument<Number>("repeatSec")?.let { FloatWatchService.setRepeatSec(it.toInt()) }
    }

    /**
     * Drops the event while the float channel is unset; otherwise posts it to the main looper and
     * ignores Dart-side failures.
     */
    private fun floatEvent(name: String, args: Map<String, Any>) {
        val ch = floatChannel ?: return
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try { ch.invokeMethod(name, args) } catch (e: Exception) {}
        }
    }

    /**
     * Same posting pattern as floatEvent, but for the camera channel.
     */
    private fun camEvent(name: String, args: Map<String, Any>) {
        val ch = camChannel ?: return
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try { ch.invokeMethod(name, args) } catch (e: Exception) {}
        }
    }

    /**
     * Lets code outside this class push float events through the stored channel.
     */
    fun floatEventPublic(name: String, args: Map<String, Any>) { floatEvent(name, args) }

    /**
     * From API 31 the default vibrator comes from VibratorManager, earlier from the old vibrator
     * service. Any failure yields null.
     */
    private fun vibrator(): Vibrator? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION") (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
            }
        } catch (e: Exception) { null }
    }

    /**
     * Returns false without a vibrator or on any failure; true only after the vibrate call
     * returned.
     */
    private fun buzz(ms: Long, amp: Int): Boolean {
        val v = vibrator() ?: return false
        if (!v.hasVibrator()) return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitude is clamped into 1..255 as VibrationEffect requires. 0 becomes 1 and
                // 300 becomes 255.
                v.vibrate(VibrationEffect.createOneShot(ms, amp.coerceIn(1, 255)))
            } else {
                // Before API 26 only the duration is used and the amplitude is ignored.
                @Suppress("DEPRECATION") v.vibrate(ms)
            }
            true
        } catch (e: Exception) { false }
    }

    private fun extractArtwork(path: String, outDir: String): String? {
        // The cache name comes from the path's hash code in hex; a path hashing to 255 gives
        // "ff_art.jpg" in outDir.
        val name = java.lang.Integer.toHexString(path.hashCode()) + "_art.jpg"
        val out = java.io.File(java.io.File(outDir), name)
        // A non-empty file already in place is reused, so each track's artwork is extracted only
        // once.
        if (out.exists() && out.length() > 0) return out.absolutePath
        // 1) embedded picture via MediaMetadataRetriever
        try {
            val mmr = android.media.MediaMetadataRetriever()
            try {
                // First choice is a picture embedded in the audio file; the retriever is released
                // whether or not one is found.
                mmr.setDataSource(path)
                val bytes = mmr.getEmbeddedPicture()
                if (bytes != null && bytes.isNotEmpty()) {
                    out.parentFile?.mkdirs()
                    out.writeBytes(bytes)
                    return out.absolutePath
                }
            } finally {
                try { mmr.release() } catch (e: Exception) {}
            }
        } catch (e: Exception) {}
        // 2) fallback: MediaStore album art by album id
        try {
            var albumId = -1L
            // Second choice looks up the track's album id by its exact path; no matching row
            // leaves albumId at -1 and skips this step.
            contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.ALBUM_ID),
                "${MediaStore.Audio.Media.DATA} = ?", arrayOf(path), null
            )?.use { c -> if (c.moveToFirst()) albumId = c.getLong(0) }
            if (albumId >= 0) {
                val artUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), albumId
                )
                // The album-art URI is built from that album id; openInputStream can throw when no
                // art exists, which falls through to the cleanup below.
                val ins = contentResolver.openInputStream(artUri)
                if (ins != null) {
                    ins.use { s ->
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { os -> s.copyTo(os) }
                    }
                }
                // Only a non-empty written file counts as found; an empty copy falls through to
                // the cleanup below.
                if (out.exists() && out.length() > 0) return out.absolutePath
            }
        } catch (e: Exception) {}
        // nothing found: drop the empty placeholder file, return null
        try { if (out.exists() && out.length() == 0L) out.delete() } catch (e: Exception) {}
        return null
    }

    companion object {
        /**
         * Cache key under which buildEngine stores the engine for other code to look up.
         */
        const val ENGINE_ID = "roth_engine"
        /**
         * Volatile so the value set on the main thread is seen by every handler that reads it.
         * Calls needing a window or activity do nothing, or reply 0, while it is null.
         */
        @Volatile var currentActivity: Activity? = null

        /**
         * Null until buildEngine runs. Until then the deliver functions only store their payload.
         */
        private var openChannel: MethodChannel? = null
        // Latest open payload, held until the Dart side takes it.
        private var pendingOpen: String? = null

        fun deliverOpen(path: String, kind: String = "audio") {
            // The payload joins kind and path with a bar, for example "audio|/sdcard/a.mp3"; Dart
            // splits it at the first bar.
            val payload = "$kind|$path"
            val ch = openChannel
            // Without a channel only the latest payload is kept, so an earlier undelivered open is
            // overwritten.
            if (ch == null) { pendingOpen = payload; return }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // If the push throws, the payload is stored so "takePending" can still return it.
                try { ch.invokeMethod("opened", payload) } catch (e: Exception) {
                    pendingOpen = payload
                }
            }
        }


        private var pendingText: String? = null
        /**
         * Same handoff as deliverOpen, but the text is sent unchanged as "openedText" and stored
         * in its own slot.
         */
        fun deliverText(text: String) {
            val ch = openChannel
            if (ch == null) { pendingText = text; return }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try { ch.invokeMethod("openedText", text) } catch (e: Exception) {
                    pendingText = text
                }
            }
        }
        // Action links from home screen widgets
        @Volatile var widgetChannel: MethodChannel? = null
        @Volatile private var pendingWidget: String? = null
        /**
         * Stores the action only while the widget channel is unset. Once a channel exists, a push
         * that fails is simply lost.
         */
        fun deliverWidget(action: String) {
            val ch = widgetChannel
            if (ch == null) { pendingWidget = action; return }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try { ch.invokeMethod("widget", mapOf("action" to action)) } catch (e: Exception) {}
            }
        }
        /**
         * Returns the stored widget action and clears it, so it is handed over at most once.
         */
        fun takePendingWidget(): String? { val v = pendingWidget; pendingWidget = null; return v }

        // Task deep link URI, held until the Dart side is up and takes it
        // with the same mechanism as the open file handoff.
        private var pendingTask: String? = null
        /**
         * Same handoff as deliverOpen for a task URI, sent as "openedTask" and kept in its own
         * slot on failure.
         */
        fun deliverTask(uri: String) {
            val ch = openChannel
            if (ch == null) { pendingTask = uri; return }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try { ch.invokeMethod("openedTask", uri) } catch (e: Exception) {
                    pendingTask = uri
                }
            }
        }

        // Static hook to toggle the torch through the application instance.
        fun torchStatic(ctx: Context, on: Boolean) {
            // Works only when the context's application is this class; otherwise, and on any
            // failure, it does nothing.
            try { (ctx.applicationContext as? RothApplication)?.torchPublic(on) } catch (e: Exception) {}
        }
    }
}
