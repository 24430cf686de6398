package com.veltavia.cashier

import android.app.Application
import android.content.Context
import com.veltavia.cashier.core.Hub
import com.veltavia.cashier.core.Push

// Composition root: sets up the shared Hub and records whether push is available.
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Hub is initialised first because the push check stores its result on it.
        Hub.init(this)
        Hub.fcmAvailable = Push.isAvailable(this)
    }
}
