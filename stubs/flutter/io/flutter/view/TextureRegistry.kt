// Stand-in for Flutter's io.flutter.view.TextureRegistry.
package io.flutter.view

import android.graphics.SurfaceTexture

/**
 * Hands out releasable SurfaceTextures by id.
 */
interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun id(): Long
        fun surfaceTexture(): SurfaceTexture
        fun release()
    }
}
