package com.zenratia.roth

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.core.app.NotificationCompat

/**
 * Сигнализатор поклёвки: телефон на удилище, акселерометр ловит рывок поплавка.
 * Поклёвка — звук, вибрация, вспышка и уведомление, пока её не подтвердят.
 */
class FloatWatchService : Service(), SensorEventListener {

    override fun onCreate() {
        super.onCreate()
        appCtx = applicationContext
        service = this
        handler = Handler(Looper.getMainLooper())
        base = -1.0
        biting = false
        running = true
        fishCount = getSharedPreferences("float", Context.MODE_PRIVATE).getInt("fish_count", fishCount)
        val n = notice(this, CHANNEL, "Рот следит за поплавком", "Поклёвку покажу и прозвоню", NotificationManager.IMPORTANCE_LOW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NID, n)
        }
        listen(sensorOn)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        listen(false)
        handler.removeCallbacksAndMessages(null)
        running = false
        service = null
        (applicationContext as? RothApplication)?.floatEventPublic("stopped", emptyMap())
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun listen(on: Boolean) {
        val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.unregisterListener(this)
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        if (on) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values
        // How far the acceleration departs from gravity, as the tap detector computes it.
        val level = Math.abs(Math.sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble()) - SensorManager.GRAVITY_EARTH)
        base = if (base < 0) level else base * 0.98 + level * 0.02
        val now = SystemClock.uptimeMillis()
        if (now - lastReport >= 200) {
            lastReport = now
            onLevel?.invoke(level, base)
        }
        if (calibrating) { peak = maxOf(peak, level); return }
        // One bite per rise: the next needs the level back under the threshold.
        if (biting) { if (level < threshold) biting = false; return }
        if (level > threshold && level > base * ratio) {
            biting = true
            onBite?.invoke(level)
            alarm(this, level, repeatTimes)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        private const val NID = 4801
        const val BITE = 4802
        private const val CHANNEL = "roth_float"
        private var handler = Handler(Looper.getMainLooper())
        private var appCtx: Context? = null
        private var service: FloatWatchService? = null
        private var base = -1.0
        private var lastReport = 0L
        private var calibrating = false
        private var peak = 0.0
        private var biting = false
        private var sensorOn = true
        private var threshold = 2.0
        private var ratio = 3.0
        private var soundOn = true
        private var vibroOn = true
        private var flashOn = false
        private var quietOn = false
        private var soundKind = "beep"
        private var soundVolume = 100
        private var repeatTimes = 3
        private var repeatSec = 10

        var onLevel: ((Double, Double) -> Unit)? = null
        var onBite: ((Double) -> Unit)? = null
        var onCalibrated: ((Double) -> Unit)? = null
        var onFish: ((Int) -> Unit)? = null
        var running = false
        var fishCount = 0

        fun setThreshold(v: Double) { threshold = v }
        fun setRatio(v: Double) { ratio = v }
        fun setSoundOn(on: Boolean) { soundOn = on }
        fun setVibroOn(on: Boolean) { vibroOn = on }
        fun setFlashOn(on: Boolean) { flashOn = on }
        fun setQuietOn(on: Boolean) { quietOn = on }
        fun setSoundKind(kind: String) { soundKind = kind }
        fun setSoundVolume(v: Int) { soundVolume = v.coerceIn(0, 100) }
        fun setRepeatTimes(n: Int) { repeatTimes = maxOf(1, n) }
        fun setRepeatSec(s: Int) { repeatSec = maxOf(1, s) }

        fun setSensorOn(on: Boolean) {
            sensorOn = on
            service?.listen(on)
        }

        fun setCalibrating(on: Boolean) {
            if (on) { peak = 0.0; calibrating = true } else if (calibrating) {
                calibrating = false
                onCalibrated?.invoke(peak)
            }
        }

        /** A bite that the camera saw: the same alarm. */
        fun alarmExternal(ctx: Context, power: Double) = alarm(ctx, power, repeatTimes)

        /** The whole alarm, once. */
        fun test(ctx: Context) = alarm(ctx, 0.0, 1)

        fun testOne(what: String) {
            val ctx = appCtx ?: RothApplication.currentActivity?.applicationContext ?: return
            when (what) {
                "sound" -> tone()
                "vibro" -> vibrate(ctx)
                "flash" -> flash(ctx)
            }
        }

        /** Stops the alarm and counts a fish. */
        fun acknowledge() {
            handler.removeCallbacksAndMessages(null)
            val ctx = appCtx ?: return
            fishCount++
            ctx.getSharedPreferences("float", Context.MODE_PRIVATE).edit().putInt("fish_count", fishCount).apply()
            onFish?.invoke(fishCount)
        }

        private fun alarm(ctx: Context, power: Double, times: Int) {
            val c = ctx.applicationContext
            appCtx = c
            handler.removeCallbacksAndMessages(null)
            for (i in 0 until times) handler.postDelayed({ ring(c, power) }, i * repeatSec * 1000L)
        }

        private fun ring(ctx: Context, power: Double) {
            if (soundOn && !quietOn) tone()
            if (vibroOn) vibrate(ctx)
            if (flashOn) flash(ctx)
            val n = notice(ctx, "roth_float_bite", "Поклёвка!", "Сила %.1f".format(power), NotificationManager.IMPORTANCE_HIGH)
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(BITE, n)
        }

        private fun tone() {
            val kind = when (soundKind) {
                "alarm" -> ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK
                "siren" -> ToneGenerator.TONE_CDMA_HIGH_L
                else -> ToneGenerator.TONE_PROP_BEEP2
            }
            try { ToneGenerator(AudioManager.STREAM_ALARM, soundVolume).startTone(kind, 800) } catch (e: Exception) {}
        }

        private fun vibrate(ctx: Context) {
            @Suppress("DEPRECATION") val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400), -1))
            else @Suppress("DEPRECATION") v.vibrate(800)
        }

        private fun flash(ctx: Context) {
            RothApplication.torchStatic(ctx, true)
            // Its own handler: cancelling the alarm leaves the torch-off planned.
            Handler(Looper.getMainLooper()).postDelayed({ RothApplication.torchStatic(ctx, false) }, 300)
        }

        private fun notice(ctx: Context, channel: String, title: String, text: String, importance: Int): android.app.Notification {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(NotificationChannel(channel, title, importance))
            }
            return NotificationCompat.Builder(ctx, channel)
                .setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setPriority(if (importance >= NotificationManager.IMPORTANCE_HIGH) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
                .build()
        }
    }
}
