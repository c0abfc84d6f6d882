// The start (not a test): runs the app in Robolectric as the phone and reads, line by line, what
// the Dart UI would call. Robolectric runs only under its JUnit runner, so main runs StartRun.
package com.zenratia.roth.start

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test fun run() {
        Host(Phone()).run(System.`in`.bufferedReader())
    }
}

object StartMain {
    @JvmStatic fun main(args: Array<String>) {
        val r = JUnitCore.runClasses(StartRun::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}
