package com.zenratia.roth

import com.zenratia.roth.start.Phone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startedAppAnswersVibroHas() {
        val phone = Phone()
        assertEquals(true, phone.call("roth/vibro", "has").value)
    }
}
