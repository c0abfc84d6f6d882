package com.zenratia.roth

import android.content.Context

import io.flutter.plugin.common.MethodChannel

// Declaration only until issue 7 (VoiceOverlay) is done.
class VoiceOverlay(private val ctx: Context, private val channel: MethodChannel) {
    fun canDraw(): Boolean = TODO("issue 7: VoiceOverlay")
    fun show(): Unit = TODO("issue 7: VoiceOverlay")
    fun hide(): Unit = TODO("issue 7: VoiceOverlay")
    fun expand(text: String?, seconds: Int): Unit = TODO("issue 7: VoiceOverlay")
    fun update(text: String?, seconds: Int): Unit = TODO("issue 7: VoiceOverlay")
    fun collapse(): Unit = TODO("issue 7: VoiceOverlay")
    fun resetPosition(): Unit = TODO("issue 7: VoiceOverlay")
    fun setStyle(dark: Boolean, opacity: Double): Unit = TODO("issue 7: VoiceOverlay")
}
