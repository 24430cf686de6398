// Stand-in for the cashier API server and its realtime gateway, which can't be had here:
// a small working server (HTTP + WebSocket on MockWebServer) used by the tests and the launcher.
package com.veltavia.cashier.stubs

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.URLDecoder
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import okhttp3.*
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a local HTTP and WebSocket server whose dispatcher routes each request under the shared
 * lock, so test-thread calls such as placeOrder never interleave with a request. Handlers reject a
 * request by throwing Refusal, whose ready response is returned, while any other exception becomes
 * a 500. Every notification gets the next per-place seq, is kept, and is pushed to that place's
 * open sockets; a socket opened with lastSeq is first told the current seq and then sent every
 * newer kept note. Construction seeds the data, and start() must run before baseUrl or any JSON
 * that embeds it. Order totals add service to the subtotal, then tax on both, each rounded half-up
 * to cents.
 */
class StandIn {
    data class Line(val name: String, val unitPrice: Double, val quantity: Int, val variant: String? = null,
                    val notes: String? = null, val extras: List<Pair<String, Double>> = emptyList())

    private class Place(val id: String, var name: String, var category: String, val service: Double, val tax: Double) {
        val clientToken = UUID.randomUUID().toString()
        var seq = 0L
        val notes = mutableListOf<Note>()
    }
    private class Note(val seq: Long, val message: String, val type: String, val ts: Long)
    private class Staff(val phone: String, val password: String, val name: String, val placeId: String?,
                        val role: String, val banned: Boolean)
    private class Item(val id: Long, val line: Line, var quantity: Int)
    private class Order(val id: Long, val placeId: String, val table: String, val customerName: String?,
                        val customerNotes: String?, val createdAt: Long, val service: Double, val tax: Double,
                        val items: MutableList<Item>) {
        var status = "pending"
        var read = false
        var cancelReason: String? = null
    }
    private class Totals(val sub: Double, val service: Double, val tax: Double, val total: Double)
    private class Release(val code: Int, val name: String, val notes: String, val mandatory: Boolean, val apk: ByteArray?)
    private class Refusal(val response: MockResponse) : RuntimeException()

    // One lock guards everything below; server threads and callers both take it.
    private val lock = Any()
    private val server = MockWebServer()
    private var base: String? = null
    private val places = mutableMapOf<String, Place>()
    private val staff = mutableMapOf<String, Staff>()
    private val tokens = mutableMapOf<String, String>()      // session token -> phone
    private val pushTokens = mutableMapOf<String, String>()  // session token -> FCM token
    private val orders = linkedMapOf<Long, Order>()
    private val sockets = mutableMapOf<WebSocket, String>()  // open socket -> place id
    private var release: Release? = null
    private var nextOrder = 1L
    private var nextItem = 1L

