/*
 * Checks three stages of a device picked through the activity result with request code 384. First
 * the device is linked, then it stays linked through pause and stop, and on destroy the socket is
 * closed and no receiver is left registered.
 */
package com.fenrino.BlueTooth

import android.app.Activity
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChooserTest : Host() {

    @Test
    fun chosenDeviceIsLinkedUntilTheAppIsDestroyed() {
        start()
        // Holds the socket's connect, so that the status can be read while it is still
        // "connecting".
        shadowOf(socket).blockConnect()
        shadowOf(app.get()).callOnActivityResult(384, Activity.RESULT_OK, Intent().putExtra("device_address", scanner))
        assertEquals("connecting", http("?Command=Status"))
        shadowOf(socket).unblockConnect()
        waitFor { http("?Command=Status") == "connected" }
        app.pause().stop()
        assertEquals("connected", http("?Command=Status"))
        app.destroy()
        assertFalse(socket.isConnected)
        assertEquals(listOf<Any>(), shadowOf(app.get().application).registeredReceivers)
    }
}
