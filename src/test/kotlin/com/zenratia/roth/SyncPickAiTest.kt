/*
 * Tests the password crypto round trip, picking files through the system picker, and image
 * generation against a local ImagesServer, each on a fresh Phone. Failures come back as the call's
 * error, with a short code before the colon.
 */
package com.zenratia.roth

import com.zenratia.roth.start.Host
import com.zenratia.roth.start.ImagesServer
import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncPickAiTest {
    private lateinit var p: Phone

    @Before fun start() { p = Phone() }

    @Test fun cryptoRoundTripsAndRefusesAWrongPassword() {
        val data = p.call("roth/crypto", "encrypt", mapOf("text" to "купить хлеб", "password" to "p1")).value as String
        assertEquals("купить хлеб", p.call("roth/crypto", "decrypt", mapOf("data" to data, "password" to "p1")).value)
        // A wrong password is reported as an error with code crypto, not as garbled text.
        assertEquals("crypto", p.call("roth/crypto", "decrypt", mapOf("data" to data, "password" to "p2")).error?.substringBefore(":"))
    }

    @Test fun pickCopiesThePickedFilesAndCancelGivesNull() {
        val d = p.app.filesDir
        for (n in listOf("a.txt", "b.pdf")) File(d, n).writeText(n)
        // Each !media line answers its item's content URI. Result 4902 with -1 copies both picked
        // items into cacheDir/opened under their own names and answers the paths. A result of 0
        // answers null.
        Host(p).check("""
        !media images {"_data":"$d/a.txt"}
        media: content://media/external/images/media/1
        !media images {"_data":"$d/b.pdf"}
        media: content://media/external/images/media/2
        roth/filepick pick {"multiple":true}
        activity: android.intent.action.OPEN_DOCUMENT
        !result 4902 -1 content://media/external/images/media/1 content://media/external/images/media/2
        <- ["${p.app.cacheDir}/opened/a.txt", "${p.app.cacheDir}/opened/b.pdf"]
        roth/filepick pick
        activity: android.intent.action.OPEN_DOCUMENT
        !result 4902 0
        <- null
        """)
        assertEquals("b.pdf", File(p.app.cacheDir, "opened/b.pdf").readText())
    }

    @Test fun aiImageIsSavedAndAFailureIsReported() {
        // Port 0 lets the server take any free port, which is read back from its address.
        val server = ImagesServer.start(0)
        val args = mapOf("url" to "http://127.0.0.1:${server.address.port}/v1", "key" to "k", "prompt" to "кот")
        val png = File(p.call("roth/ai_images", "generate", args).value as String).readBytes()
        // Bytes 1 to 3 of a PNG file are the letters PNG.
        assertEquals("PNG", String(png, 1, 3))
        assertEquals("ai: empty prompt", p.call("roth/ai_images", "generate", args + ("prompt" to "")).error)
        server.stop(0)
        // With the server stopped, the request fails and the error's code is ai.
        assertEquals("ai", p.call("roth/ai_images", "generate", args).error?.substringBefore(":"))
    }
}