    val baseUrl: String get() = base ?: error("StandIn not started")

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                try { route(request) } catch (e: Refusal) { e.response } catch (e: Exception) {
                    err(500, "server", "خطأ في الخادم")
                }
            }
        }
        addPlace("p1", "مطعم النيل", "restaurant")
        addStaff("01000000001", "cashier123", "أحمد سمير", "p1")
        addStaff("01000000002", "waiter123", "محمود علي", "p1", role = "waiter")
        addStaff("01000000003", "banned123", "كريم حسن", "p1", banned = true)
        addStaff("01000000004", "noplace123", "سارة محمد", null)
        val now = System.currentTimeMillis()
        placeOrder("p1", "5", listOf(
            Line("برجر لحم", 85.0, 2, variant = "كبير", extras = listOf("جبنة إضافية" to 10.0)),
            Line("كولا", 20.0, 1)), customerName = "منى", createdAt = now - 3 * 60_000)
        val second = placeOrder("p1", "3", listOf(
            Line("بيتزا مارجريتا", 120.0, 1, notes = "بدون زيتون"),
            Line("شاي", 15.0, 2)), createdAt = now - 15 * 60_000)
        orders.getValue(second).apply { status = "preparing"; read = true }
    }

    fun start(): StandIn {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}"
        return this
    }

    fun addPlace(id: String, name: String, category: String, servicePercent: Double = 12.0, taxPercent: Double = 14.0) {
        synchronized(lock) { places[id] = Place(id, name, category, servicePercent, taxPercent) }
    }
    fun renamePlace(id: String, name: String, category: String) {
        synchronized(lock) { places.getValue(id).apply { this.name = name; this.category = category } }
    }
    fun addStaff(phone: String, password: String, name: String, placeId: String?, role: String = "cashier", banned: Boolean = false) {
        synchronized(lock) { staff[phone] = Staff(phone, password, name, placeId, role, banned) }
    }
    fun knowsToken(token: String): Boolean = synchronized(lock) { tokens.containsKey(token) }
    fun pushToken(staffToken: String): String? = synchronized(lock) { pushTokens[staffToken] }
    fun callWaiter(placeId: String, table: String): Long = notify(placeId, "Call 🛎 - $table", "waiter")
    fun askBill(placeId: String, table: String): Long = notify(placeId, "Bill 💰 - $table", "bill")

    fun placeOrder(placeId: String, table: String, items: List<Line>, customerName: String? = null,
                   customerNotes: String? = null, createdAt: Long = System.currentTimeMillis()): Long = synchronized(lock) {
        val p = places[placeId] ?: throw IllegalArgumentException("unknown place $placeId")
        require(items.isNotEmpty() && items.all { it.quantity >= 1 }) { "an order needs items with quantity >= 1" }
        val o = Order(nextOrder++, p.id, table, customerName, customerNotes, createdAt, p.service, p.tax,
            items.map { Item(nextItem++, it, it.quantity) }.toMutableList())
        orders[o.id] = o
        notify(p.id, "🛒 طلب جديد - طاولة $table", "order")
        o.id
    }

    fun orderStatus(id: Long): String = synchronized(lock) { orders[id]?.status ?: throw IllegalArgumentException("unknown order $id") }

    fun release(versionCode: Int, versionName: String, notes: String, mandatory: Boolean, apk: ByteArray?) {
        synchronized(lock) { release = Release(versionCode, versionName, notes, mandatory, apk) }
    }

    fun dropSockets() {
        synchronized(lock) {
            sockets.keys.toList().forEach { it.close(1001, "server restart") }
            sockets.clear()
        }
    }

    private fun notify(placeId: String, message: String, type: String): Long = synchronized(lock) {
        val p = places[placeId] ?: throw IllegalArgumentException("unknown place $placeId")
        val n = Note(++p.seq, message, type, System.currentTimeMillis())
        p.notes.add(n)
        sockets.filterValues { it == placeId }.keys.forEach { it.send(noteJson(n).toString()) }
        n.seq
    }

    // ---- HTTP ----

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: refuse(400, "bad_request", null)
        val s = url.pathSegments.filter { it.isNotEmpty() }
        val m = req.method
        if (s == listOf("ws")) return socket(url)
        if (s.size == 2 && s[0] == "downloads") return download(s[1])
        val r = if (s.size > 2 && s[0] == "api" && s[1] == "desktop") s.drop(2) else refuse(404, "not_found", NO_PATH)
        if (m == "POST" && r == listOf("login")) return login(form(req))
        if (m == "GET" && r == listOf("app", "latest")) return latest()

        val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val who = tokens[token]?.let { staff[it] } ?: refuse(401, null, "انتهت الجلسة — سجّل الدخول مرة أخرى")
        if (m == "POST" && r == listOf("logout")) {
            tokens.remove(token); pushTokens.remove(token)
            return success()
        }
        val p = placeOf(who)
        val id = r.getOrNull(1)?.toLongOrNull()
        return when {
            m == "GET" && r == listOf("session") -> ok(sessionJson(who, p))
            m == "POST" && r == listOf("push-token") -> {
                pushTokens[token] = form(req)["token"]?.takeIf { it.isNotEmpty() }
                    ?: refuse(422, "invalid_token", "رمز الإشعارات مفقود")
                success()
            }
            r.firstOrNull() != "orders" -> refuse(404, "not_found", NO_PATH)
            m == "GET" && r == listOf("orders", "active") -> active(p)
            m == "GET" && r == listOf("orders", "history") -> history(p, url.queryParameter("date"))
            id == null -> refuse(404, "not_found", NO_PATH)
            m == "GET" && r.size == 2 -> find(p, id).let { it.read = true; ok(JSONObject().put("order", orderJson(it))) }
            m == "PUT" && r.size == 3 && r[2] == "status" -> status(find(p, id), form(req))
            (m == "PUT" || m == "DELETE") && r.size == 4 && r[2] == "items" ->
                item(find(p, id), r[3].toLongOrNull(), if (m == "PUT") form(req) else null)
            else -> refuse(404, "not_found", NO_PATH)
        }
    }

    private fun login(f: Map<String, String>): MockResponse {
        val s = f["phone"]?.let { staff[it] }
        if (s == null || s.password != f["password"]) refuse(401, null, "رقم الهاتف أو كلمة المرور غير صحيحة")
        val p = placeOf(s)
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = s.phone
        return ok(sessionJson(s, p).put("token", token))
    }

    private fun placeOf(s: Staff): Place {
        if (s.banned) refuse(403, "banned", "تم إيقاف هذا الحساب")
        if (s.role != "cashier") refuse(403, "not_cashier", "هذا الحساب ليس حساب كاشير")
        return s.placeId?.let { places[it] } ?: refuse(403, "no_company", "هذا الحساب غير مرتبط بأي مكان")
    }

    private fun sessionJson(s: Staff, p: Place) = JSONObject()
        .put("user", JSONObject().put("name", s.name).put("phone", s.phone))
        .put("company", JSONObject().put("id", p.id).put("name", p.name).put("category", p.category))
        .put("realtime", JSONObject().put("url", baseUrl).put("client_token", p.clientToken))

    private fun find(p: Place, id: Long): Order =
        orders[id]?.takeIf { it.placeId == p.id } ?: refuse(404, "not_found", "الطلب غير موجود")

    private fun active(p: Place): MockResponse {
        val mine = orders.values.filter { it.placeId == p.id }.sortedWith(NEWEST)
        val today = dayOrders(p, LocalDate.now(CAIRO)).filter { it.status != "cancelled" }
        return ok(JSONObject()
            .put("orders", JSONObject()
                .put("pending", JSONArray(mine.filter { it.status == "pending" }.map(::orderJson)))
                .put("preparing", JSONArray(mine.filter { it.status == "preparing" }.map(::orderJson))))
            .put("today_stats", JSONObject().put("count", today.size).put("revenue", roundCents(today.sumOf { totals(it).total }))))
    }

    private fun history(p: Place, date: String?): MockResponse {
        val day = if (date.isNullOrEmpty()) LocalDate.now(CAIRO)
                  else runCatching { LocalDate.parse(date) }.getOrNull() ?: refuse(422, "invalid_date", "تاريخ غير صالح")
        val list = dayOrders(p, day).sortedWith(NEWEST)
        val revenue = roundCents(list.filter { it.status != "cancelled" }.sumOf { totals(it).total })
        return ok(JSONObject().put("orders", JSONArray(list.map(::orderJson)))
            .put("total_count", list.size).put("total_revenue", revenue))
    }

    private fun status(o: Order, f: Map<String, String>): MockResponse {
        val next = when (f["action"]) {
            "accept" -> "preparing".takeIf { o.status == "pending" }
            "complete" -> "completed".takeIf { o.status == "preparing" }
            "cancel" -> "cancelled".takeIf { o.status == "pending" || o.status == "preparing" }
            else -> null
        } ?: refuse(422, "invalid_transition", "لا يمكن تنفيذ هذا الإجراء على الطلب في حالته الحالية")
        o.status = next
        if (next == "cancelled") o.cancelReason = f["reason"]
        return ok(JSONObject().put("success", true).put("order", orderJson(o)))
    }

    private fun item(o: Order, itemId: Long?, f: Map<String, String>?): MockResponse {
        if (o.status != "pending" && o.status != "preparing") refuse(422, "order_closed", "الطلب مغلق ولا يمكن تعديله")
        val line = o.items.find { it.id == itemId } ?: refuse(404, "not_found", "الصنف غير موجود")
        if (f == null) {
            o.items.remove(line)
            return ok(JSONObject().put("success", true).put("order", orderJson(o)))
        }
        val q = f["quantity"]?.toIntOrNull()
        if (q == null || q < 1) refuse(422, "invalid_quantity", "الكمية يجب أن تكون 1 على الأقل")
        line.quantity = q
        return ok(JSONObject().put("success", true).put("item", itemJson(line)).put("order", orderJson(o)))
    }

    private fun latest(): MockResponse {
        val r = release ?: refuse(404, "not_found", "لا يوجد تحديث متاح")
        return ok(JSONObject().put("version_code", r.code).put("version_name", r.name).put("notes", r.notes)
            .put("mandatory", r.mandatory).put("url", "$baseUrl/downloads/${apkName(r)}"))
    }

    private fun download(file: String): MockResponse {
        val r = release ?: refuse(404, "not_found", "الملف غير موجود")
        val apk = r.apk?.takeIf { file == apkName(r) } ?: refuse(404, "not_found", "الملف غير موجود")
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(apk))
    }

    private fun apkName(r: Release) = "cashier-${r.code}.apk"

    // ---- JSON ----

    private fun dayOrders(p: Place, day: LocalDate) = orders.values.filter {
        it.placeId == p.id && Instant.ofEpochMilli(it.createdAt).atZone(CAIRO).toLocalDate() == day
    }

    private fun lineTotal(i: Item) = roundCents((i.line.unitPrice + i.line.extras.sumOf { it.second }) * i.quantity)

    private fun totals(o: Order): Totals {
        val sub = roundCents(o.items.sumOf { lineTotal(it) })
        val service = roundCents(sub * o.service / 100)
        val tax = roundCents((sub + service) * o.tax / 100)
        return Totals(sub, service, tax, roundCents(sub + service + tax))
    }

    private fun itemJson(i: Item): JSONObject = JSONObject().put("id", i.id).put("item_name", i.line.name)
        .put("variant_name", i.line.variant ?: JSONObject.NULL).put("quantity", i.quantity)
        .put("unit_price", i.line.unitPrice).put("line_total", lineTotal(i)).put("notes", i.line.notes ?: JSONObject.NULL)
        .put("extras", JSONArray(i.line.extras.map { JSONObject().put("name", it.first).put("price", it.second) }))

    private fun orderJson(o: Order): JSONObject {
        val t = totals(o)
        val at = Instant.ofEpochMilli(o.createdAt).atZone(CAIRO)
        val look = LOOK[o.status] ?: (o.status to "#F15A24")
        return JSONObject().put("id", o.id).put("display_order_number", "#${1000 + o.id}").put("table_number", o.table)
            .put("status", o.status).put("status_label", look.first).put("status_color", look.second)
            .put("is_read", o.read).put("customer_name", o.customerName ?: JSONObject.NULL)
            .put("customer_notes", o.customerNotes ?: JSONObject.NULL).put("cancel_reason", o.cancelReason ?: JSONObject.NULL)
            .put("subtotal", t.sub).put("service_charge_percent", o.service).put("service_charge_amount", t.service)
            .put("tax_percent", o.tax).put("tax_amount", t.tax).put("total", t.total)
            .put("formatted_total", String.format(Locale.US, "%.2f ج.م", t.total))
            .put("minutes_elapsed", ((System.currentTimeMillis() - o.createdAt) / 60_000).coerceAtLeast(0))
            .put("created_at_time", at.format(TIME)).put("created_at", at.toOffsetDateTime().toString())
            .put("items_summary", o.items.joinToString("، ") { "${it.quantity}× ${it.line.name}" })
            .put("items_count", o.items.sumOf { it.quantity })
            .put("items", JSONArray(o.items.map(::itemJson)))
    }

    private fun noteJson(n: Note) = JSONObject().put("kind", "notification").put("seq", n.seq)
        .put("message", n.message).put("type", n.type)

    private fun form(req: RecordedRequest): Map<String, String> =
        req.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate { kv ->
            val (k, v) = kv.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    private fun ok(body: JSONObject) = json(200, body)
    private fun success() = ok(JSONObject().put("success", true))
    private fun err(code: Int, tag: String?, msg: String?) =
        json(code, JSONObject().apply { if (tag != null) put("error", tag); if (msg != null) put("message", msg) })
    private fun refuse(code: Int, tag: String?, msg: String?): Nothing = throw Refusal(err(code, tag, msg))

    // ---- WebSocket ----

    private fun socket(url: HttpUrl): MockResponse {
        val p = places[url.queryParameter("companyId").orEmpty()]
        if (p == null || url.queryParameter("token") != p.clientToken) return MockResponse().setResponseCode(401)
        val lastSeq = url.queryParameter("lastSeq")?.toLongOrNull()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Registered, greeted and replayed under the lock so no live notification slips in between.
                synchronized(lock) {
                    sockets[webSocket] = p.id
                    webSocket.send(JSONObject().put("kind", "ready").put("lastSeq", p.seq).toString())
                    if (lastSeq != null) p.notes.filter { it.seq > lastSeq }.forEach {
                        webSocket.send(noteJson(it).put("replay", true).put("ts", it.ts).toString())
                    }
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(lock) { sockets.remove(webSocket) }
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { synchronized(lock) { sockets.remove(webSocket) } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(lock) { sockets.remove(webSocket) } }
        })
    }

    private companion object {
        val CAIRO: ZoneId = ZoneId.of("Africa/Cairo")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
        private val NEWEST = compareByDescending<Order> { it.createdAt }.thenByDescending { it.id }
        val LOOK = mapOf("pending" to ("جديد" to "#22C55E"), "preparing" to ("قيد التحضير" to "#F59E0B"),
            "completed" to ("مكتمل" to "#6B7280"), "cancelled" to ("ملغي" to "#EF4444"))
        const val NO_PATH = "المسار غير موجود"
        fun roundCents(x: Double): Double = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toDouble()
    }
}
