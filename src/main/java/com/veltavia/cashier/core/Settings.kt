package com.veltavia.cashier.core

import android.content.Context
import java.util.UUID

/**
 * The signed-in session, the realtime cursor and the device id, kept in SharedPreferences.
 * Nothing is cached in memory, so separate instances always agree.
 */
class Settings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("veltavia_settings", Context.MODE_PRIVATE)

    var token: String? by Pref("token")
    var userName: String? by Pref("user_name")
    var companyId: String? by Pref("company_id")
    var companyName: String? by Pref("company_name")
    var companyCategory: String? by Pref("company_category")
    var realtimeUrl: String? by Pref("realtime_url")
    var clientToken: String? by Pref("client_token")

    /** Realtime replay cursor: the last notification seq handled. */
    var lastSeq: Long
        get() = prefs.getLong("last_seq", 0L)
        set(v) { prefs.edit().putLong("last_seq", v).apply() }

    /** Stable for the life of the install; created on first read. */
    val deviceId: String
        get() = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    fun isLoggedIn(): Boolean = !token.isNullOrEmpty()

    /** Keeps a session that sign-in returned. */
    fun signIn(s: ApiClient.Session) {
        token = s.token; userName = s.userName; companyId = s.companyId; companyName = s.companyName
        companyCategory = s.companyCategory; realtimeUrl = s.realtimeUrl; clientToken = s.clientToken
    }

    /** Drops the session, its realtime address and cursor; the device id stays. */
    fun signOut() {
        val edit = prefs.edit()
        listOf("token", "user_name", "company_id", "company_name", "company_category",
            "realtime_url", "client_token", "last_seq").forEach { edit.remove(it) }
        edit.apply()
    }

    private inner class Pref(private val key: String) {
        operator fun getValue(s: Settings, p: Any?): String? = prefs.getString(key, null)
        operator fun setValue(s: Settings, p: Any?, v: String?) { prefs.edit().putString(key, v).apply() }
    }
}
