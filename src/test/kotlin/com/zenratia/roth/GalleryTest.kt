package com.zenratia.roth

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore

import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private lateinit var p: Phone

    /** Found by the media scanner: two images in Camera (one also a video there), one in Screens. */
    @Before fun start() {
        p = Phone()
        fun row(uri: Uri, folder: String, name: String, date: Int, w: Int) {
            val f = File(p.app.cacheDir, "$folder/$name").apply { parentFile!!.mkdirs() }
            f.outputStream().use { Bitmap.createBitmap(w, w / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            p.app.contentResolver.insert(uri, ContentValues().apply {
                put("_data", f.path); put("date_added", date); put("width", w); putNull("owner_package_name")
            })
        }
        row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Camera", "a.png", 100, 400)
        row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Screens", "b.png", 300, 40)
        row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Camera", "c.mp4", 200, 64)
    }

    @Suppress("UNCHECKED_CAST")
    private fun list(args: Map<String, Any?>) = p.call("roth/gallery", "list", args).value as List<Map<String, Any>>

    @Test fun albumsAndListsAreNewestFirst() {
        val albums = p.call("roth/gallery", "albums").value as List<*>
        assertEquals(listOf(listOf("Screens", 1, 2L, false), listOf("Camera", 2, 1L, true)),
            albums.map { (it as Map<*, *>).let { a -> listOf(a["name"], a["count"], a["coverId"], a["coverVideo"]) } })
        assertEquals(listOf("b.png", "c.mp4", "a.png"), list(mapOf("type" to "all")).map { it["name"] })
        val camera = (albums[1] as Map<*, *>)["id"]
        assertEquals(listOf("a.png"), list(mapOf("type" to "image", "album" to camera)).map { it["name"] })
    }

    @Test fun thumbnailFitsThePixels() {
        val jpeg = p.call("roth/gallery", "thumb", mapOf("id" to 1, "px" to 100)).value as ByteArray
        val b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(100 to 50, b.width to b.height)
        assertNull(p.call("roth/gallery", "thumb", mapOf("id" to 9, "px" to 100)).value)
    }

    @Test fun savedImagesAreDeletedAndOthersNeedTheUser() {
        val uri = p.call("roth/gallery", "save", mapOf("bytes" to byteArrayOf(1, 2), "name" to "r.jpg")).value as String
        assert(list(mapOf("type" to "image"))[0]["path"].toString().endsWith("/Pictures/Рот/r.jpg"))
        assertEquals(1, p.call("roth/gallery", "delete", mapOf("ids" to listOf(Uri.parse(uri).lastPathSegment!!.toInt()))).value)
        assertEquals(-1, p.call("roth/gallery", "delete", mapOf("ids" to listOf(1, 1), "videos" to listOf(false, true))).value)
        assertEquals(4901, shadowOf(p.activity.get()).nextStartedActivityForResult.requestCode)
        assertEquals(0, p.call("roth/gallery", "delete", mapOf("ids" to listOf(9))).value)
    }
}
