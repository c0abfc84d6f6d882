/*
 * Tests the gallery channel over three media rows: albums and item lists newest first, thumbnail
 * sizes, and saving and deleting images. start writes the PNGs and registers them. list and thumb
 * wrap the calls, so each test reads plain names and sizes.
 */
package com.zenratia.roth

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.zenratia.roth.start.Host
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

    /** Two images in Camera (one also a video there, its frame b.png), one in Screens. */
    @Before fun start() {
        p = Phone()
        // Each PNG is w pixels wide and w/2 tall; c.mp4 is a PNG too, registered as a video.
        fun png(path: String, w: Int) = File(p.app.cacheDir, path).apply {
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(w, w / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val b = png("Screens/b.png", 40)
        val c = png("Camera/c.mp4", 64)
        // The images get ids 1 (a) and 2 (b) in insertion order, the video c gets id 1, and b.png
        // becomes c's picture.
        Host(p).lines("""!media images {"_data":"${png("Camera/a.png", 400)}","date_added":100,"width":400}""",
            """!media images {"_data":"$b","date_added":300,"width":40}""", """!media video {"_data":"$c","date_added":200,"width":64}""",
            "!picture $c $b")
    }

    @Suppress("UNCHECKED_CAST")
    private fun list(args: Map<String, Any?>) = p.call("roth/gallery", "list", args).value as List<Map<String, Any>>

    /**
     * Decodes the returned bytes to width and height, or gives null when no bytes come back.
     */
    private fun thumb(args: Map<String, Any>) = (p.call("roth/gallery", "thumb", args).value as ByteArray?)
        ?.let { j -> BitmapFactory.decodeByteArray(j, 0, j.size).let { it.width to it.height } }

    @Test fun albumsAndListsAreNewestFirst() {
        val albums = p.call("roth/gallery", "albums").value as List<*>
        // Screens comes first because its newest item (300) is newer than Camera's (200). Camera's
        // cover is the video c, with id 1.
        assertEquals(listOf(listOf("Screens", 1, 2L, false), listOf("Camera", 2, 1L, true)),
            albums.map { (it as Map<*, *>).let { a -> listOf(a["name"], a["count"], a["coverId"], a["coverVideo"]) } })
        assertEquals(listOf("b.png", "c.mp4", "a.png"), list(mapOf("type" to "all")).map { it["name"] })
        val camera = (albums[1] as Map<*, *>)["id"]
        // Filtering by image leaves only a.png in Camera.
        assertEquals(listOf("a.png"), list(mapOf("type" to "image", "album" to camera)).map { it["name"] })
    }

    @Test fun thumbnailFitsThePixels() {
        // Image 1 is 400x200 and fits 100 px as 100x50. The video's frame is 40x20 and keeps that
        // size under 100 px. Id 9 does not exist and gives null.
        assertEquals(100 to 50, thumb(mapOf("id" to 1, "px" to 100)))
        assertEquals(40 to 20, thumb(mapOf("id" to 1, "video" to true, "px" to 100)))
        assertNull(thumb(mapOf("id" to 9, "px" to 100)))
    }

    @Test fun savedImagesAreDeletedAndOthersNeedTheUser() {
        val uri = p.call("roth/gallery", "save", mapOf("bytes" to byteArrayOf(1, 2), "name" to "r.jpg")).value as String
        // The saved image lands in Pictures/Рот and is the newest image.
        assert(list(mapOf("type" to "image"))[0]["path"].toString().endsWith("/Pictures/Рот/r.jpg"))
        assertEquals(1, p.call("roth/gallery", "delete", mapOf("ids" to listOf(Uri.parse(uri).lastPathSegment!!.toInt()))).value)
        // Deleting the start's items answers -1 and starts an activity for result 4901 for the
        // user to confirm. An unknown id deletes nothing and answers 0.
        assertEquals(-1, p.call("roth/gallery", "delete", mapOf("ids" to listOf(1, 1), "videos" to listOf(false, true))).value)
        assertEquals(4901, shadowOf(p.activity.get()).nextStartedActivityForResult.requestCode)
        assertEquals(0, p.call("roth/gallery", "delete", mapOf("ids" to listOf(9))).value)
    }
}
