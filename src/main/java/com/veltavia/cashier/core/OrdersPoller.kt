package com.veltavia.cashier.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Periodically fetches the active order list (every [POLL_MS]) and hands it to [onUpdate]
 * on the main thread.
 */
class OrdersPoller(private val settings: Settings) {
    private val api = ApiClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private var loop: Job? = null
    var onUpdate: ((ApiClient.ActiveOrders) -> Unit)? = null

    /** Fetch immediately, then every [POLL_MS]. */
    fun start() {
        // A second start() while the loop exists is ignored, so at most one polling loop runs per
        // poller.
        if (loop != null) return
        loop = scope.launch {
            while (true) {
                refresh()
                // The wait starts after refresh() returns, so ticks are 15 s plus fetch time
                // apart; stop() cancels the loop during this delay.
                delay(POLL_MS)
            }
        }
    }

    fun stop() { loop?.cancel(); loop = null }

    /** Fire one refresh now. */
    fun refreshSoon() { scope.launch { refresh() } }

    private val refreshing = AtomicBoolean(false)

    private suspend fun refresh() {
        // Reentrancy guard: one in-flight fetch at a time; an overlapping request is skipped
        // (the next tick re-syncs).
        if (!settings.isLoggedIn() || !refreshing.compareAndSet(false, true)) return
        try {
            // A null token throws here and is swallowed by the catch below, like any failed fetch.
            val data = withContext(Dispatchers.IO) { api.activeOrders(settings.token!!) }
            // Marshal to the main thread — the consumer updates Views.
            main.post { onUpdate?.invoke(data) }
        } catch (e: Exception) {
            // Non-fatal: the next tick will retry.
        } finally { refreshing.set(false) }
    }

    /**
     * The scope is cancelled, so later start() or refreshSoon() calls launch nothing; the poller
     * cannot be reused.
     */
    fun dispose() { stop(); scope.cancel() }

    companion object { private const val POLL_MS = 15_000L }
}
