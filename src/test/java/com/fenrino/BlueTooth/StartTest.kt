/*
 * Checks that setup moves the task to the back, turns Bluetooth on and starts the web server with
 * status "started", and that Back does not finish the activity.
 */
package com.fenrino.BlueTooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : Host() {

    @Test
    fun startsBehindWithBluetoothOnAndServesTheWeb() {
        start()
        assertTrue(shadowOf(app.get()).isTaskMovedToBack)
        assertTrue(adapter.isEnabled)
        assertEquals("started", http("?Command=Status"))
        app.get().onBackPressed()
        assertFalse(app.get().isFinishing)
    }
}
