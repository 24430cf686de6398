/*
 * Reacts to Firebase push events. A message only restarts the realtime service, and only when a
 * session is saved. A new token is handed to Push.register. Each handler initialises Hub first,
 * because the process may start without App.
 */
package com.veltavia.cashier.core

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// A push message only wakes the app; the realtime service does the actual work.
class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Hub.init(applicationContext)
        if (!Hub.settings.isLoggedIn()) return

        Log.i(TAG, "Wake received — ensuring realtime is connected")
        RealtimeService.start(applicationContext)
    }

    /**
     * Runs regardless of login state, so token handling is left to Push.register.
     */
    override fun onNewToken(token: String) {
        Hub.init(applicationContext)
        Push.register(applicationContext, token)
    }

    companion object {
        private const val TAG = "Fcm"
    }
}
