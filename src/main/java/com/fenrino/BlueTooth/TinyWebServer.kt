/*
 * Keeps the strings that the activity, the broadcast receiver and the web server hand to each
 * other, and runs a plain HTTP server on a daemon thread. Each request's query is URL-decoded. A
 * query containing Command= goes to MyBroadcastReceiver.RunCommand and is answered with
 * webServerData; any other query is answered with scanData. The field that was sent is then
 * emptied, so each answer goes out once.
 */
package com.fenrino.BlueTooth

import com.fenrino.BlueTooth.utils.MyBroadcastReceiver

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder

import kotlin.concurrent.thread

// State shared by MainActivity and MyBroadcastReceiver, and the web server that takes their commands
object TinyWebServer {

    var startBroadcastTimerMsg = ""
    var commandValue = ""
    var commandData = ""
    var lastDevice = ""
    /**
     * Volatile so that the loop in WaitForit sees a value set on another thread.
     */
    @Volatile var workStatus = ""
    var webServerData = ""
    var statusData = ""
    var intentAction = ""
    var intentPutExtra = ""
    var soundsToPlay = ""
    var scanData = ""
    var autoconnect = ""

    // Waits until MainActivity's control timer has carried out the command
    fun WaitForit() {
        while (workStatus != "Ready") Thread.sleep(10)
        workStatus = ""
    }

    fun startServer(ip: String, port: Int) {
        thread(isDaemon = true) {
            val server = runCatching { ServerSocket(port, 50, InetAddress.getByName(ip)) }.getOrNull() ?: return@thread // served since an earlier start
            // If one request fails, it is dropped and the loop accepts the next.
            while (true) runCatching {
                server.accept().use { client ->
                    val reader = client.getInputStream().bufferedReader()
                    val target = reader.readLine()?.split(" ")?.getOrNull(1) ?: ""
                    while (!reader.readLine().isNullOrEmpty()) { }
                    // The request line "GET /?Command=Status HTTP/1.1" yields the query
                    // "Command=Status"; a target without ? yields an empty query, which is
                    // answered with scanData.
                    val query = URLDecoder.decode(target.substringAfter("?", ""), "UTF-8")
                    val answer = if (query.contains("Command=")) {
                        MyBroadcastReceiver.RunCommand(query)
                        webServerData.also { webServerData = "" }
                    } else {
                        scanData.also { scanData = "" }
                    }
                    val body = answer.toByteArray()
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n" +
                        "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray() + body)
                }
            }
        }
    }
}
