/*
 * Walks one session. It sets the Result action, the Text extra and the beep sound by broadcast,
 * lists the bonded devices, connects to the scanner twice and feeds two lines. It then checks the
 * broadcasts, the sounds, the HTTP scan buffer, the vibration and the statuses, ending with a
 * failed reconnect.
 */
package com.fenrino.BlueTooth

import android.os.Looper
import android.os.Vibrator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State.END

import java.time.Duration

class LinkTest : Host() {

    @Test
    fun listsLinksScansAndDrops() {
        start()
        val reader = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(reader).setName("Reader")
        shadowOf(adapter).setBondedDevices(setOf(device, reader))
        broadcast("Command=IntentAction&Value=Result")
        broadcast("Command=ListDevices") // not broadcast: no IntentPutExtra yet
        Thread.sleep(300)
        for (command in listOf("IntentPutExtra&Value=Text", "SetSound&Value=beep", "ListDevices")) broadcast("Command=$command")
        // Each bonded device appears as "address,name;", in the order the devices were bonded.
        val devices = "$scanner,Scanner;66:77:88:99:AA:BB,Reader;"
        assertEquals(devices, http("?Command=ListDevices"))

        // Connect to the linked device keeps the link; lines beep (the one sound set) and are kept
        http("?Command=Connect&Value=$scanner")
        // A second Connect to the device already linked must not relink, so the status is still
        // "connected".
        http("?Command=Connect&Value=$scanner")
        assertEquals("connected", http("?Command=Status"))
        // One line ends with CRLF and the other with LF only; both must come out as separate
        // scans.
        shadowOf(socket).inputStreamFeeder.write("A1\r\nB2\n".toByteArray())
        // The device list from the last ListDevices comes first, then the link, then one result
        // per line.
        waitFor { results() == listOf(devices, "connected", "A1", "B2") }
        assertEquals(listOf(R.raw.beep, R.raw.beep), sounds.map { it.sourceResId })
        // An empty query returns the kept scans joined by ";" and clears them, so the next read
        // gives "".
        assertEquals("A1;B2", http(""))
        assertEquals("", http(""))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the vibration on connecting and the beeps end
        assertTrue(sounds.all { it.state == END })
        http("?Command=DisConnect")
        assertTrue(shadowOf(app.get().getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals("disconnected", http("?Command=Status"))
        // Robolectric's socket stays closed: the next link fails
        http("?Command=Connect&Value=$scanner")
        // Skips the four results already checked above.
        assertEquals(listOf("disconnected", "failed"), results().drop(4))
        assertEquals("failed", http("?Command=Status"))
    }
}
