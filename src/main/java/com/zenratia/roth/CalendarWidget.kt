package com.zenratia.roth

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.RemoteViews

import org.json.JSONArray

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Виджет календаря: месяц картинкой, сегодня и дни с событиями отмечены. */
class CalendarWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

    override fun onReceive(context: Context, intent: Intent) {
        val step = when (intent.action) { "calendar:prev" -> -1; "calendar:next" -> 1; else -> 0 }
        if (step == 0) return super.onReceive(context, intent)
        // The month shown is kept as an offset from the current one.
        val prefs = context.getSharedPreferences("calendar_widget", Context.MODE_PRIVATE)
        prefs.edit().putInt("offset", prefs.getInt("offset", 0) + step).apply()
        refresh(context)
    }

    companion object {
        private const val CELL = 60

        fun refresh(ctx: Context) = PlayerWidget.redraw(ctx, CalendarWidget::class.java) {
            RemoteViews(ctx.packageName, R.layout.widget_calendar).apply {
                setImageViewBitmap(R.id.c_image, draw(ctx))
                setOnClickPendingIntent(R.id.c_prev, PlayerWidget.broadcast(ctx, CalendarWidget::class.java, "calendar:prev"))
                setOnClickPendingIntent(R.id.c_next, PlayerWidget.broadcast(ctx, CalendarWidget::class.java, "calendar:next"))
                setOnClickPendingIntent(R.id.c_add, PlayerWidget.openApp(ctx, "calendar:add"))
            }
        }

        /** The month: its name, the weekday row, the days; today in a circle, a dot under days with events. */
        private fun draw(ctx: Context): Bitmap {
            val today = Calendar.getInstance()
            val month = (today.clone() as Calendar).apply {
                set(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MONTH, ctx.getSharedPreferences("calendar_widget", Context.MODE_PRIVATE).getInt("offset", 0))
            }
            val events = HashSet<String>()
            try {
                val a = JSONArray(PlayerWidget.flutterPrefs(ctx).getString("flutter.calendar_events", null) ?: "[]")
                for (i in 0 until a.length()) events.add(a.getString(i))
            } catch (e: Exception) {
            }
            val bmp = Bitmap.createBitmap(7 * CELL, 8 * CELL, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            c.drawColor(0xFF202124.toInt())
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = 26f; textAlign = Paint.Align.CENTER }
            val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8AB4F8.toInt() }
            val ru = Locale("ru")
            c.drawText(SimpleDateFormat("LLLL yyyy", ru).format(month.time), 3.5f * CELL, 0.6f * CELL, text)
            listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEachIndexed { i, d -> c.drawText(d, (i + 0.5f) * CELL, 1.6f * CELL, text) }
            val first = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7
            val key = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            for (day in 1..month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                month.set(Calendar.DAY_OF_MONTH, day)
                val x = ((first + day - 1) % 7 + 0.5f) * CELL
                val y = ((first + day - 1) / 7 + 2.6f) * CELL
                if (month.get(Calendar.YEAR) == today.get(Calendar.YEAR) && month.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    c.drawCircle(x, y - 9f, CELL * 0.42f, mark)
                }
                c.drawText(day.toString(), x, y, text)
                if (key.format(month.time) in events) c.drawCircle(x, y + 14f, 5f, mark)
            }
            return bmp
        }
    }
}
