package com.zenratia.roth

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore

import com.zenratia.roth.start.ImagesServer
import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncPickAiTest {
    private lateinit var p: Phone

    @Before fun start() { p = Phone() }

    @Test fun cryptoRoundTripsAndRefusesAWrongPassword() {
        val data = p.call("roth/crypto", "encrypt", mapOf("text" to "купить хлеб", "password" to "p1")).value as String
        assertEquals("купить хлеб", p.call("roth/crypto", "decrypt", mapOf("data" to data, "password" to "p1")).value)
        assertEquals("crypto", p.call("roth/crypto", "decrypt", mapOf("data" to data, "password" to "p2")).error?.substringBefore(":"))
    }

    @Test fun pickCopiesThePickedFilesAndCancelGivesNull() {
        val uris = listOf("a.txt", "b.pdf").map { n ->
            val f = File(p.app.filesDir, n).apply { writeText(n) }
            p.app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put("_data", f.path); put("_display_name", n) })!!
        }
        val act = shadowOf(p.activity.get())
        val picked = p.send("roth/filepick", "pick", mapOf("multiple" to true))
        val request = act.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        act.callOnActivityResult(request.requestCode, Activity.RESULT_OK, data)
        assertEquals(listOf("a.txt", "b.pdf"), (picked.value as List<*>).map { File(it as String).readText() })
        val cancelled = p.send("roth/filepick", "pick")
        act.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.done)
        assertNull(cancelled.value)
    }

    @Test fun aiImageIsSavedAndAFailureIsReported() {
        val server = ImagesServer.start(0)
        val args = mapOf("url" to "http://127.0.0.1:${server.address.port}/v1", "key" to "k", "prompt" to "кот")
        val png = File(p.call("roth/ai_images", "generate", args).value as String).readBytes()
        assertEquals("PNG", String(png, 1, 3))
        server.stop(0)
        assertEquals("ai", p.call("roth/ai_images", "generate", args).error?.substringBefore(":"))
    }
}
