/*
 * Draws the home-screen mail widget from values that Dart saved in its shared preferences: up to
 * four letters, the unread count and the last update text. The refresh button sends a broadcast
 * back to this provider, which passes it on to Dart, and tapping the widget body opens the app
 * with an action for Dart.
 */
package com.zenratia.roth

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import org.json.JSONArray

/** Виджет почты: до четырёх новых писем, число непрочитанных, время обновления. */
class MailWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

    override fun onReceive(context: Context, intent: Intent) {
        // The refresh button's broadcast goes to Dart; every other action keeps the default
        // provider handling, which includes onUpdate.
        if (intent.action == "mail:refresh") RothApplication.deliverWidget("mail:refresh") else super.onReceive(context, intent)
    }

    companion object {
        /**
         * The four arrays run in parallel: index i names the row, sender, subject and time views
         * of the i-th letter.
         */
        private val ROWS = intArrayOf(R.id.m_row1, R.id.m_row2, R.id.m_row3, R.id.m_row4)
        private val FROM = intArrayOf(R.id.m_from1, R.id.m_from2, R.id.m_from3, R.id.m_from4)
        private val SUBJ = intArrayOf(R.id.m_subj1, R.id.m_subj2, R.id.m_subj3, R.id.m_subj4)
        private val TIME = intArrayOf(R.id.m_time1, R.id.m_time2, R.id.m_time3, R.id.m_time4)

        fun refresh(ctx: Context) = PlayerWidget.redraw(ctx, MailWidget::class.java) {
            val p = PlayerWidget.flutterPrefs(ctx)
            // A missing key gives "[]", and unparseable JSON gives an empty array, so the widget
            // then shows its empty state.
            val letters = try { JSONArray(p.getString("flutter.mail_items", null) ?: "[]") } catch (e: Exception) { JSONArray() }
            RemoteViews(ctx.packageName, R.layout.widget_mail).apply {
                setTextViewText(R.id.m_count, "Непрочитанных: ${p.getLong("flutter.mail_unread", 0)}")
                setTextViewText(R.id.m_updated, p.getString("flutter.mail_updated", null) ?: "")
                setViewVisibility(R.id.m_empty, if (letters.length() == 0) View.VISIBLE else View.GONE)
                for (i in ROWS.indices) {
                    // optJSONObject returns null past the end or for a non-object; with two
                    // letters, rows 3 and 4 are hidden and their texts are cleared.
                    val l = letters.optJSONObject(i)
                    setViewVisibility(ROWS[i], if (l != null) View.VISIBLE else View.GONE)
                    setTextViewText(FROM[i], l?.optString("from") ?: "")
                    setTextViewText(SUBJ[i], l?.optString("subject") ?: "")
                    setTextViewText(TIME[i], l?.optString("time") ?: "")
                }
                // The refresh button carries the same action string that onReceive checks for.
                setOnClickPendingIntent(R.id.m_refresh, PlayerWidget.broadcast(ctx, MailWidget::class.java, "mail:refresh"))
                setOnClickPendingIntent(R.id.m_root, PlayerWidget.openApp(ctx, "mail:open"))
            }
        }
    }
}
