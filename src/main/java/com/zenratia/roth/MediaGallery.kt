/*
 * Lists the device's photos and videos from MediaStore, groups them into albums by bucket, makes
 * JPEG thumbnails, saves images into a shared Pictures folder and deletes items. A private query
 * helper reads both collections into one list sorted newest first, and the album and list
 * functions reshape that list into maps for Dart. Thumbnails read the file path from the DATA
 * column and decode either a video frame or a subsampled image. Deletion returns either a count or
 * an IntentSender that the caller must launch to get the user's consent.
 */
package com.zenratia.roth

import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.ByteArrayOutputStream

/** Галерея: фото и видео устройства из MediaStore, по папкам, с миниатюрами. */
object MediaGallery {
    /**
     * One row from either collection; duration stays 0 for images.
     */
    private class Item(val id: Long, val video: Boolean, val path: String, val name: String, val date: Long,
                       val width: Int, val height: Int, val duration: Long, val bucket: String, val bucketName: String)

    /**
     * Picks the external images or videos collection, which is used both for queries and for
     * building item URIs by id.
     */
    private fun collection(video: Boolean): Uri =
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /** Images, videos or both, only of the bucket when one is given, newest first. */
    private fun items(ctx: Context, type: String, album: String?): List<Item> {
        val out = ArrayList<Item>()
        for (video in listOf(false, true)) {
            // "image" skips the video pass and "video" skips the image pass; any other type, such
            // as "all", queries both.
            if (type == "image" && video || type == "video" && !video) continue
            // Images repeat _ID at index 6, so every column keeps the same position in both passes
            // and only videos read index 6 as a duration.
            val proj = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
                if (video) MediaStore.Video.Media.DURATION else MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            // When an album is given, rows are filtered to that bucket id; a null cursor skips
            // that pass.
            ctx.contentResolver.query(collection(video), proj, if (album != null) "${MediaStore.MediaColumns.BUCKET_ID} = ?" else null,
                album?.let { arrayOf(it) }, "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { c ->
                while (c.moveToNext()) out.add(Item(c.getLong(0), video, c.getString(1) ?: "", c.getString(2) ?: "",
                    c.getLong(3), c.getInt(4), c.getInt(5), if (video) c.getLong(6) else 0L,
                    c.getString(7) ?: "", c.getString(8) ?: ""))
            }
        }
        // Each query is sorted on its own, so the merged image and video lists are sorted again to
        // keep the newest-first order overall.
        return out.sortedByDescending { it.date }
    }

    /**
     * groupBy keeps the order in which buckets first appear, so albums come out ordered by their
     * newest item.
     */
    fun albums(ctx: Context): List<Map<String, Any>> =
        items(ctx, "all", null).groupBy { it.bucket }.map { (id, list) ->
            // The list is newest first, so the first item is the cover.
            mapOf("id" to id, "name" to list[0].bucketName, "count" to list.size,
                "coverId" to list[0].id, "coverVideo" to list[0].video)
        }

    fun list(ctx: Context, type: String, album: String?): List<Map<String, Any>> =
        items(ctx, type, album).map {
            // Width and height come straight from MediaStore and may be 0 when it has not recorded
            // them.
            val m = mutableMapOf<String, Any>("id" to it.id, "video" to it.video, "path" to it.path, "name" to it.name,
                "date" to it.date, "width" to it.width, "height" to it.height)
            // Only videos carry a duration key.
            if (it.video) m["duration"] = it.duration
            m
        }

    /**
     * Any failure, including a missing row, an unreadable file or a decode error, yields null.
     */
    fun thumb(ctx: Context, id: Long, isVideo: Boolean, px: Int): ByteArray? = try {
        val path = ctx.contentResolver.query(ContentUris.withAppendedId(collection(isVideo), id),
            arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        val full = when {
            path == null -> null
            // A video's thumbnail is the frame the retriever picks by default, and the retriever
            // is released even if reading fails.
            isVideo -> MediaMetadataRetriever().run {
                try { setDataSource(path); frameAtTime } finally { release() }
            }
            else -> {
                // Decode at the nearest power-of-two size above px, then scale exactly.
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, o)
                var sample = 1
                // For example, with px 200 and a 4000x3000 photo, the loop doubles the sample
                // while max/(sample*2) stays at or above 200: it stops at 16, and the decode is
                // about 250x188.
                while (maxOf(o.outWidth, o.outHeight) / (sample * 2) >= px) sample *= 2
                BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }
        full?.let { b ->
            val scale = minOf(1.0, px.toDouble() / maxOf(b.width, b.height))
            // maxOf(1, …) keeps a very thin image from getting a zero dimension, which
            // createScaledBitmap rejects.
            val small = Bitmap.createScaledBitmap(b, maxOf(1, (b.width * scale).toInt()), maxOf(1, (b.height * scale).toInt()), true)
            ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Saves bytes under Pictures/Рот and returns the new content URI as a string, or null. The
     * MIME type is PNG only for a ".png" name, in any letter case; every other name is saved as
     * JPEG.
     */
    fun saveImage(ctx: Context, bytes: ByteArray, name: String): String? {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (name.endsWith(".png", true)) "image/png" else "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Рот/")
            // IS_PENDING 1 keeps the new entry hidden from other apps until its bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A failed or refused insert returns null before anything is written.
        val uri = try { resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) } catch (e: Exception) { null } ?: return null
        return try {
            resolver.openOutputStream(uri)!!.use { it.write(bytes) }
            // Clearing IS_PENDING publishes the finished file.
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            uri.toString()
        } catch (e: Exception) {
            // Removes the half-written entry so no empty image is left behind.
            resolver.delete(uri, null, null)
            null
        }
    }

    /** Deletes what the app may; for items of others it returns the system's request to the user. */
    fun deleteRequest(ctx: Context, ids: List<Long>, videos: List<Boolean>): Any {
        // ids and videos are matched by index; when videos is shorter, the missing flags count as
        // images.
        val uris = ids.mapIndexed { i, id -> ContentUris.withAppendedId(collection(videos.getOrElse(i) { false }), id) }
        var deleted = 0
        for ((i, uri) in uris.withIndex()) {
            try {
                // Adds the number of rows each delete removed, so an id that is already gone adds
                // 0.
                deleted += ctx.contentResolver.delete(uri, null, null)
            } catch (e: RecoverableSecurityException) {
                // On the first item the app may not delete, Android R and later get one request
                // covering that item and all the ones after it; older versions get the exception's
                // own request, which covers only that item.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    MediaStore.createDeleteRequest(ctx.contentResolver, uris.drop(i)).intentSender
                } else {
                    e.userAction.actionIntent.intentSender
                }
            }
        }
        // Reached only when every delete ran without a security exception, so the result is an Int
        // here and an IntentSender above.
        return deleted
    }
}
