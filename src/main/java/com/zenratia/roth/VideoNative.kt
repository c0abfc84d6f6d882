/*
 * Plays a video into a texture that Flutter draws. open() builds a SurfaceTexture entry, a Surface
 * and a MediaPlayer together, and close() releases all three. Preparation is asynchronous: open
 * returns the texture id at once, and onReady fires later with the size and duration. Until then,
 * the playback calls return false and the position reads 0.
 */
package com.zenratia.roth

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface

import io.flutter.view.TextureRegistry

import java.io.IOException

/**
 * Видео во Flutter-текстуре: MediaPlayer рисует в Surface поверх SurfaceTexture
 * из реестра текстур движка; Dart показывает текстуру по её id.
 */
class VideoNative(private val ctx: Context, private val textures: TextureRegistry) {
    /**
     * Set by the caller before open; each is invoked on the thread that MediaPlayer uses for its
     * callbacks.
     */
    var onReady: ((Map<String, Any>) -> Unit)? = null
    var onDone: (() -> Unit)? = null
    private var player: MediaPlayer? = null
    private var entry: TextureRegistry.SurfaceTextureEntry? = null
    private var surface: Surface? = null
    /**
     * True only between onPrepared and the next close or open.
     */
    private var prepared = false

    fun open(path: String?, uri: String?): Long? {
        // Any previous video and its texture are released first, so only one of each is alive.
        close()
        val e = textures.createSurfaceTexture()
        val s = Surface(e.surfaceTexture())
        val mp = MediaPlayer()
        // If the source or preparation setup fails, the player, surface and texture entry made
        // here are released and null is returned.
        try {
            when {
                path != null -> mp.setDataSource(path)
                uri != null -> mp.setDataSource(ctx, Uri.parse(uri))
                else -> throw IOException("нет файла")
            }
            mp.setSurface(s)
            mp.setOnPreparedListener { p ->
                prepared = true
                onReady?.invoke(mapOf("textureId" to e.id(), "width" to p.videoWidth,
                    "height" to p.videoHeight, "duration" to p.duration))
            }
            mp.setOnCompletionListener { onDone?.invoke() }
            // Returns before the player is ready, so the caller gets the texture id before onReady
            // runs.
            mp.prepareAsync()
        } catch (ex: Exception) {
            mp.release()
            s.release()
            e.release()
            return null
        }
        player = mp
        entry = e
        surface = s
        return e.id()
    }

    fun play(): Boolean {
        val p = player
        // Before preparation, or when nothing is open, play does nothing and returns false.
        if (p == null || !prepared) return false
        p.start()
        return true
    }

    fun pause(): Boolean {
        val p = player
        if (p == null || !prepared) return false
        p.pause()
        return true
    }

    fun seek(ms: Int): Boolean {
        val p = player
        if (p == null || !prepared) return false
        p.seekTo(ms)
        return true
    }

    /**
     * Reports 0 before preparation instead of asking the player.
     */
    fun position(): Int = if (prepared) player?.currentPosition ?: 0 else 0

    fun playing(): Boolean = prepared && player?.isPlaying == true

    /**
     * Can be called repeatedly, because each field is cleared after release.
     */
    fun close() {
        player?.release()
        player = null
        prepared = false
        surface?.release()
        surface = null
        entry?.release()
        entry = null
    }
}
