// Stand-in for Flutter's FlutterRenderer: hands out SurfaceTextures as Flutter textures.
package io.flutter.embedding.engine.renderer

import android.graphics.SurfaceTexture

import io.flutter.view.TextureRegistry

/**
 * Texture ids count up from 0 and stay in textures until release; no native engine is told.
 */
class FlutterRenderer : TextureRegistry {
    private var nextId = 0L
    val textures = LinkedHashMap<Long, TextureRegistry.SurfaceTextureEntry>()

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId++
        val texture = SurfaceTexture(id.toInt())
        val entry = object : TextureRegistry.SurfaceTextureEntry {
            override fun id() = id
            override fun surfaceTexture() = texture
            override fun release() {
                textures.remove(id)
                texture.release()
            }
        }
        textures[id] = entry
        return entry
    }
}
