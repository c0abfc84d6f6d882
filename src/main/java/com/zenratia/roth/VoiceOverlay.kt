/*
 * Shows the voice assistant's floating window over other apps, which needs the draw-over-apps
 * permission. It switches between a round bubble that can be dragged and a panel with text and
 * remaining seconds. The window's position is kept in its own preferences and restored on the next
 * show; dark or light style and opacity are kept in fields and applied by paint() and the layout
 * params. A touch that does not move is sent to Dart as "tap"; expand, update and collapse change
 * only the views that build() created.
 */
package com.zenratia.roth

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import io.flutter.plugin.common.MethodChannel

/**
 * Пузырь голосового помощника поверх других приложений: круглый значок, который
 * можно таскать, и панель с текстом и оставшимися секундами. Тап — «tap» в Dart.
 */
class VoiceOverlay(private val ctx: Context, private val channel: MethodChannel) {
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val prefs = ctx.getSharedPreferences("voice_overlay", Context.MODE_PRIVATE)
    /**
     * Non-null exactly while the window is attached to the window manager.
     */
    private var root: LinearLayout? = null
    private var params: WindowManager.LayoutParams? = null
    /**
     * These views are assigned in build(), which runs only from show(); update and collapse check
     * root first so they never touch them before that.
     */
    private lateinit var bubble: TextView
    private lateinit var panel: LinearLayout
    private lateinit var text: TextView
    private lateinit var timer: TextView
    private var dark = true
    private var opacity = 1f

    fun canDraw(): Boolean = Settings.canDrawOverlays(ctx)

    fun show() {
        // Shows at most one window, and does nothing without the overlay permission.
        if (root != null || !canDraw()) return
        val p = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        // With top-start gravity, x and y are pixel offsets from the top-left of the screen.
        p.gravity = Gravity.TOP or Gravity.START
        p.x = prefs.getInt("x", DEFAULT_X)
        p.y = prefs.getInt("y", DEFAULT_Y)
        // Opacity set before the first show is applied here.
        p.alpha = opacity
        val v = build()
        params = p
        root = v
        // The views get their colours before the window is added.
        paint()
        wm.addView(v, p)
    }

    fun hide() {
        // params are kept after hiding, so setStyle still updates them and the next show reads its
        // position from prefs again.
        root?.let { wm.removeView(it) }
        root = null
    }

    fun expand(text: String?, seconds: Int) {
        show()
        // If show() could not attach the window, for example without the permission, nothing
        // changes.
        if (root == null) return
        bubble.visibility = View.GONE
        panel.visibility = View.VISIBLE
        update(text, seconds)
    }

    fun update(text: String?, seconds: Int) {
        if (root == null) return
        this.text.text = text ?: ""
        // Seconds of 0 or fewer hide the timer line.
        timer.text = if (seconds > 0) "$seconds с" else ""
        timer.visibility = if (seconds > 0) View.VISIBLE else View.GONE
    }

    fun collapse() {
        if (root == null) return
        panel.visibility = View.GONE
        bubble.visibility = View.VISIBLE
    }

    fun resetPosition() {
        // Once the saved position is cleared, a later show also starts at the defaults; while the
        // window is hidden, move() only changes the kept params.
        prefs.edit().remove("x").remove("y").apply()
        move(DEFAULT_X, DEFAULT_Y)
    }

    fun setStyle(dark: Boolean, opacity: Double) {
        this.dark = dark
        // Values outside 0..1 are clamped, so 1.5 becomes fully opaque.
        this.opacity = opacity.coerceIn(0.0, 1.0).toFloat()
        // Before the first show there are no params; the style fields are stored and applied at
        // show time.
        val p = params ?: return
        p.alpha = this.opacity
        paint()
        root?.let { wm.updateViewLayout(it, p) }
    }

    private fun move(x: Int, y: Int) {
        val p = params ?: return
        p.x = x
        p.y = y
        root?.let { wm.updateViewLayout(it, p) }
    }

    private fun build(): LinearLayout {
        bubble = TextView(ctx).apply {
            text = "Рот"
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(BUBBLE, BUBBLE)
        }
        text = TextView(ctx).apply { textSize = 16f }
        timer = TextView(ctx).apply { textSize = 13f }
        panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            visibility = View.GONE
            addView(text)
            addView(timer)
        }
        val v = LinearLayout(ctx)
        v.addView(bubble)
        v.addView(panel)
        // Drag moves the window and saves the place; a touch that does not move is a tap.
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var moved = false
        v.setOnTouchListener { _, e ->
            val p = params ?: return@setOnTouchListener false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The starting finger and window positions are recorded, so a move applies the
                    // total offset from the start.
                    downX = e.rawX; downY = e.rawY; startX = p.x; startY = p.y; moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (e.rawX - downX).toInt(); val dy = (e.rawY - downY).toInt()
                    // For example, a 10-pixel wiggle stays a tap, but 13 pixels starts a drag, and
                    // the window then jumps by the full 13 from where it started.
                    if (Math.abs(dx) > SLOP || Math.abs(dy) > SLOP) moved = true
                    if (moved) move(startX + dx, startY + dy)
                }
                MotionEvent.ACTION_UP -> {
                    // Only a drag saves its final position, so plain taps never overwrite the
                    // stored place.
                    if (moved) prefs.edit().putInt("x", p.x).putInt("y", p.y).apply()
                    else channel.invokeMethod("tap", null)
                }
            }
            // Every event is consumed, so the window receives the whole gesture.
            true
        }
        return v
    }

    /** Dark: light text on dark grey; light: dark text on light grey. */
    private fun paint() {
        val bg = if (dark) 0xFF202124.toInt() else 0xFFF1F3F4.toInt()
        val fg = if (dark) 0xFFFFFFFF.toInt() else 0xFF202124.toInt()
        bubble.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(bg) }
        panel.background = GradientDrawable().apply { cornerRadius = 32f; setColor(bg) }
        for (t in listOf(bubble, text, timer)) t.setTextColor(fg)
    }

    companion object {
        /**
         * These sizes and offsets are raw pixels, not density-independent units.
         */
        private const val DEFAULT_X = 24
        private const val DEFAULT_Y = 240
        private const val BUBBLE = 144
        private const val SLOP = 12
    }
}
