/*
 * Checks that an Autoconnect broadcast links the scanner without any Connect command, and that
 * DisConnect then leaves the status at disconnected.
 */
package com.fenrino.BlueTooth

import org.junit.Assert.assertEquals
import org.junit.Test

class AutoconnectTest : Host() {

    @Test
    fun linksWithoutConnectUntilDisConnect() {
        start()
        broadcast("Command=Autoconnect&Value=$scanner")
        waitFor { http("?Command=Status") == "connected" }
        http("?Command=DisConnect")
        Thread.sleep(500)
        assertEquals("disconnected", http("?Command=Status"))
    }
}
