/*
 * Draws the home-screen player widget from Dart's shared preferences and turns its buttons into
 * broadcasts that go back to Dart. The companion also holds helpers that MailWidget uses: reading
 * Dart's preferences, redrawing every placed instance of a provider, and building broadcast and
 * launch PendingIntents. A widget only shows what Dart last saved, so Dart has to store new values
 * before a refresh.
 */
package com.zenratia.roth

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.RemoteViews

/** Виджет плеера: название и обложка трека, кнопки назад / пауза / вперёд. */
class PlayerWidget : AppWidgetProvider() {

    /**
     * The system's update and refresh(context) from app code draw the same views.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

    override fun onReceive(context: Context, intent: Intent) {
        // The buttons go to Dart without opening the app.
        val action = intent.action ?: ""
        // Every action with the "player:" prefix is forwarded as it is, so "player:prev",
        // "player:play" and "player:next" reach Dart unchanged.
        if (action.startsWith("player:")) RothApplication.deliverWidget(action) else super.onReceive(context, intent)
    }

    companion object {
        fun refresh(ctx: Context) = redraw(ctx, PlayerWidget::class.java) {
            val p = flutterPrefs(ctx)
            RemoteViews(ctx.packageName, R.layout.widget_player).apply {
                setTextViewText(R.id.p_title, p.getString("flutter.player_title", null) ?: "Рот")
                // A missing path, or a file that does not decode, falls back to the system play
                // icon.
                val art = p.getString("flutter.player_art", null)?.let { BitmapFactory.decodeFile(it) }
                if (art != null) setImageViewBitmap(R.id.p_art, art) else setImageViewResource(R.id.p_art, android.R.drawable.ic_media_play)
                // The button shows pause while Dart reports playback, and play otherwise.
                setImageViewResource(R.id.p_play, if (p.getBoolean("flutter.player_playing", false))
                    android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
                for ((id, a) in listOf(R.id.p_prev to "player:prev", R.id.p_play to "player:play", R.id.p_next to "player:next")) {
                    setOnClickPendingIntent(id, broadcast(ctx, PlayerWidget::class.java, a))
                }
            }
        }

        /** What Dart stored with its shared-preferences plugin. */
        internal fun flutterPrefs(ctx: Context) = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        /** Redraws every placed instance of the provider. */
        internal fun redraw(ctx: Context, provider: Class<*>, views: () -> RemoteViews) {
            val m = AppWidgetManager.getInstance(ctx)
            // views() is called once for each placed instance, so each gets fresh RemoteViews;
            // with no instances placed, nothing is built.
            for (id in m.getAppWidgetIds(ComponentName(ctx, provider))) m.updateAppWidget(id, views())
        }

        /**
         * The action's hashCode is the request code, so each action gets its own PendingIntent
         * instead of replacing another one, and the explicit intent delivers it to the provider's
         * onReceive.
         */
        internal fun broadcast(ctx: Context, provider: Class<*>, action: String): PendingIntent =
            PendingIntent.getBroadcast(ctx, action.hashCode(), Intent(ctx, provider).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /** Opens the app with the action for Dart, as MailLiveService's notification does. */
        internal fun openApp(ctx: Context, action: String): PendingIntent =
            PendingIntent.getActivity(ctx, action.hashCode(), Intent(ctx, MainActivity::class.java)
                .putExtra("roth_widget_action", action)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
