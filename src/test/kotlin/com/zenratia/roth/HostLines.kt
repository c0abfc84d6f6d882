package com.zenratia.roth

import com.zenratia.roth.start.Host

import org.junit.Assert.assertEquals

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Feeds Host lines of the start; what it printed. */
fun Host.lines(vararg input: String): List<String> {
    val out = ByteArrayOutputStream()
    val console = System.out
    System.setOut(PrintStream(out, true, "UTF-8"))
    try { run(input.joinToString("\n").reader().buffered()) } finally { System.setOut(console) }
    // Robolectric's own trace of each broadcast is left out.
    return out.toString("UTF-8").lines().filter { it.isNotEmpty() && !it.startsWith("Intent = ") }
}

/** Lines that begin with "roth/" or "!" go to Host; the others are what it must print. */
fun Host.check(script: String) {
    val (input, output) = script.trimIndent().lines().filter { it.isNotEmpty() }
        .partition { it.startsWith("roth/") || it.startsWith("!") && !it.startsWith("!!") }
    assertEquals(output.joinToString("\n"), lines(*input.toTypedArray()).joinToString("\n"))
}
