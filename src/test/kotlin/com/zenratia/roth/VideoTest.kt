/*
 * Tests the video channel, from opening through playing, seeking and ending to closing, with the
 * clock moved by !time. It also checks that brightness reaches the activity's window.
 */
package com.zenratia.roth

import com.zenratia.roth.start.Host
import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    @Test fun videoOpensPlaysSeeksAndEnds() {
        val p = Phone()
        // play before open answers false, and a path that does not exist opens nothing. The file
        // lasts 2000 ms. Half a second of playing reaches 500, and a seek to 1900 plus 0.2 s
        // passes the end, so done is sent. close resets the position to 0 and stops playing.
        Host(p).check("""
        roth/video play
        <- false
        roth/video open {"path":"/nowhere.mp4"}
        <- null
        !media video {"_data":"${rampWav(p.app.cacheDir)}"}
        media: content://media/external/video/media/1
        roth/video open {"uri":"content://media/external/video/media/1"}
        -> roth/video ready {"textureId": 1, "width": 0, "height": 0, "duration": 2000}
        <- 1
        roth/video play
        <- true
        !time 0.5
        roth/video state
        <- {"position": 500, "playing": true}
        roth/video seek {"ms":1900}
        <- true
        !time 0.2
        -> roth/video done {}
        roth/video close
        <- true
        roth/video state
        <- {"position": 0, "playing": false}
        roth/video brightness {"value":0.3}
        <- true
        """)
        assertEquals(0.3f, p.activity.get().window.attributes.screenBrightness)
    }
}
