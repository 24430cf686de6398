package com.veltavia.cashier.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Restarts the realtime service when a logged-in session exists.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Hub is initialised before settings are read. Without a login, the service is not
        // started.
        Hub.init(context.applicationContext)
        if (Hub.settings.isLoggedIn()) {
            RealtimeService.start(context.applicationContext)
        }
    }
}
