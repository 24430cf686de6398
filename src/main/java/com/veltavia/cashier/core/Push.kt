package com.veltavia.cashier.core

import android.content.Context
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread

/**
 * Client side of FCM push. All firebase usage lives here. On a device without Google Play
 * Services the whole thing degrades to "no push"; [isAvailable] reports which case applies.
 */
object Push {
    private const val TAG = "Push"

    /** True when Google Play Services exist on this device (else no FCM possible). */
    fun isAvailable(context: Context): Boolean = try {
        // Any result other than SUCCESS, such as missing, outdated or disabled, counts as
        // unavailable.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS
    } catch (e: Throwable) {
        // Throwable rather than Exception, so a missing Play Services library also yields false
        // instead of a crash.
        false
    }

    /**
     * Fetch the current FCM token and register it with the API.
     * No-ops entirely when Play Services are absent or Firebase cannot initialize.
     */
    fun enroll(context: Context) {
        if (!isAvailable(context)) {
            Log.i(TAG, "Google Play Services unavailable — running without FCM wake")
            return
        }
        try {
            // The token arrives asynchronously, so enroll() returns before registration happens.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "Could not get FCM token: ${task.exception?.message}")
                        return@addOnCompleteListener
                    }
                    // A successful task with a null token is dropped without a log line.
                    val token = task.result ?: return@addOnCompleteListener
                    register(context, token)
                }
        } catch (t: Throwable) {
            Log.w(TAG, "FCM enroll failed: ${t.message}")
        }
    }

    /** Registers [token] with the API for the signed-in staff member, if any. */
    fun register(context: Context, token: String) {
        // Without a signed-in staff token nothing is sent, and the FCM token is not kept for
        // later.
        val staffToken = Settings(context).token ?: return
        // The network call runs on its own background thread.
        thread {
            try {
                ApiClient().registerPushToken(staffToken, token)
                Log.i(TAG, "Push token registered")
            } catch (e: Exception) {
                Log.w(TAG, "Push token registration failed: ${e.message}")
            }
        }
    }

}
