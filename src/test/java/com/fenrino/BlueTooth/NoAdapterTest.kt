/*
 * Checks that with Bluetooth unsupported, MainActivity shows a toast saying the adapter is missing
 * and finishes. The activity is built directly, not through start().
 */
package com.fenrino.BlueTooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

class NoAdapterTest : Host() {

    @Test
    fun saysSoAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Bluetooth adapter not available on this device", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
