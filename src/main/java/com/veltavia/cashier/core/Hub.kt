/*
 * Holds the app-wide Settings, NotificationStore and Sound instances, created once by init, and
 * relays new notifications and connection-state changes to registered listener lambdas. Any thread
 * may call the emit methods, and delivery is posted to the main looper. Each listener list has its
 * own lock, held only while the list is copied, so callbacks run unlocked and may add or remove
 * listeners. The lateinit fields must not be read before init runs.
 */
package com.veltavia.cashier.core

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Тонкий EventBus, связывающий фоновый сервис с главной активностью. */
object Hub {
    lateinit var settings: Settings
        private set
    lateinit var store: NotificationStore
        private set
    lateinit var sound: Sound
        private set

    /** true = FCM доступен на устройстве. */
    @Volatile
    var fcmAvailable: Boolean = false

    /** true = пользователь сейчас в приложении (Activity на экране). */
    @Volatile
    var uiVisible: Boolean = false

    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var connState: RealtimeClient.State = RealtimeClient.State.DISCONNECTED
        private set

    private val notifListeners = mutableListOf<(Notification) -> Unit>()
    private val stateListeners = mutableListOf<(RealtimeClient.State) -> Unit>()

    fun init(context: Context) {
        // Repeat calls return here and keep the first instances.
        if (::settings.isInitialized) return
        settings = Settings(context)
        store = NotificationStore(context)
        sound = Sound(context)
    }

    /** Доставка слушателям — на главный поток. */
    fun emitNotification(n: Notification) {
        main.post { synchronized(notifListeners) { notifListeners.toList() }.forEach { it(n) } }
    }

    fun setConnState(s: RealtimeClient.State) {
        // Set before posting, so the getter already returns the new state when listeners run.
        connState = s
        main.post { synchronized(stateListeners) { stateListeners.toList() }.forEach { it(s) } }
    }

    fun addNotificationListener(l: (Notification) -> Unit) {
        synchronized(notifListeners) { notifListeners.add(l) }
    }

    fun removeNotificationListener(l: (Notification) -> Unit) {
        synchronized(notifListeners) { notifListeners.remove(l) }
    }

    fun addStateListener(l: (RealtimeClient.State) -> Unit) {
        synchronized(stateListeners) { stateListeners.add(l) }
    }

    fun removeStateListener(l: (RealtimeClient.State) -> Unit) {
        synchronized(stateListeners) { stateListeners.remove(l) }
    }
}
