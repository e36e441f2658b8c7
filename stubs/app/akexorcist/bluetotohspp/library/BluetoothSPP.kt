// Stand-in for the Bluetooth serial (SPP) library, which no registry serves: the members MainActivity
// calls, on Android's Bluetooth API. A link hands on each line (ended by CR and/or LF) the device sends.
package app.akexorcist.bluetotohspp.library

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context

import java.io.IOException
import java.util.UUID

import kotlin.concurrent.thread

class BluetoothSPP(context: Context) {

    interface OnDataReceivedListener {
        fun onDataReceived(data: ByteArray, message: String)
    }

    interface BluetoothConnectionListener {
        fun onDeviceConnected(name: String?, address: String?)
        fun onDeviceDisconnected()
        fun onDeviceConnectionFailed()
    }

    interface BluetoothStateListener {
        fun onServiceStateChanged(state: Int)
    }

    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val serial = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private var dataListener: OnDataReceivedListener? = null
    private var connectionListener: BluetoothConnectionListener? = null
    private var stateListener: BluetoothStateListener? = null
    private var server: BluetoothServerSocket? = null
    @Volatile private var socket: BluetoothSocket? = null

    val isBluetoothAvailable: Boolean get() = adapter != null
    val isBluetoothEnabled: Boolean get() = adapter?.isEnabled == true

    fun enable() = adapter?.enable()

    fun setOnDataReceivedListener(listener: OnDataReceivedListener) { dataListener = listener }
    fun setBluetoothConnectionListener(listener: BluetoothConnectionListener) { connectionListener = listener }
    fun setBluetoothStateListener(listener: BluetoothStateListener) { stateListener = listener }

    /**
     * Does nothing in this stub, whereas the library's setupService creates the connection service
     * that startService and connect rely on.
     */
    fun setupService() { }

    fun startService(isAndroid: Boolean) {
        val adapter = adapter ?: return
        thread(isDaemon = true) {
            try {
                server = adapter.listenUsingRfcommWithServiceRecord("SPP", serial)
                val linked = server!!.accept()
                server!!.close()
                link(linked, linked.remoteDevice)
            } catch (e: IOException) {
            }
        }
    }

    fun stopService() {
        try { server?.close() } catch (e: IOException) { }
        disconnect()
    }

    fun connect(address: String) {
        val adapter = adapter ?: return
        // This stub reports only state 2, when connecting starts, whereas the library reports
        // every change of its service state to this listener.
        stateListener?.onServiceStateChanged(2)
        thread(isDaemon = true) {
            val linked = try {
                adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(serial).apply { connect() }
            } catch (e: Exception) {
                connectionListener?.onDeviceConnectionFailed()
                return@thread
            }
            link(linked, adapter.getRemoteDevice(address))
        }
    }

    fun disconnect() = drop(socket)

    private fun link(linked: BluetoothSocket, device: BluetoothDevice) {
        socket = linked
        connectionListener?.onDeviceConnected(device.name, device.address)
        try {
            linked.inputStream.bufferedReader().forEachLine {
                if (it != "") dataListener?.onDataReceived(it.toByteArray(), it)
            }
        } catch (e: IOException) {
        }
        drop(linked)
    }

    private fun drop(linked: BluetoothSocket?) {
        synchronized(this) {
            if (linked == null || linked !== socket) return
            socket = null
        }
        try { linked?.close() } catch (e: IOException) { }
        connectionListener?.onDeviceDisconnected()
    }
}
