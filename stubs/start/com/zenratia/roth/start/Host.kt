// Part of the start (not a test): reads the lines of the README's start and prints what comes
// back, as Dart and the phone would see it.
package com.zenratia.roth.start

import android.app.NotificationManager
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Process
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.zenratia.roth.RothApplication
import com.zenratia.roth.RothNotificationListener

import com.google.android.gms.wearable.Watches

import io.flutter.embedding.engine.FlutterEngineCache

import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToneGenerator

import java.io.BufferedReader
import java.io.File
import java.time.Duration

/**
 * Drives a simulated phone from a text script and prints what Dart and the user would see. A line
 * starting with "!" goes to one of the commands, which act as the system or the user; any other
 * line is "channel method {json}", called through the messenger as Dart would, with a Reply queued
 * in pending. After every line settle idles the phone and prints only what changed, comparing
 * against snapshots kept in fields: replies, activities, services, overlay windows, widgets,
 * tones, vibration, torch and notifications. Only run pumps the phone and empties pending, so
 * calls must go through it.
 */
class Host(val phone: Phone) {
    /**
     * Replies of Dart-style calls not yet printed; settle removes each once done, and run waits at
     * its end while any remain.
     */
    private val pending = ArrayList<Reply>()
    /**
     * Service controllers by class name: built and created on the first start, so later starts
     * reuse them and onCreate runs once; a stop destroys and drops the controller, so the next
     * start builds a fresh one.
     */
    private val services = HashMap<String, ServiceController<*>>()
    /**
     * Notification id to the "title | text" last printed, so settle prints only new, changed or
     * removed notifications.
     */
    private val notes = HashMap<Int, String>()
    private val audio = phone.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The newest WebView made by !view, the target of !link; null until a view line yields a
     * WebView.
     */
    private var lastView: WebView? = null
    /**
     * The next platform view id: the first !view gets 0, the next 1.
     */
    private var views = 0
    /**
     * The notification listener service, built and connected on the first !notify and reused
     * after.
     */
    private var listener: RothNotificationListener? = null
    /**
     * Counts notifications; the count is both a notification's id and the milliseconds added to
     * its post time, so each is newer than the last.
     */
    private var notifies = 0
    /**
     * Milliseconds added to each location fix's time, so a later fix is always newer even within
     * the same millisecond.
     */
    private var fixes = 0
    /**
     * The overlay windows text last printed; starting empty means nothing is printed while no
     * window has ever been shown.
     */
    private var windows = ""
    /**
     * Widget name to its app widget id, in the order placed, which is the order settle prints them
     * in.
     */
    private val widgets = LinkedHashMap<String, Int>()
    private var shownWidgets = ""
    /**
     * How many played tones are already printed; settle prints only those beyond it.
     */
    private var tones = 0
    /**
     * The last vibration and torch states, so settle prints only when they change.
     */
    private var buzzing = false
    private var torch = false
    /**
     * The last known music volume; a change in settle triggers a settings notification.
     */
    private var volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    /** The host lines: name without "!" to the handler of its words. */
    private val commands = HashMap<String, (String) -> Unit>()

