package com.zenratia.roth

import android.content.Context

// Declaration only until issue 5 (MediaGallery) is done.
object MediaGallery {
    fun albums(ctx: Context): List<Map<String, Any>> = TODO("issue 5: MediaGallery")
    fun list(ctx: Context, type: String, album: String?): List<Map<String, Any>> = TODO("issue 5: MediaGallery")
    fun thumb(ctx: Context, id: Long, isVideo: Boolean, px: Int): ByteArray? = TODO("issue 5: MediaGallery")
    fun saveImage(ctx: Context, bytes: ByteArray, name: String): String? = TODO("issue 5: MediaGallery")
    fun deleteRequest(ctx: Context, ids: List<Long>, videos: List<Boolean>): Any = TODO("issue 5: MediaGallery")
}
