package com.zenratia.roth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

import java.io.File

/**
 * Основное Activity. Берёт общий Flutter-движок из кеша или строит его через
 * RothApplication, а открытые файлы, текст, задачи и действия виджета передаёт
 * в RothApplication.
 */
class MainActivity : FlutterActivity() {

    /**
     * Reusing the cached engine keeps Dart state across Activity recreation; a new engine is built
     * only when the cache is empty.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine? =
        FlutterEngineCache.getInstance().get(RothApplication.ENGINE_ID)
            ?: (application as RothApplication).buildEngine()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Намеренно ничего не настраиваем.
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("RothFilePick", "onActivityResult req=$requestCode")
        // FilePick gets the result first; only results it does not claim reach the default
        // dispatch.
        if (FilePick.onResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Also set in onResume. onDestroy clears it only if no newer instance has replaced it.
        RothApplication.currentActivity = this
        // A recreated Activity (rotation, restore) was already handed its Intent.
        if (savedInstanceState == null) { handleOpen(intent); handleWidget(intent) }
    }

    /** Тап по виджету: передаём действие в RothApplication и убираем его из Intent. */
    private fun handleWidget(intent: Intent?) {
        val action = intent?.getStringExtra("roth_widget_action") ?: return
        // Removes the action so a later read of this same Intent cannot fire it again.
        intent.removeExtra("roth_widget_action")
        RothApplication.deliverWidget(action)
    }

    override fun onResume() {
        super.onResume()
        RothApplication.currentActivity = this
    }

    override fun onDestroy() {
        if (RothApplication.currentActivity === this) {
            RothApplication.currentActivity = null
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The widget action is handled before setIntent, so getIntent() afterwards returns the
        // newest Intent.
        com.zenratia.roth.RuStoreBilling.onNewIntent(intent)
        handleWidget(intent)
        setIntent(intent)
        handleOpen(intent)
    }

    /**
     * Разбирает Intent (PROCESS_TEXT, VIEW) и передаёт текст, задачу или файл
     * с его типом в RothApplication.
     */
    private fun handleOpen(intent: Intent?) {
        intent ?: return

        // Текст из меню выделения текста (любое приложение).
        if (intent.action == Intent.ACTION_PROCESS_TEXT) {
            val text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            // An empty or blank selection is ignored.
            if (!text.isNullOrBlank()) RothApplication.deliverText(text)
            return
        }

        if (intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data ?: return

            // Ссылка на задачу (схема roth-task).
            if (uri.scheme == "roth-task") {
                RothApplication.deliverTask(uri.toString())
                return
            }
            try {
                // An unknown or empty type falls through to "audio", as does any type that is
                // neither image nor video.
                val mime = intent.type ?: contentResolver.getType(uri) ?: ""
                val kind = when {
                    mime.lowercase().startsWith("image/") -> "image"
                    mime.lowercase().startsWith("video/") -> "video"
                    else -> "audio"
                }

                // If no path can be resolved, nothing is delivered; every error here is dropped
                // silently.
                val path = resolvePath(uri) ?: return
                RothApplication.deliverOpen(path, kind)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Превращает Uri в путь к файлу: для file:// — сразу путь; для content:// —
     * сначала пробуем реальный путь из _data (без копии), а если провайдер не
     * отдаёт путь — копируем байты в кэш под исходным именем.
     */
    private fun resolvePath(uri: Uri): String? {
        if (uri.scheme == "file") return uri.path

        try {
            contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val p = c.getString(0)
                        // The _data path is used only if that file exists; otherwise the stream is
                        // copied.
                        if (!p.isNullOrEmpty() && File(p).exists()) return p
                    }
                }
        } catch (_: Exception) {
            // провайдер не поддерживает — идём дальше, скопируем поток
        }

        return copyToCache(this, uri)
    }

    companion object {
        /** Копирует байты Uri в кэш под исходным именем (и для файлов из FilePick). */
        fun copyToCache(ctx: Context, uri: Uri): String? = try {
            // Только последний сегмент имени, чтобы файл не ушёл за пределы кэша.
            val name = displayName(ctx, uri)?.let { File(it).name } ?: "track_${System.currentTimeMillis()}.mp3"
            val dir = File(ctx.cacheDir, "opened").apply { mkdirs() }
            // A file with the same name overwrites the earlier copy.
            val target = File(dir, name)
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
            if (target.exists() && target.length() > 0) target.absolutePath else null
        } catch (_: Exception) {
            null
        }

        /** Имя файла из OpenableColumns.DISPLAY_NAME. */
        private fun displayName(ctx: Context, uri: Uri): String? = try {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // idx is -1 when the provider has no DISPLAY_NAME column.
                if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
            }
        } catch (_: Exception) {
            null
        }
    }
}
