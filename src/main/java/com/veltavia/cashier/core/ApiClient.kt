/*
 * Wraps the cashier HTTP endpoints as blocking calls. Each public method builds a path and an
 * optional form body and hands them to request. That method sends the call with OkHttp, adds a
 * Bearer header when a token is given, and parses the reply as a JSONObject. Non-success replies
 * go through translate into an ApiException carrying a tag and a user-facing message, and any
 * other failure during the call becomes a "network" ApiException. Replies are mapped into Session,
 * ActiveOrders, History or Order values. Because execute is used, every call blocks the calling
 * thread until the reply or a 20-second timeout.
 */
package com.veltavia.cashier.core

import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

// HTTP client for the cashier endpoints (/api/desktop/*), authenticated with Bearer tokens.
class ApiClient(private val baseUrl: String = Endpoints.apiBaseUrl) {

    /**
     * A connect or read timeout is raised inside request and reported as the "network"
     * ApiException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Every field is filled through optional lookups, so a missing object or key leaves that field
     * null instead of failing the parse.
     */
    class Session(
        val token: String?,
        val userName: String?,
        val companyId: String?,
        val companyName: String?,
        val companyCategory: String?,
        val realtimeUrl: String?,
        val clientToken: String?,
    )

    class ActiveOrders(
        val pending: List<Order>,
        val preparing: List<Order>,
        val todayCount: Int,
        val todayRevenue: Double,
    )

    class History(val orders: List<Order>, val totalCount: Int, val totalRevenue: Double)

    /** Cashier login; the session token is taken from the response body. */
    fun login(phone: String, password: String, deviceName: String): Session {
        // The null token means no Authorization header is sent, since the caller has no session
        // yet.
        val body = request(
            "POST", "/api/desktop/login",
            FormBody.Builder()
                .add("phone", phone)
                .add("password", password)
                .add("device_name", deviceName)
                .build(),
            null,
        )
        // If the body lacks "token", the Session is still built, with a null token.
        return parseSession(body, body.optStringOrNull("token"))
    }

    /** Re-validates a saved token and returns the current session for it. */
    fun session(token: String): Session =
        parseSession(request("GET", "/api/desktop/session", null, token), token)

    fun logout(token: String) {
        // Every failure, including an ApiException from the server, is swallowed, so logout never
        // throws.
        try { request("POST", "/api/desktop/logout", FormBody.Builder().build(), token) } catch (_: Exception) {}
    }

    fun registerPushToken(token: String, fcmToken: String) {
        request("POST", "/api/desktop/push-token", FormBody.Builder().add("token", fcmToken).build(), token)
    }

    /**
     * If "orders" or either array is missing, the list comes back empty, and a missing
     * "today_stats" gives a count of 0 and revenue of 0.0.
     */
    fun activeOrders(token: String): ActiveOrders {
        val body = request("GET", "/api/desktop/orders/active", null, token)
        val o = body.optJSONObject("orders")
        return ActiveOrders(
            pending = parseOrderArray(o?.optJSONArray("pending")),
            preparing = parseOrderArray(o?.optJSONArray("preparing")),
            todayCount = body.optJSONObject("today_stats")?.optInt("count") ?: 0,
            todayRevenue = body.optJSONObject("today_stats")?.optDouble("revenue", 0.0) ?: 0.0,
        )
    }

    /**
     * getJSONObject runs after request returns, so a reply without "order" throws JSONException
     * rather than an ApiException.
     */
    fun order(token: String, orderId: Long): Order =
        Order.from(request("GET", "/api/desktop/orders/$orderId", null, token).getJSONObject("order"))

    fun updateStatus(token: String, orderId: Long, action: String, reason: String? = null) {
        val builder = FormBody.Builder().add("action", action)
        // Only a null reason is left out; an empty string is still sent as a field.
        if (reason != null) builder.add("reason", reason)
        request("PUT", "/api/desktop/orders/$orderId/status", builder.build(), token)
    }

    fun updateItemQuantity(token: String, orderId: Long, itemId: Long, quantity: Int): JSONObject =
        request(
            "PUT", "/api/desktop/orders/$orderId/items/$itemId",
            FormBody.Builder().add("quantity", quantity.toString()).build(), token,
        )

    fun deleteItem(token: String, orderId: Long, itemId: Long): JSONObject =
        request("DELETE", "/api/desktop/orders/$orderId/items/$itemId", null, token)

