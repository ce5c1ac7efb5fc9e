/*
 * Shared helpers for the Robolectric tests: polling the main looper, reading a view's text,
 * starting stub programs as child JVMs and writing altered copies of their property files.
 */
package us.cylarex.plucker

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.util.Properties
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds. */
fun waitFor(seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // Throws IllegalStateException("timed out") once the deadline passes with done still
        // false.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives other threads, such as scans and stub processes, time to progress
        // between checks.
        Thread.sleep(20)
    }
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Starts a stand-in from stubs/ as the README does. */
fun startStub(vararg args: String): Process =
    ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path) + args)
        .redirectOutput(ProcessBuilder.Redirect.INHERIT)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

/** A copy of stubs/FIRMWARE.properties with some values changed. */
fun stubValues(firmware: String, vararg changes: Pair<String, String>): String {
    val values = Properties().apply { File("stubs/$firmware.properties").reader().use { load(it) } }
    changes.forEach { (k, v) -> values.setProperty(k, v) }
    // deleteOnExit removes the copy when the test JVM ends.
    val file = File.createTempFile(firmware, ".properties").apply { deleteOnExit() }
    file.writer().use { values.store(it, null) }
    return file.path
}