    init {
        // What phone.onSent reports is printed as "-> channel method args", with the arguments
        // rendered by show.
        phone.onSent = { ch, m, a -> println("-> $ch $m ${show(a)}") }
        commands["intent"] = { r -> phone.newIntent(intentOf(words(r))) }
        // The first word is the action; each key=value after it becomes an extra, an Int when the
        // value parses as one ("count=3") and a String otherwise ("name=a"). Other words are
        // ignored.
        commands["broadcast"] = { r ->
            val w = words(r)
            val i = Intent(w[0])
            for ((k, v) in extras(w.drop(1))) v.toIntOrNull()?.let { i.putExtra(k, it) } ?: i.putExtra(k, v)
            phone.app.sendBroadcast(i)
        }
        // The media scanner: a row in MediaStore (audio, images, video or albumart).
        commands["media"] = { r ->
            val w = r.split(Regex("\\s+"), 2)
            val uri = Uri.parse(if (w[0] == "albumart") "content://media/external/audio/albumart" else "content://media/external/${w[0]}/media")
            val v = ContentValues().apply { if (w[0] != "albumart") putNull("owner_package_name") }
            for ((k, x) in fromJson(JSONObject(w[1])) as Map<*, *>) v.put(k as String, x?.toString())
            println("media: ${phone.app.contentResolver.insert(uri, v)}")
        }
        // A location fix of a provider, now (each newer than the last).
        commands["location"] = { r ->
            val w = words(r)
            val lm = phone.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(lm).setProviderEnabled(w[0], true)
            shadowOf(lm).setLastKnownLocation(w[0], Location(w[0]).apply {
                // Words 1 and 2 are latitude and longitude; the first fix gets now+1 ms, the
                // second now+2 ms.
                latitude = w[1].toDouble(); longitude = w[2].toDouble(); time = System.currentTimeMillis() + ++fixes
            })
        }
        // An activity result, as the system picker gives it: one URI as data, more as clip data.
        commands["result"] = { r ->
            val w = words(r)
            val uris = w.drop(2).map { Uri.parse(it) }
            val data = Intent().apply {
                // One URI goes to data; several go to clip data with the first as its first item
                // and the rest appended; none leaves the intent empty. Words 0 and 1 are the
                // request and result codes.
                if (uris.size == 1) data = uris[0]
                else if (uris.size > 1) clipData = ClipData.newRawUri("", uris[0]).also { c ->
                    uris.drop(1).forEach { c.addItem(ClipData.Item(it)) }
                }
            }
            shadowOf(phone.activity.get()).callOnActivityResult(w[0].toInt(), w[1].toInt(), data)
        }
        // Word 0 names the view type and the rest, if any, is the JSON creation argument (default
        // {}). A missing cached engine or unregistered type throws, and run prints that as a "!!"
        // line.
        commands["view"] = { r ->
            val w = r.split(Regex("\\s+"), 2)
            val factory = FlutterEngineCache.getInstance().get(RothApplication.ENGINE_ID)!!
                .getPlatformViewsController().getRegistry().factories[w[0]]!!
            val id = views++
            val v = factory.create(phone.activity.get(), id, fromJson(JSONObject(w.getOrElse(1) { "{}" })))
            (v.getView() as? WebView)?.let { web ->
                lastView = web
                // Prints the HTML the view passed to loadDataWithBaseURL, or null if it never did.
                println("view $id: ${shadowOf(web).lastLoadDataWithBaseURL?.data}")
            }
        }
        // Throws, and is printed by run, when no WebView has been made yet.
        commands["link"] = { r -> tapLink(lastView!!, r.trim()) }
        // Words are the package, the title and an optional text. On first use the listener service
        // is built, enabled in the secure settings as the user would, and connected.
        commands["notify"] = { r ->
            val w = words(r)
            val l = listener ?: Robolectric.buildService(RothNotificationListener::class.java).create().get().also {
                // The user grants access; the system connects the listener.
                Settings.Secure.putString(phone.app.contentResolver, "enabled_notification_listeners",
                    ComponentName(phone.app, RothNotificationListener::class.java).flattenToString())
                it.onListenerConnected()
                // Kept so later lines reuse this service and it is connected only once.
                listener = it
            }
            val n = Notification.Builder(phone.app, "x").setContentTitle(w[1]).setContentText(w.getOrElse(2) { "" }).build()
            shadowOf(l).addActiveNotification(StatusBarNotification(w[0], w[0], ++notifies, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis() + notifies))
        }
        // A finger on the app's newest window: down, move by dx dy, up (0 0 is a tap).
        commands["drag"] = { r ->
            val w = words(r).map { it.toFloat() }
            val v = phone.overlays().last()
            for ((a, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 100f, 100f),
                    Triple(MotionEvent.ACTION_MOVE, 100 + w[0], 100 + w[1]), Triple(MotionEvent.ACTION_UP, 100 + w[0], 100 + w[1])))
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        }
        // Any word other than these two does nothing.
        commands["grant"] = { r ->
            when (r.trim()) {
                "overlay" -> ShadowSettings.setCanDrawOverlays(true)
                "writesettings" -> phone.grantWriteSettings()
            }
        }
        // The watch prints what it receives: the text for /roth/text, else the byte count. A
        // second line with the same id replaces the earlier watch.
        commands["watch"] = { r ->
            val id = r.trim()
            Watches.connected[id] = { path, bytes ->
                println("watch $id got $path: " + if (path == "/roth/text") String(bytes) else "${bytes.size} bytes")
            }
        }
        // Writes a key and a JSON literal under "flutter." in FlutterSharedPreferences. Booleans
        // stay booleans, numbers become longs (so 2.7 is stored as 2), anything else is stored as
        // its string. Wrapping the literal in [] lets bare values such as true or 5 parse.
        commands["prefs"] = { r ->
            val w = r.trim().split(Regex("\\s+"), 2)
            val e = phone.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            when (val v = JSONArray("[${w[1]}]").get(0)) {
                is Boolean -> e.putBoolean("flutter.${w[0]}", v)
                is Number -> e.putLong("flutter.${w[0]}", v.toLong())
                else -> e.putString("flutter.${w[0]}", v.toString())
            }
            e.apply()
        }
        // A name such as clock resolves to the class com.zenratia.roth.ClockWidget and the layout
        // widget_clock; placing the same name again replaces the id kept for it.
        commands["widget"] = { r ->
            val name = r.trim()
            val cls = Class.forName("com.zenratia.roth.${name.replaceFirstChar { it.uppercase() }}Widget")
            val layout = phone.app.resources.getIdentifier("widget_$name", "layout", phone.app.packageName)
            @Suppress("UNCHECKED_CAST")
            widgets[name] = shadowOf(AppWidgetManager.getInstance(phone.app)).createWidget(cls as Class<AppWidgetProvider>, layout)
        }
        // Words are the widget name and a view id name; a missing widget, view or id throws and
        // run prints it.
        commands["click"] = { r ->
            val w = words(r)
            val id = phone.app.resources.getIdentifier(w[1], "id", phone.app.packageName)
            shadowOf(AppWidgetManager.getInstance(phone.app)).getViewFor(widgets[w[0]]!!)!!.findViewById<View>(id)!!.performClick()
        }
        commands["sensor"] = { r -> val w = words(r); phone.sensor(w[0].toFloat(), w[1].toFloat(), w[2].toFloat()) }
        // The words are seconds, fractions allowed: "1.5" advances the main looper's clock by 1500
        // ms, running what falls due.
        commands["time"] = { r ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((r.trim().toDouble() * 1000).toLong()))
        }
        commands["capture"] = { r -> PhoneVisualizer.capture(r.trim().toDouble()) }
        // Does nothing while PhoneCamera.running is null.
        commands["frame"] = { r -> PhoneCamera.running?.frame(words(r).map { it.toDouble() }) }
        // Stores the bytes of the file in word 1 under the key in word 0.
        commands["picture"] = { r -> val w = words(r); PhoneMetadataRetriever.pictures[w[0]] = File(w[1]).readBytes() }
    }

    /**
     * Blank lines and lines starting with # are skipped. A line that throws is printed as "!!
     * line: exception" and the script goes on; settle runs after every line, failed or not.
     */
    fun run(input: BufferedReader) {
        for (raw in input.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            try { line(line) } catch (e: Throwable) { println("!! $line: $e") }
            settle()
        }
        // Replies that worker threads post after the last line.
        val end = System.currentTimeMillis() + 60_000
        // Polls every 10 ms for up to 60 s; replies still pending after that are never printed.
        while (pending.isNotEmpty() && System.currentTimeMillis() < end) { Thread.sleep(10); settle() }
    }

    /**
     * For "!" lines the name runs up to the first space and the rest (or "" when there is none)
     * goes to the command.
     */
    private fun line(line: String) {
        if (line.startsWith("!")) {
            val name = line.substring(1).substringBefore(' ')
            val cmd = commands[name] ?: return println("!! unknown host line: $name")
            cmd(line.substring(1).substringAfter(' ', ""))
            return
        }
        // The limit of 3 keeps spaces inside the JSON: "ch play {"a": 1}" gives channel ch, method
        // play and the map {a=1}. A line of one word throws on parts[1].
        val parts = line.split(Regex("\\s+"), 3)
        val args = if (parts.size > 2) fromJson(JSONObject(parts[2])) else emptyMap<String, Any?>()
        val r = Reply()
        // Queued before the call, so a reply given at once during the call is still printed by the
        // next settle.
        pending.add(r)
        phone.messenger.callFromDart(parts[0], parts[1], args, r)
    }

    /** Runs posted work, then prints replies, started activities, services and notifications. */
    private fun settle() {
        // Runs posted work first, so the activities and services it starts are already recorded.
        phone.idle()
        val sa = shadowOf(phone.app)
        while (true) {
            val i = sa.nextStartedActivity ?: break
            // Shows the action, or the short class name when there is none, then the data and the
            // roth_widget_action extra, trimmed when these are absent.
            println("activity: ${i.action ?: i.component?.shortClassName} ${i.dataString ?: ""} ${i.getStringExtra("roth_widget_action") ?: ""}".trimEnd())
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            // A started intent with no component ends the draining for this settle.
            val name = i.component?.className ?: break
            val c = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, i).create()
            }
            println("service started: ${name.substringAfterLast('.')}")
            // Each start delivers the intent with flags 0 and start id 1.
            c.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            val name = i.component?.className ?: break
            services.remove(name)?.destroy()
            println("service stopped: ${name.substringAfterLast('.')}")
        }
        // Lets work posted by the services and activities above run before replies are checked.
        phone.idle()
        val it = pending.iterator()
        while (it.hasNext()) {
            val r = it.next()
            // Replies not yet answered stay queued for a later settle.
            if (!r.done) continue
            it.remove()
            println("<- " + when {
                r.notImplemented -> "not implemented"
                r.error != null -> "error ${r.error}"
                else -> show(r.value)
            })
        }
        // The windows that the app added over other apps: place, alpha and the texts shown.
        val shown = phone.overlays().joinToString("\n") { v ->
            val lp = v.layoutParams as WindowManager.LayoutParams
            "window x=${lp.x} y=${lp.y} alpha=${lp.alpha}: " + texts(v).joinToString(" | ")
        }
        // An empty list after windows were shown prints "windows: none".
        if (shown != windows) println(shown.ifEmpty { "windows: none" })
        windows = shown
        // What each placed widget shows.
        val awm = shadowOf(AppWidgetManager.getInstance(phone.app))
        // Prints the visible texts and images of each placed widget, in placing order, only when
        // the whole text changed.
        val ws = widgets.entries.joinToString("\n") { (n, id) -> "widget $n: " + texts(awm.getViewFor(id)).joinToString(" | ") }
        if (ws != shownWidgets) println(ws)
        shownWidgets = ws
        // What the phone plays, vibrates and lights.
        val played = ShadowToneGenerator.getPlayedTones()
        // Only tones played since the last settle are printed.
        for (t in played.drop(tones)) println("tone ${t.type()} for ${t.duration().toMillis()} ms")
        tones = played.size
        val vib = shadowOf(phone.app.getSystemService(Vibrator::class.java)).isVibrating
        // Printed only when vibration starts, not while it goes on.
        if (vib && !buzzing) println("vibration")
        buzzing = vib
        // The torch of camera "0"; if the shadow throws, for example for an unknown camera, it
        // counts as off.
        val lit = runCatching { shadowOf(phone.app.getSystemService(CameraManager::class.java)).getTorchMode("0") }.getOrNull() == true
        if (lit != torch) println("torch " + if (lit) "on" else "off")
        torch = lit
        // As a phone does, a volume change writes the system settings.
        val v = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (v != volume) {
            // Observers of the volume_music_speaker setting are told, and the phone idles so they
            // run within this settle.
            phone.app.contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
            phone.idle()
        }
        volume = v
        val nm = phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val now = nm.activeNotifications.associate { n ->
            val e = n.notification.extras
            // Each active notification maps to "title | text" by id.
            n.id to "${e.getCharSequence("android.title")} | ${e.getCharSequence("android.text")}"
        }
        for ((id, text) in now) if (notes[id] != text) println("notification $id: $text")
        // Ids printed before but no longer active.
        for (id in notes.keys - now.keys) println("notification $id: gone")
        notes.clear(); notes.putAll(now)
    }

    /**
     * The first word is the action; the first non-extra word after it is the data URI and the
     * second the MIME type. Both go through setDataAndType, since in Android setting data alone
     * clears the type and setting the type alone clears the data. Extras are always Strings here,
     * unlike !broadcast.
     */
    private fun intentOf(w: List<String>): Intent {
        val i = Intent(w[0])
        val pos = w.drop(1).filterNot { isExtra(it) }
        val uri = pos.getOrNull(0)?.let { Uri.parse(it) }
        val type = pos.getOrNull(1)
        if (uri != null && type != null) i.setDataAndType(uri, type) else if (uri != null) i.data = uri
        for ((k, v) in extras(w.drop(1))) i.putExtra(k, v)
        return i
    }

    private fun isExtra(word: String) = Regex("^[A-Za-z_][A-Za-z0-9_.]*=.*").matches(word)

    /**
     * Splits at the first =, so "q=a=b" gives ("q", "a=b").
     */
    private fun extras(w: List<String>) = w.filter { isExtra(it) }.map { it.substringBefore('=') to it.substringAfter('=') }

    companion object {
        /** The texts and images that a view shows. */
        fun texts(v: View): List<String> = when {
            // A view not VISIBLE adds nothing, and neither do its children.
            v.visibility != View.VISIBLE -> emptyList()
            // An empty text adds nothing.
            v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
            v is ImageView -> listOf(v.drawable.let { d ->
                val res = runCatching { v.resources.getResourceEntryName(shadowOf(d).createdFromResId) }.getOrNull()
                val b = (d as? BitmapDrawable)?.bitmap
                when {
                    res != null -> "[icon $res]"
                    // A hash over all pixels in 8 hex digits, so the same picture always prints
                    // the same.
                    b != null -> "[image ${b.width}x${b.height} #%08x]".format(IntArray(b.width * b.height)
                        .also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.contentHashCode())
                    else -> "[no image]"
                }
            })
            // Children in index order, each walked the same way.
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        /** A tap on a link in a web view. */
        fun tapLink(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            // The request looks like a user's tap in the main page: with a gesture, not a
            // redirect, GET, no headers.
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        /** Splits on spaces; double quotes keep spaces inside a word and are dropped. */
        fun words(s: String): List<String> =
            Regex("(?:[^\\s\"]+|\"[^\"]*\")+").findAll(s).map { it.value.replace("\"", "") }.toList()

        fun fromJson(v: Any?): Any? = when (v) {
            JSONObject.NULL -> null
            is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
            // "@<path>" stands for that file's bytes.
            is String -> if (v.startsWith("@")) File(v.substring(1)).readBytes() else v
            else -> v
        }

        /**
         * Strings are JSON-quoted with "\/" turned back to "/", map keys are shown as strings, and
         * byte arrays show their size and first 8 bytes: {1, 2, -1} gives "bytes(3) 0102ff".
         */
        fun show(v: Any?): String = when (v) {
            null -> "null"
            is String -> JSONObject.quote(v).replace("\\/", "/")
            is ByteArray -> "bytes(${v.size}) " + v.take(8).joinToString("") { "%02x".format(it) }
            is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${show(it.key.toString())}: ${show(it.value)}" }
            is Collection<*> -> v.joinToString(", ", "[", "]") { show(it) }
            else -> v.toString()
        }
    }
}