    fun history(token: String, date: String?): History {
        // A null or empty date drops the query parameter entirely.
        val path = if (!date.isNullOrEmpty()) "/api/desktop/orders/history?date=$date"
                   else "/api/desktop/orders/history"
        val body = request("GET", path, null, token)
        return History(
            orders = parseOrderArray(body.optJSONArray("orders")),
            totalCount = body.optInt("total_count"),
            totalRevenue = body.optDouble("total_revenue", 0.0),
        )
    }

    /** The latest app release (version_code, version_name, notes, mandatory, url); no sign-in needed. */
    fun latestRelease(): JSONObject = request("GET", "/api/desktop/app/latest", null, null)

    /**
     * The token is passed in rather than read here, because login takes it from the body while
     * session reuses the caller's token.
     */
    private fun parseSession(json: JSONObject, token: String?): Session {
        val user = json.optJSONObject("user")
        val company = json.optJSONObject("company")
        val realtime = json.optJSONObject("realtime")
        val url = realtime?.optStringOrNull("url")
        return Session(
            token = token,
            userName = user?.optStringOrNull("name"),
            companyId = company?.optStringOrNull("id"),
            companyName = company?.optStringOrNull("name"),
            companyCategory = company?.optStringOrNull("category"),
            // Only keep a realtime URL that points at an allowed host
            realtimeUrl = if (Endpoints.isAllowedRealtimeUrl(url)) url else null,
            clientToken = realtime?.optStringOrNull("client_token"),
        )
    }

    /**
     * A null array yields an empty list, and an element that is not an object makes getJSONObject
     * throw.
     */
    private fun parseOrderArray(arr: JSONArray?): List<Order> {
        val out = mutableListOf<Order>()
        if (arr != null) {
            for (i in 0 until arr.length()) out.add(Order.from(arr.getJSONObject(i)))
        }
        return out
    }

    private fun request(method: String, path: String, body: RequestBody?, token: String?): JSONObject {
        val builder = Request.Builder()
            .url(baseUrl + path)
            .header("Accept", "application/json")

        // A method not listed here sets nothing, leaving OkHttp's default GET.
        when (method) {
            "GET" -> builder.get()
            "PUT" -> builder.put(body ?: FormBody.Builder().build())
            "POST" -> builder.post(body ?: FormBody.Builder().build())
            "DELETE" -> if (body != null) builder.delete(body) else builder.delete()
        }
        // An empty token is treated like null, so no header is added.
        if (!token.isNullOrEmpty()) builder.header("Authorization", "Bearer $token")

        try {
            http.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // The thrown translation is caught by the ApiException clause and rethrown
                // unchanged, so it is not relabelled as "network".
                if (!response.isSuccessful) throw translate(response.code, raw)
                // An empty success body yields an empty object, while a non-JSON success body
                // throws JSONException, which the generic clause reports as "network".
                return if (raw.isEmpty()) JSONObject() else JSONObject(raw)
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("network", "تعذّر الاتصال بالخادم — تحقق من الإنترنت")
        }
    }

    /** Maps the status code, the server's error tag and its message to a user-facing error. */
    private fun translate(status: Int, payload: String): ApiException {
        // If the payload is not JSON, both values stay null and only the status code decides the
        // result.
        var errorTag: String? = null
        var serverMessage: String? = null
        try {
            val json = JSONObject(payload)
            errorTag = json.optStringOrNull("error")
            serverMessage = json.optStringOrNull("message")
        } catch (_: Exception) {}

        when {
            // Error tags are checked before status codes, so a 401 tagged "banned" gets the banned
            // message, not the unauthorized one.
            errorTag == "banned" -> return ApiException(errorTag, "تم إيقاف هذا الحساب")
            errorTag == "not_cashier" -> return ApiException(
                errorTag,
                "هذا البرنامج لحسابات الكاشير فقط.\nاستخدم حساب الكاشير الذي أنشأته من لوحة التحكم."
            )
            errorTag == "no_company" -> return ApiException(errorTag, "هذا الحساب غير مرتبط بأي مكان")
            // For example, a 404 with an empty body falls through to the last branch as tag
            // "http_404" with the generic message.
            status == 401 ->
                return ApiException("unauthorized", serverMessage ?: "بيانات الدخول غير صحيحة")
            status == 429 ->
                return ApiException("throttled", "محاولات كثيرة — انتظر دقيقة ثم أعد المحاولة")
            status >= 500 -> return ApiException("server", "الخادم لا يستجيب حاليًا — حاول بعد قليل")
            else -> return ApiException(errorTag ?: "http_$status", serverMessage ?: "حدث خطأ")
        }
    }
}
