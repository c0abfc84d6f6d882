/*
 * Tests the voice bubble: showing it, expanding and updating its text, dragging it and keeping its
 * place.
 */
package com.zenratia.roth

import com.zenratia.roth.start.Host
import com.zenratia.roth.start.Phone

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceOverlayTest {
    /**
     * show answers true even without the overlay permission, but draws nothing until !grant
     * overlay; the bubble then sits at 24,240. A drag of 0,0 counts as a tap. A drag of 100,60
     * moves the bubble to 124,300, a place kept across hide and show until resetPos. An opacity of
     * 1.7 still shows alpha 1.0.
     */
    @Test fun bubbleShowsExpandsDragsAndRemembersItsPlace() = Host(Phone()).check("""
        roth/overlay show
        <- true
        !grant overlay
        roth/overlay show
        <- true
        window x=24 y=240 alpha=1.0: Рот
        roth/overlay expand {"text":"Слушаю","seconds":5}
        <- true
        window x=24 y=240 alpha=1.0: Слушаю | 5 с
        roth/overlay update {"text":"Готово"}
        <- true
        window x=24 y=240 alpha=1.0: Готово
        roth/overlay collapse
        <- true
        window x=24 y=240 alpha=1.0: Рот
        !drag 0 0
        -> roth/overlay tap null
        !drag 100 60
        window x=124 y=300 alpha=1.0: Рот
        roth/overlay hide
        <- true
        windows: none
        roth/overlay show
        <- true
        window x=124 y=300 alpha=1.0: Рот
        roth/overlay style {"dark":false,"opacity":1.7}
        <- true
        roth/overlay resetPos
        <- true
        window x=24 y=240 alpha=1.0: Рот
    """)
}
