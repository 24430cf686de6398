package com.veltavia.cashier

import com.veltavia.cashier.core.Notification
import com.veltavia.cashier.core.NotificationStore
import com.veltavia.cashier.core.RealtimeClient
import com.veltavia.cashier.core.Settings
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun storeIsIdempotentNewestFirstAndDropsExpiredAtLoad() {
        val now = System.currentTimeMillis()
        val store = NotificationStore(app)
        val a = Notification(1, "a", "waiter", now)
        val b = Notification(2, "b", "bill", now)
        for (n in listOf(a, b, a.copy(message = "again"), Notification(3, "old", "order", now - 86_400_001))) store.add(n)
        assertEquals(listOf(3L, 2, 1), store.snapshot().map { it.seq })
        assertEquals(listOf(b, a), NotificationStore(app).snapshot())
    }

    @Test
    fun freshCursorJumpsToHeadDropsDuplicatesAndAcks() {
        Stage.server
        val acks = Collections.synchronizedList(mutableListOf<String>())
        val s = MockWebServer()
        s.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"kind":"ready","lastSeq":5}""")
                for (q in listOf(5, 7, 7, 6, 8)) webSocket.send("""{"kind":"notification","seq":$q,"message":"m$q","type":"waiter"}""")
            }
            override fun onMessage(webSocket: WebSocket, text: String) { acks.add(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        val set = Settings(app).apply { token = "t"; companyId = "c"; clientToken = "k"; realtimeUrl = "http://127.0.0.1:${s.port}" }
        val got = Collections.synchronizedList(mutableListOf<String>())
        val c = RealtimeClient(set).apply { onNotification = { got.add(it.message) }; start() }
        try {
            val path = s.takeRequest().path!!
            assertTrue(path, path.startsWith("/ws?companyId=c&token=k&client=android") && "lastSeq" !in path)
            val end = System.currentTimeMillis() + 8000
            while (acks.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(listOf("""{"kind":"ack","seq":7}""", """{"kind":"ack","seq":8}"""), acks)
            assertEquals(listOf("m7", "m8"), got)
            assertEquals(8L, set.lastSeq)
        } finally {
            c.stop(); s.shutdown()
        }
    }
}
