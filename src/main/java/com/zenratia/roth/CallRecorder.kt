package com.zenratia.roth

import android.content.Context

import java.io.File

// Declaration only until issue 8 (CallRecorder) is done.
object CallRecorder {
    fun enabled(ctx: Context): Boolean = TODO("issue 8: CallRecorder")
    fun setEnabled(ctx: Context, on: Boolean): Unit = TODO("issue 8: CallRecorder")
    fun recording(): Boolean = TODO("issue 8: CallRecorder")
    fun list(ctx: Context): List<Map<String, Any>> = TODO("issue 8: CallRecorder")
    fun dir(ctx: Context): File = TODO("issue 8: CallRecorder")
}
