// Part of the start (not a test): the phone under Robolectric, with the app from its manifest
// and MainActivity launched; the caller talks to the channels as Dart would.
package com.zenratia.roth.start

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.SensorManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.WindowManager

import com.zenratia.roth.MainActivity
import com.zenratia.roth.RothApplication

import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWindowManagerImpl

import kotlin.random.Random

/** One reply of a channel call, filled when the handler answers. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = "$errorCode: $errorMessage"; done = true
    }
    override fun notImplemented() { notImplemented = true; done = true }
}

class Phone {
    val app = RuntimeEnvironment.getApplication() as RothApplication
    val activity: ActivityController<MainActivity>
    val messenger: BinaryMessenger
    /** What native code sent to Dart: channel, method, arguments. */
    val sent = ArrayList<Triple<String, String, Any?>>()
    var onSent: ((String, String, Any?) -> Unit)? = null

    init {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        PhoneMediaExtractor.addRawDecoder()
        PhoneMediaExtractor.addPlayer()
        // Changing system settings waits for the user's leave.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        // The phone has a back camera with a flash, and an accelerometer.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0",
            ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            })
        // A device id as the system makes one (new for each start) and one external volume.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        ShadowEnvironment.addExternalDir("sdcard")
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        launch.setClass(app, MainActivity::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        messenger = FlutterEngineCache.getInstance().get(RothApplication.ENGINE_ID)!!
            .getDartExecutor().binaryMessenger
        messenger.toDart = { ch, m, a -> sent.add(Triple(ch, m, a)); onSent?.invoke(ch, m, a) }
        idle()
    }

    /** The user lets the app change system settings (Settings.System.canWrite). */
    fun grantWriteSettings() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls a channel as Dart would, without waiting. */
    fun send(channel: String, method: String, args: Any? = emptyMap<String, Any?>()): Reply {
        val r = Reply()
        messenger.callFromDart(channel, method, args, r)
        idle()
        return r
    }

    /** Calls a channel and waits (up to 30 s) for a reply that a worker thread may post. */
    fun call(channel: String, method: String, args: Any? = emptyMap<String, Any?>()): Reply {
        val r = send(channel, method, args)
        val end = System.nanoTime() + 30_000_000_000
        while (!r.done && System.nanoTime() < end) { Thread.sleep(5); idle() }
        return r
    }

    /** The app's windows over other apps. */
    fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** Hands MainActivity a new Intent, as another app or the launcher would. */
    fun newIntent(intent: Intent) { activity.newIntent(intent); idle() }

    /** One accelerometer reading to every registered listener. */
    fun sensor(x: Float, y: Float, z: Float) {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(x, y, z))
                .setTimestamp(System.nanoTime()).build()
        )
        idle()
    }
}
