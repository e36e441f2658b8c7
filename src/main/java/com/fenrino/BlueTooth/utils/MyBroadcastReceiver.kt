/*
 * Parses "Command=...&Value=..." strings and turns them into writes on TinyWebServer fields that
 * MainActivity's timer acts on. After a broadcast's command runs, the result text gathered in
 * webServerData moves to startBroadcastTimerMsg, and the timer broadcasts it on a later tick.
 */
package com.fenrino.BlueTooth.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenrino.BlueTooth.TinyWebServer

class MyBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) { // Get extra data included in the Intent
        if(intent != null) {

            // A missing extra becomes the string "null", which matches no command.
            val message = intent.getStringExtra("MyData").toString()
            RunCommand(message)

            TinyWebServer.startBroadcastTimerMsg = TinyWebServer.webServerData
            TinyWebServer.webServerData = ""

        }
    }

    companion object {
        // Carries out a command: a broadcast's MyData or a web request's query
        fun RunCommand(message: String) {
            var StrCommand = ""
            var StrValue = ""
            // "Command=Connect&Value=X" yields command "Connect" and value "X"; when a key
            // repeats, the last item wins.
            val lstItems = message.split("&")
            for (item in lstItems) {
                if(item.contains("Command="))
                    StrCommand = item.replace("Command=","")
                if(item.contains("Value="))
                    StrValue   = item.replace("Value=","")
            }

            // These configuration commands only store their value, which is read later when
            // broadcasting, autoconnecting or playing sounds.
            if (StrCommand == "IntentAction") {
                TinyWebServer.intentAction = StrValue
            }

            if (StrCommand == "IntentPutExtra") {
                TinyWebServer.intentPutExtra = StrValue
            }

            if (StrCommand == "Autoconnect") {
                TinyWebServer.autoconnect = StrValue
            }

            if (StrCommand == "SetSound") {
                TinyWebServer.soundsToPlay = StrValue
            }

            // commandValue is the hand-off to the activity's timer, which clears it after running
            // the command.
            if (StrCommand == "ListDevices") {
                TinyWebServer.commandValue = "ListDevices"
                TinyWebServer.WaitForit()
            }

            if (StrCommand == "DisConnect") {
                TinyWebServer.autoconnect = ""//Disconnect cancells autoconnect
                TinyWebServer.commandValue = "DisConnect"
                TinyWebServer.WaitForit()
            }

            if (StrCommand == "Status") {
                TinyWebServer.commandValue = "Status"
                TinyWebServer.WaitForit()
            }

            if (StrCommand == "Connect") {
                TinyWebServer.commandValue = "Connect"
                // The timer compares this address with lastDevice to decide whether to reconnect.
                TinyWebServer.commandData = StrValue
                TinyWebServer.WaitForit()
            }
        }
    }
}
