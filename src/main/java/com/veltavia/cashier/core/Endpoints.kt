package com.veltavia.cashier.core

import java.net.URI

// Server endpoints used by the app.
object Endpoints {
    private const val BASE_DOMAIN = "backend.example"

    /** A server on this machine, e.g. -Dveltavia.api=http://127.0.0.1:8080; unset on devices. */
    private val devApiUrl: String? get() = System.getProperty("veltavia.api")

    val isDev: Boolean get() = devApiUrl != null

    val apiBaseUrl: String get() = devApiUrl ?: "https://$BASE_DOMAIN"

    val forgotPasswordUrl: String get() = "$apiBaseUrl/forgot-password"
    val dashboardUrl: String get() = "$apiBaseUrl/dashboard"

    /** The realtime URL comes from the server's response, so it is only accepted
     *  over https/wss on the base domain or its subdomains (plain http/ws on
     *  loopback hosts is allowed in dev only). */
    fun isAllowedRealtimeUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false

        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return false
        }

        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false

        // Plain http/ws is only considered when isDev is true, and then only for loopback hosts
        // and the emulator host alias.
        if (isDev && (scheme == "http" || scheme == "ws")) {
            return host == "10.0.2.2" || host == "localhost" || host == "127.0.0.1"
        }

        if (scheme != "https" && scheme != "wss") return false
        // The leading dot means "evilbackend.example" is rejected while subdomains like
        // "api.backend.example" pass.
        return host == BASE_DOMAIN || host.endsWith(".$BASE_DOMAIN")
    }
}
