package com.zenratia.roth

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// Declaration only until issue 12 (FloatWatchService) is done.
class FloatWatchService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        var onLevel: ((Double, Double) -> Unit)? = null
        var onBite: ((Double) -> Unit)? = null
        var onCalibrated: ((Double) -> Unit)? = null
        var onFish: ((Int) -> Unit)? = null
        var running = false
        var fishCount = 0
        fun setCalibrating(on: Boolean): Unit = TODO("issue 12: FloatWatchService")
        fun setSensorOn(on: Boolean): Unit = TODO("issue 12: FloatWatchService")
        fun test(ctx: Context): Unit = TODO("issue 12: FloatWatchService")
        fun testOne(what: String): Unit = TODO("issue 12: FloatWatchService")
        fun acknowledge(): Unit = TODO("issue 12: FloatWatchService")
        fun alarmExternal(ctx: Context, power: Double): Unit = TODO("issue 12: FloatWatchService")
        fun setThreshold(v: Double): Unit = TODO("issue 12: FloatWatchService")
        fun setRatio(v: Double): Unit = TODO("issue 12: FloatWatchService")
        fun setSoundOn(on: Boolean): Unit = TODO("issue 12: FloatWatchService")
        fun setVibroOn(on: Boolean): Unit = TODO("issue 12: FloatWatchService")
        fun setFlashOn(on: Boolean): Unit = TODO("issue 12: FloatWatchService")
        fun setQuietOn(on: Boolean): Unit = TODO("issue 12: FloatWatchService")
        fun setSoundKind(kind: String): Unit = TODO("issue 12: FloatWatchService")
        fun setSoundVolume(v: Int): Unit = TODO("issue 12: FloatWatchService")
        fun setRepeatTimes(n: Int): Unit = TODO("issue 12: FloatWatchService")
        fun setRepeatSec(s: Int): Unit = TODO("issue 12: FloatWatchService")
    }
}
