/*
 * Loops until the wall-clock deadline, and each turn advances the main looper 50 ms and sleeps 50
 * ms, so the app's posted timers keep firing. The scans are written into the socket's input on the
 * first turn that finds it connected.
 */
package com.fenrino.BlueTooth

import android.os.Looper

import org.junit.Test
import org.robolectric.Shadows.shadowOf

import java.time.Duration

// The start (README): runs the app for -Dseconds; the scanner sends each of -Dscans once linked
class Launch : Host() {

    @Test
    fun run() {
        start()
        // An unset property splits to a single empty string, which the filter removes, so no scans
        // are sent.
        var scans = System.getProperty("scans", "").split(",").filter { it != "" }
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "60").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (socket.isConnected) {
                for (scan in scans) shadowOf(socket).inputStreamFeeder.write("$scan\r\n".toByteArray())
                shadowOf(socket).inputStreamFeeder.flush()
                // Emptied so the scans are fed only once, even if the link is made again.
                scans = listOf()
            }
            Thread.sleep(50)
        }
    }
}
