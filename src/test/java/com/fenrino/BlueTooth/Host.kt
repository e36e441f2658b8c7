package com.fenrino.BlueTooth

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper

import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

import java.net.URL
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
abstract class Host {

    val scanner = "00:11:22:33:44:55"
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice(scanner)
    // Robolectric's one client socket, that every link gets
    val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    val sounds = mutableListOf<ShadowMediaPlayer>()
    lateinit var app: ActivityController<MainActivity>

    fun start() {
        // Every sound lasts 500 ms and is prepared with no delay, so one second of looper time
        // ends any beep.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // Keeps each created player, so tests can check which resources were played and their end
        // state.
        ShadowMediaPlayer.setCreateListener { _, player -> sounds += player }
        shadowOf(device).setName("Scanner")
        shadowOf(adapter).setBondedDevices(setOf(device))
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun http(query: String) = URL("http://127.0.0.1:9030/$query").readText()

    fun broadcast(data: String) {
        app.get().sendBroadcast(Intent(app.get().packageName).putExtra("MyData", data))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // the app's broadcasts, as the tests set them
    fun results() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == "Result" }.map { it.getStringExtra("Text") }

    fun waitFor(what: () -> Boolean) {
        // Checks up to 100 times, 50 ms apart, about five seconds in all, then fails the test.
        repeat(100) { if (what()) return; Thread.sleep(50) }
        fail("timed out")
    }
}
