/*
 * Plain JVM tests without Robolectric for rules that need no screen. They cover how ApiClient
 * builds requests and turns HTTP replies into ApiException codes, which realtime URLs Endpoints
 * accepts, and how Notification and Order parse and present server data. ApiClient talks to a
 * local MockWebServer that hands out queued replies in call order, so each reply must be queued
 * before the call that consumes it.
 */
package com.veltavia.cashier

import com.veltavia.cashier.core.ApiClient
import com.veltavia.cashier.core.ApiException
import com.veltavia.cashier.core.Endpoints
import com.veltavia.cashier.core.Notification
import com.veltavia.cashier.core.Order
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun apiClientMapsErrorsHeadersAndQuery() {
        val s = MockWebServer()
        // dropLast(1) removes the trailing slash so the client's "/api/..." paths are not doubled.
        val base = s.url("/").toString().dropLast(1)
        val api = ApiClient(base)
        fun reply(code: Int, body: String = "") = s.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // Returns the ApiException that session throws; the !! fails the test if the call succeeds
        // instead.
        fun err(c: ApiClient = api) = try { c.session("t"); null } catch (e: ApiException) { e }!!
        reply(200)
        api.login("p", "w", "d")
        // login sends no Authorization header.
        assertNull(s.takeRequest().getHeader("Authorization"))
        reply(200); reply(200)
        api.history("t", "2024-05-01"); api.history("t", null)
        val r = s.takeRequest()
        // A date becomes the date query parameter and the token goes as a Bearer header; with a
        // null date the query is left off.
        assertEquals("/api/desktop/orders/history?date=2024-05-01 Bearer t", "${r.path} ${r.getHeader("Authorization")}")
        assertEquals("/api/desktop/orders/history", s.takeRequest().path)
        val m = """{"message":"m"}"""
        // Each pair is a status and a body; the result records the error code and whether the
        // server's message was kept.
        val got = listOf(403 to """{"error":"banned"}""", 500 to """{"error":"not_cashier"}""", 429 to """{"error":"no_company"}""",
            401 to m, 401 to "", 429 to m, 503 to m, 404 to "", 422 to """{"error":"bad","message":"m"}""", 200 to "<html>")
            .map { (c, b) -> reply(c, b); err().let { "${it.code}:${it.message == "m"}" } }
        // An error field in the body wins over the status. Otherwise 401 gives unauthorized, 429
        // throttled, 503 server, 404 http_404, and a 200 with a non-JSON body network. The message
        // is kept only for the 401 and 422 bodies that carry one.
        assertEquals(listOf("banned:false", "not_cashier:false", "no_company:false", "unauthorized:true", "unauthorized:false",
            "throttled:false", "server:false", "http_404:false", "bad:true", "network:false"), got)
        reply(401)
        // A 401 with no message gets a fixed Arabic wrong-credentials text.
        assertEquals("بيانات الدخول غير صحيحة", err().message)
        s.shutdown()
        // After shutdown the request cannot connect and surfaces as the network code.
        assertEquals("network", err(ApiClient(base)).code)
    }

    @Test
    fun realtimeUrlTrustsBaseDomainAndLoopbackOnlyInDev() {
        val key = "veltavia.api"
        val old = System.getProperty(key)
        // In order: the base domain over wss, a subdomain over https, an upper-case form, plain
        // ws, a lookalike prefix, a lookalike suffix, a wrong scheme, loopback over wss, blank,
        // and three local addresses.
        val urls = listOf("wss://backend.example", "https://api.backend.example/x", "WSS://A.Backend.Example", "ws://backend.example",
            "wss://evilbackend.example", "wss://backend.example.evil.io", "ftp://backend.example", "wss://127.0.0.1", " ",
            "ws://127.0.0.1:8080", "http://localhost", "ws://10.0.2.2:1")
        val trusted = { urls.map { if (Endpoints.isAllowedRealtimeUrl(it)) 1 else 0 }.joinToString("") }
        try {
            System.setProperty(key, "http://127.0.0.1:1")
            assertEquals("111000000111", trusted())
            System.clearProperty(key)
            // Without the property, only the first three pass.
            assertEquals("111000000000", trusted())
        } finally {
            // Restores the property for later tests in the same JVM, since Stage sets it to the
            // server's base URL.
            if (old == null) System.clearProperty(key) else System.setProperty(key, old)
        }
    }

    @Test
    fun notificationKindTextTableAndElapsed() {
        fun n(m: String, t: String = "waiter") = Notification(1, m, t, 0)
        // Type matching ignores case. With type waiter, a 🛒 in the message still gives ORDER and 💰
        // or the word bill gives BILL; anything else stays WAITER.
        assertEquals(listOf("ORDER", "BILL", "ORDER", "BILL", "BILL", "WAITER"),
            listOf(n("x", "Order"), n("x", "bill"), n("🛒 5"), n("💰"), n("the bill"), n("Call")).map { it.kind.name })
        assertEquals(listOf("🛎 نداء الويتر - طاولة 7", "💰 طلب الحساب - طاولة 12", "hi"),
            listOf(" Call 🛎 - 7 ", "bill - 12", "hi ").map { n(it).display })
        // The table number comes from after the dash, so 12, not 3.
        assertEquals("12", n("Table 3 - 12").tableNumber)
        assertEquals("🛒 طاولة 4 تطلب من المنيو", n("طلب 4", "order").alertBody)
        assertEquals("💰 تطلب الحساب والدفع", n("Bill 💰").alertBody)
        // 3,725,000 ms is 1 h 2 min 5 s, shown as 1:02:05; 65,000 ms shows as 01:05 without hours;
        // negative input shows 00:00.
        assertEquals(listOf("1:02:05", "01:05", "00:00"), listOf(3_725_000L, 65_000L, -5_000L).map { n("x").elapsed(it) })
    }

    @Test
    fun orderFallsBackForMissingFieldsAndUnknownStatus() {
        fun o(j: String) = Order.from(JSONObject(j))
        // Missing fields fall back to 0, 0.0, true and created_at, and a blank item_name falls
        // back to display_name. An unknown status with no label keeps its raw text and gets
        // #F15A24.
        val a = o("""{"status":"held","created_at":"10:00","items":[{"item_name":"","display_name":"Tea"},{"item_name":"Cake"}]}""")
        assertEquals("0 0.0 0 0 true 10:00 Tea Cake 0 0.0 held #F15A24",
            "${a.id} ${a.total} ${a.minutesElapsed} ${a.itemsCount} ${a.isRead} ${a.createdAtTime} ${a.items[0].name} " +
                "${a.items[1].name} ${a.items[1].quantity} ${a.items[1].unitPrice} ${a.statusLabelAr} ${a.statusColorLocal}")
        // For an unknown status, a server label, colour, is_read and created_at_time are used when
        // present.
        val b = o("""{"status":"held","status_label":"L","status_color":"#1","is_read":false,"created_at_time":"9","created_at":"x"}""")
        assertEquals("L #1 false 9", "${b.statusLabelAr} ${b.statusColorLocal} ${b.isRead} ${b.createdAtTime}")
        // For the four known statuses, the local Arabic label and colour replace the server's L
        // and #1.
        assertEquals(listOf("جديد #22C55E", "قيد التحضير #F59E0B", "مكتمل #6B7280", "ملغي #EF4444"),
            listOf("pending", "preparing", "completed", "cancelled").map {
                o("""{"status":"$it","status_label":"L","status_color":"#1"}""").let { x -> "${x.statusLabelAr} ${x.statusColorLocal}" }
            })
    }
}
