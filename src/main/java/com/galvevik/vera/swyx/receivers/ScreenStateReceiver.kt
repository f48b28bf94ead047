/*
 * Forwards screen-on and screen-off broadcasts to a listener. register builds a filter for the two
 * screen actions and attaches this receiver to the given context, onReceive maps each action to
 * its callback, and unregister detaches it again.
 */
package com.galvevik.vera.swyx.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class ScreenStateReceiver(private val listener: ScreenStateListener) : BroadcastReceiver() {

    interface ScreenStateListener {
        fun onScreenTurnedOff()
        fun onScreenTurnedOn()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action matches no branch, so the listener is not called.
        when (intent?.action) {
            Intent.ACTION_SCREEN_ON -> listener.onScreenTurnedOn()
            Intent.ACTION_SCREEN_OFF -> listener.onScreenTurnedOff()
        }
    }

    fun register(context: Context) {
        //Register broadcast receiver
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        context.registerReceiver(this, filter)
    }

    fun unregister(context: Context) {
        context.unregisterReceiver(this)
    }

}
