/*
 * Tests the float watch through Host scripts on a fresh Phone per test. It covers accelerometer
 * bites, rings that repeat until acknowledged, and the fish count. It also covers sending to
 * watches and the camera bite detector, which rings the same alarm. FloatWatchService.fishCount
 * and Watches.connected live outside the Phone, so the tests reset them themselves.
 */
package com.zenratia.roth

import com.google.android.gms.wearable.Watches
import com.zenratia.roth.start.Host
import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import java.io.File

@RunWith(RobolectricTestRunner::class)
class FloatWatchTest {
    private lateinit var p: Phone
    private lateinit var h: Host

    @Before fun start() { p = Phone(); h = Host(p) }

    @Test fun aBiteRingsUntilAcknowledgedAndCountsAFish() {
        // fishCount belongs to the class, not to a Phone, so an earlier test could have left it
        // nonzero.
        FloatWatchService.fishCount = 0
        // The calibration peak 1.693349838256836 is 11.5 minus 9.80665, and the bite power
        // 4.193349838256836 is 14 minus 9.80665; the notification rounds it to Сила 4.2. After
        // five seconds (repeatSec 5) the tone plays again. ack counts the fish and cancels
        // notification 4802, and the torch goes off a second later. With quiet on, test rings
        // without the tone.
        h.check("""
        roth/float start {"threshold":2.0,"ratio":3.0,"repeatTimes":2,"repeatSec":5,"flash":true,"quiet":false}
        service started: FloatWatchService
        <- true
        notification 4801: Рот следит за поплавком | Поклёвку покажу и прозвоню
        !sensor 0 0 9.81
        roth/float calibrate {"on":true}
        <- true
        !sensor 0 0 11.5
        roth/float calibrate {"on":false}
        -> roth/float peak {"power": 1.693349838256836}
        <- true
        !sensor 0 0 9.81
        !sensor 0 0 14
        !sensor 0 0 14.5
        -> roth/float bite {"power": 4.193349838256836}
        tone 28 for 800 ms
        vibration
        torch on
        notification 4802: Поклёвка! | Сила 4.2
        !time 5
        tone 28 for 800 ms
        roth/float ack
        -> roth/float fish {"count": 1}
        <- true
        notification 4802: gone
        !time 1
        torch off
        roth/float settings {"quiet":true}
        <- true
        roth/float test
        <- true
        vibration
        torch on
        notification 4802: Поклёвка! | Сила 0.0
        roth/float stop
        -> roth/float stopped {}
        service stopped: FloatWatchService
        <- true
        notification 4801: gone
        !time 1
        torch off
        """)
        // The count is kept: a new process reads it when the service starts.
        FloatWatchService.fishCount = 0
        Robolectric.buildService(FloatWatchService::class.java).create()
        // fish answers 1 even though the field was set to 0, so create restored it.
        assertEquals(1, p.call("roth/float", "fish").value)
    }

    @Test fun watchesGetTheTextAndTheFile() {
        // With no watch connected, watchSend answers false and watchNodes is empty.
        assertEquals(false, p.call("roth/float", "watchSend", mapOf("text" to "Клюёт")).value)
        assertEquals(emptyList<String>(), p.call("roth/float", "watchNodes").value)
        val file = File(p.app.cacheDir, "n.txt").apply { writeText("улов") }
        // Each !watch node gets the text and then the file. The 8 bytes are улов in UTF-8: four
        // Cyrillic letters of two bytes each.
        assertEquals(listOf("watch w1 got /roth/text: Клюёт", "watch w1 got /roth/file: 8 bytes",
            "watch w2 got /roth/text: Клюёт", "watch w2 got /roth/file: 8 bytes", "<- true"),
            h.lines("!watch w1", "!watch w2", """roth/float watchSend {"path":"$file","text":"Клюёт"}"""))
        assertEquals(listOf("w1", "w2"), p.call("roth/float", "watchNodes").value)
        // Watches.connected is shared between tests, so it is emptied here.
        Watches.connected.clear()
    }

    // The camera's bites ring the same alarm.
    @Test fun aDipInTheRegionIsOneBiteWhileArmed() {
        // Starting twice answers 0 both times. The armed dip gives level 0.5490196078431373, which
        // is 140/255, the fall from 200 to 60, and it bites once while the dip stays. A frame of
        // 160 bites only after sensitivity is raised to 0.9. While disarmed, the frame of 60 is
        // ignored. After roi moves to the top-left corner, the dip at 0.3 lies outside it and
        // nothing is sent.
        h.check("""
        roth/float settings {"quiet":false,"flash":false}
        <- true
        roth/floatcam start
        <- 0
        roth/floatcam start
        <- 0
        !frame 200
        -> roth/floatcam level {"level": 0.0}
        roth/floatcam arm {"on":true}
        <- true
        !time 0.2
        !frame 200 0.3 0.3 0.4 0.4 60
        -> roth/floatcam level {"level": 0.5490196078431373}
        -> roth/floatcam bite {"power": 0.5490196078431373}
        tone 28 for 800 ms
        vibration
        notification 4802: Поклёвка! | Сила 0.5
        !frame 200 0.3 0.3 0.4 0.4 60
        !frame 200
        !frame 160
        roth/floatcam sensitivity {"value":0.9}
        <- true
        !frame 160
        -> roth/floatcam bite {"power": 0.1411764705882353}
        tone 28 for 800 ms
        notification 4802: Поклёвка! | Сила 0.1
        !frame 200
        roth/floatcam arm {"on":false}
        <- true
        !frame 60
        roth/floatcam arm {"on":true}
        <- true
        roth/floatcam roi {"x":0,"y":0,"w":0.2,"h":0.2}
        <- true
        !frame 200 0.3 0.3 0.4 0.4 60
        """)
        // snapshot answers JPEG bytes: ffd8ff is the JPEG start marker.
        assert(h.lines("roth/floatcam snapshot").single().matches(Regex("<- bytes\\(\\d+\\) ffd8ff.*")))
        // After stop, a frame sends nothing.
        assertEquals(listOf("<- true"), h.lines("roth/floatcam stop", "!frame 60"))
    }
}
