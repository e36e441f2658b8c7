/*
 * Bridges a BluetoothSPP serial link to shared fields on TinyWebServer, with the activity kept in
 * the background. A timer polls those fields every 100 ms for a pending command (list devices,
 * connect, disconnect, status), runs it on `bt`, writes any result into webServerData, sets
 * workStatus to "Ready" and clears the command fields. BluetoothSPP callbacks update BtStatus and
 * lastDevice, collect received messages in scanData, play optional sounds and send broadcasts
 * whose action and extra key come from TinyWebServer. onCreate wires the listeners and starts the
 * timer before it starts the local server, but it finishes early if no Bluetooth adapter exists.
 */
package com.fenrino.BlueTooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.akexorcist.bluetotohspp.library.BluetoothSPP

import com.fenrino.BlueTooth.utils.MyBroadcastReceiver

import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity(), BluetoothSPP.OnDataReceivedListener,
    BluetoothSPP.BluetoothConnectionListener, BluetoothSPP.BluetoothStateListener {

    /**
     * Created in StartControllTimer and cancelled in onDestroy; its task runs on the timer's own
     * thread, not the main thread.
     */
    private var ControllTimer : Timer? = null
    /**
     * Each sound request replaces this with a new player, which is released when its playback
     * completes.
     */
    private var mMediaPlayer: MediaPlayer? = null
    private val mMessageReceiver: BroadcastReceiver = MyBroadcastReceiver()

    /**
     * Each tick handles at most one command, because commandValue is cleared at the end of the
     * tick.
     */
    fun StartControllTimer() {

        ControllTimer = Timer()
        ControllTimer!!.schedule(object : TimerTask() {

            override fun run() {

                // Broadcasts the pending text once and then clears it, so it is not re-sent every
                // 100 ms.
                if (TinyWebServer.startBroadcastTimerMsg!="") {
                    SendTheBroadCast(TinyWebServer.startBroadcastTimerMsg)
                    TinyWebServer.startBroadcastTimerMsg = ""
                }

                // Retries the autoconnect address on every tick while the link is started, failed
                // or disconnected, but not while connecting, so no second connect overlaps one in
                // progress.
                if (TinyWebServer.autoconnect!="" && BtStatus!="connected" && BtStatus!="connecting") {
                    bt.connect(TinyWebServer.autoconnect)
                }


                if(TinyWebServer.commandValue!="") {

                    if(TinyWebServer.commandValue == "ListDevices") {
                        ListDevices()
                    }
                                      
                    if(TinyWebServer.commandValue == "Connect") {

                        // If the requested address is already the last connected device, the
                        // disconnect and reconnect are skipped, and the tick only waits 500 ms
                        // before reporting Ready.
                        if(TinyWebServer.lastDevice!=TinyWebServer.commandData) {
                            bt.disconnect()
                            Thread.sleep(500)
                            bt.connect(TinyWebServer.commandData)
                        }
                        // Ready is reported after a fixed wait, whether or not the connect
                        // succeeded; the outcome arrives later through the connection callbacks.
                        Thread.sleep(500)
                        TinyWebServer.workStatus = "Ready"
                    }
                    if(TinyWebServer.commandValue == "DisConnect") {
                        bt.disconnect()
                        Thread.sleep(500)
                        // Clearing lastDevice means a later Connect to the same address takes the
                        // reconnect path.
                        TinyWebServer.lastDevice = ""
                        TinyWebServer.workStatus = "Ready"
                    }

                    if(TinyWebServer.commandValue == "Status") {
                        // Appends the status to whatever webServerData already holds rather than
                        // replacing it.
                        TinyWebServer.webServerData = TinyWebServer.webServerData + BtStatus
                        TinyWebServer.workStatus = "Ready"
                    }


                    // Clearing these fields marks the command as consumed for the next tick.
                    TinyWebServer.statusData = ""
                    TinyWebServer.commandData = ""
                    TinyWebServer.commandValue = ""

                }

            }
        }, 100, 100)

    }

    var bt: BluetoothSPP = BluetoothSPP(
        this
    )
    /**
     * Takes the values "started", "connecting", "connected", "disconnected" or "failed"; the
     * callbacks set it and the timer reads it.
     */
    private var BtStatus = "started"
    /**
     * Vibrates for 500 ms when the device has a vibrator.
     */
    fun vibratePhone() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) { // Vibrator availability checking
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(500)
                //deprecated in API 26
            }
        }
    }

    /**
     * Nothing is sent unless both the action and the extra key have been set through the
     * IntentAction and IntentPutExtra commands.
     */
    private fun SendTheBroadCast(what:String) {
        if(TinyWebServer.intentAction!="" && TinyWebServer.intentPutExtra!="") {
            val intent = Intent()
            intent.action = TinyWebServer.intentAction
            intent.putExtra(TinyWebServer.intentPutExtra, what)
            sendBroadcast(intent)
        }
    }

    /**
     * Matching is by substring of soundsToPlay, so "connect,beep" enables those two sounds, and
     * "disconnect" alone also enables the connect sound.
     */
    private fun PlaySound(what:String) {

        var SoundsToPlay = TinyWebServer.soundsToPlay

        if(what=="connect" && SoundsToPlay.contains("connect")) {
            mMediaPlayer = MediaPlayer.create(
                this,
                R.raw.connect
            )
            mMediaPlayer!!.isLooping = false
            mMediaPlayer!!.start()
        }
        if(what=="disconnect" && SoundsToPlay.contains("disconnect")) {
            mMediaPlayer = MediaPlayer.create(
                this,
                R.raw.disconnect
            )
            mMediaPlayer!!.isLooping = false
            mMediaPlayer!!.start()
        }
        if(what=="err" && SoundsToPlay.contains("err")) {
            mMediaPlayer = MediaPlayer.create(
                this,
                R.raw.err
            )
            mMediaPlayer!!.isLooping = false
            mMediaPlayer!!.start()
        }
        if(what=="beep" && SoundsToPlay.contains("beep")) {
            mMediaPlayer = MediaPlayer.create(
                this,
                R.raw.beep
            )
            mMediaPlayer!!.isLooping = false
            mMediaPlayer!!.start()
        }
        mMediaPlayer?.setOnCompletionListener { it.release() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
		
        // The receiver only gets broadcasts whose action equals the package name.
        val filter = IntentFilter()
        filter.addAction(packageName)
        registerReceiver(mMessageReceiver, filter)

        bt.setupService()
        bt.startService(false)

        // Returning here keeps the listeners, the timer and the server from starting on a device
        // without an adapter.
        if (!bt.isBluetoothAvailable) {
            Toast.makeText(
                this,
                "Bluetooth adapter not available on this device",
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }
        bt.setOnDataReceivedListener(this)
        bt.setBluetoothConnectionListener(this)
        bt.setBluetoothStateListener(this)

        StartControllTimer()

        // Sends the task to the background right after setup, so the app runs without staying on
        // screen.
        this.moveTaskToBack(true)

        // Binds the server to the loopback address, so it is reachable only from this device.
        TinyWebServer.startServer("127.0.0.1",9030)

    }

    /**
     * Backgrounds instead of finishing, which keeps the timer and the Bluetooth service alive.
     */
    override fun onBackPressed() {
        this.moveTaskToBack(true)
    }

    override fun onStart() {
        super.onStart()

        //Check Bluetooth Enabled

        if (!bt.isBluetoothEnabled) {
            bt.enable()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        bt.stopService()
        unregisterReceiver(mMessageReceiver)
        ControllTimer?.cancel()
    }

    /**
     * Appends each bonded device as "address,name;", so two devices give "A,Name1;B,Name2;". Ready
     * is set even when there are none.
     */
    fun ListDevices() {

        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices =
            mBluetoothAdapter.bondedDevices
        if (pairedDevices.size > 0) {
            // There are paired devices. Get the name and address of each paired device.
            for (device in pairedDevices) {
                val deviceName = device.name
                val deviceHardwareAddress = device.address // MAC address

                TinyWebServer.webServerData =
                        TinyWebServer.webServerData + deviceHardwareAddress + "," + deviceName + ";"

            }
        }
        TinyWebServer.workStatus = "Ready"
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // 384: result of the device chooser
        if (requestCode == 384 && resultCode == Activity.RESULT_OK && data != null) {
            val mac = data.getStringExtra("device_address")
            if (mac != null) {
                bt.connect(mac)
            }
        }
    }

    /**
     * Messages are joined with ";": "123" and then "456" give "123;456". Each message is also
     * broadcast on its own.
     */
    override fun onDataReceived(data: ByteArray, message: String) {
        PlaySound("beep")
        if(TinyWebServer.scanData!="")
            TinyWebServer.scanData = TinyWebServer.scanData + ";"

        TinyWebServer.scanData = TinyWebServer.scanData + message
        SendTheBroadCast(message)
    }

    override fun onDeviceConnected(name: String?, address: String?) {
        BtStatus = "connected"
        // A null address is stored as an empty string.
        TinyWebServer.lastDevice = address ?: ""
        PlaySound("connect")
        SendTheBroadCast("connected")
    }

    override fun onDeviceDisconnected() {
        BtStatus = "disconnected"
        TinyWebServer.lastDevice = ""
        vibratePhone()
        PlaySound("disconnect")
        SendTheBroadCast("disconnected")
    }

    /**
     * A failed status lets the timer retry the autoconnect address on its next tick.
     */
    override fun onDeviceConnectionFailed() {
        BtStatus = "failed"
        SendTheBroadCast("failed")
    }

    override fun onServiceStateChanged(state: Int) {
        // 2: service is connecting
        if (state == 2) {
            BtStatus = "connecting"
            vibratePhone()
        }
    }
}
