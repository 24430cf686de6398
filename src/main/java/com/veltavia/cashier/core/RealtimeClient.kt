/*
 * Keeps one WebSocket open to the realtime address stored in Settings and turns its JSON "ready"
 * and "notification" frames into callbacks. connect() builds the dial URL from Settings fields and
 * attaches a fresh Listener. That Listener's callbacks feed handle(), or scheduleReconnect(),
 * which sleeps on a daemon thread and then calls connect() again. The stored lastSeq cursor is
 * shared with the server: it is sent on each dial and moved forward after each delivered
 * notification. The stopped flag and the identity of the live listener decide whether a closed
 * socket leads to another dial.
 */
package com.veltavia.cashier.core

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Raw-WebSocket client to the backend's realtime gateway.
 *
 * Lifecycle: [start] connects; drops reconnect with capped exponential backoff + jitter.
 * Every notification is acked and de-duplicated by seq via the [Settings.lastSeq] cursor
 * (advanced before the ack is sent).
 */
class RealtimeClient(private val settings: Settings) {

    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    var onNotification: ((Notification) -> Unit)? = null
    var onState: ((State, String?) -> Unit)? = null

    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a quiet socket is not dropped; the
     * 25-second pings keep it checked instead.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    @Volatile private var state: State = State.DISCONNECTED
    @Volatile private var stopped = false
    /**
     * Counts dials since the last successful open; onOpen and reconnectNow reset it to 0, which
     * restarts backoff at about one second.
     */
    @Volatile private var attempt = 0
    private var ws: WebSocket? = null
    /** The listener of the latest dial; callbacks of a socket dropped by [reconnectNow] are ignored. */
    @Volatile private var live: Listener? = null

    fun start() { stopped = false; connect() }

    fun stop() {
        stopped = true
        // stopped is set before closing, so the listener's onClosed sees it and schedules no
        // reconnect.
        try { ws?.close(1000, "bye") } catch (e: Exception) {}
        ws = null
        setState(State.DISCONNECTED, "stopped")
    }

    /** Immediate reconnect; no-op when connected. */
    fun reconnectNow() {
        if (state == State.CONNECTED) return
        attempt = 0
        // Clearing live before cancelling makes the old socket's onFailure skip scheduleReconnect,
        // so only the dial made by connect() below survives.
        live = null
        try { ws?.cancel() } catch (e: Exception) {}
        connect()
    }

    private fun connect() {
        if (stopped) return
        if (!settings.isLoggedIn() || settings.realtimeUrl.isNullOrEmpty()) {
            setState(State.DISCONNECTED, "not signed in"); return
        }
        // Trust gate: never dial a host outside the allow-list. Checked on every dial —
        // start(), reconnectNow() and the backoff timer all funnel here.
        if (!Endpoints.isAllowedRealtimeUrl(settings.realtimeUrl)) {
            Log.e(TAG, "Refusing untrusted realtime address: ${settings.realtimeUrl}")
            // With the address cleared, later dials take the "not signed in" branch until a new
            // address is stored.
            settings.realtimeUrl = null
            setState(State.DISCONNECTED, "untrusted url"); return
        }
        setState(State.CONNECTING, null)

        val base = settings.realtimeUrl!!.trimEnd('/')
            .let {
                when {
                    it.startsWith("https://") -> "wss://" + it.substring("https://".length)
                    it.startsWith("http://") -> "ws://" + it.substring("http://".length)
                    else -> it
                }
            }
        val url = StringBuilder("$base/ws")
            .append("?companyId=").append(enc(settings.companyId))
            .append("&token=").append(enc(settings.clientToken ?: ""))
            .append("&client=android").append("&deviceId=").append(enc(settings.deviceId))
        // A cursor of 0 means nothing has been seen yet, so the parameter is left out.
        if (settings.lastSeq > 0) url.append("&lastSeq=").append(settings.lastSeq)

        val req = Request.Builder().url(url.toString()).build()
        ws = client.newWebSocket(req, Listener().also { live = it })
    }

    private fun handle(text: String) {
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optString("kind")) {
            "ready" -> {
                val head = m.optLong("lastSeq")
                // The server head is adopted only while the cursor is still 0, so a new device
                // starts at the current head; an existing cursor is never moved back.
                if (settings.lastSeq == 0L && head > 0) settings.lastSeq = head
                Log.i(TAG, "Ready (head=$head)")
            }
            "notification" -> {
                val seq = m.optLong("seq")
                // For example, with lastSeq 42, seq 42 is dropped unacked and seq 43 is delivered.
                if (seq <= settings.lastSeq) return  // duplicate / replay overlap
                val msg = m.optString("message")
                val type = m.optString("type")
                val replay = m.optBoolean("replay", false)
                // Replayed items keep the server's timestamp when it is positive; live items are
                // stamped on arrival.
                val ts = if (replay) {
                    val serverTs = m.optLong("ts")
                    if (serverTs > 0) serverTs else System.currentTimeMillis()
                } else {
                    System.currentTimeMillis()
                }
                val notification = Notification(seq, msg, type, ts, replay)
                try { onNotification?.invoke(notification) } catch (e: Exception) {
                    Log.e(TAG, "handler", e)
                }
                // This runs even if the handler threw, so a failing handler never causes the same
                // seq to be handled twice.
                settings.lastSeq = seq
                try { ws?.send("""{"kind":"ack","seq":$seq}""") } catch (e: Exception) {}
            }
        }
    }

    private fun scheduleReconnect(reason: String) {
        setState(State.DISCONNECTED, reason)
        if (stopped) return
        attempt++
        val base = min(1000.0 * 2.0.pow(min(attempt - 1, 5)), MAX_BACKOFF_MS).toLong()
        // The delay falls between base/2 and base: for base 4000 it is 2000 to 4000 ms. The base
        // runs 1000, 2000, 4000 and so on, reaching 32000 at attempt 6, which the cap cuts to
        // 30000.
        val delay = base / 2 + Random.nextLong(base / 2 + 1)
        Thread {
            try { Thread.sleep(delay) } catch (e: InterruptedException) { return@Thread }
            // Checked again because stop(), another dial or a successful connect may have happened
            // during the sleep.
            if (!stopped && state == State.DISCONNECTED) connect()
        }.apply { isDaemon = true; start() }
    }

    /**
     * onState runs on whichever thread calls this (an OkHttp callback, the caller of start or
     * stop, or the backoff thread), and its exceptions are swallowed.
     */
    private fun setState(s: State, detail: String?) {
        state = s
        try { onState?.invoke(s, detail) } catch (e: Exception) {}
    }

    /**
     * A null value is encoded as an empty string.
     */
    private fun enc(value: String?): String = URLEncoder.encode(value ?: "", "UTF-8")

    companion object {
        private const val TAG = "Realtime"
        private const val MAX_BACKOFF_MS = 30_000.0
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            attempt = 0
            setState(State.CONNECTED, null)
            Log.i(TAG, "Connected (lastSeq=${settings.lastSeq})")
        }
        override fun onMessage(webSocket: WebSocket, text: String) { handle(text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replying to the server's close completes the closing handshake, so onClosed follows.
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Only the latest dial's listener may reconnect; stale sockets end quietly.
            if (!stopped && live === this) scheduleReconnect(reason)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!stopped && live === this) scheduleReconnect(t.message ?: "failure")
        }
    }
}
