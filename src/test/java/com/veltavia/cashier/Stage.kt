package com.veltavia.cashier

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.veltavia.cashier.core.ApiClient
import com.veltavia.cashier.core.Hub
import com.veltavia.cashier.stubs.StandIn
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Test support: one stand-in server for the JVM, a Hub bound to each test's Application, waiting. */
object Stage {
    val server: StandIn by lazy { StandIn().start().also { System.setProperty("veltavia.api", it.baseUrl) } }

    /**
     * Hub is an object that outlives a test's Application: start it again on this one. Frames wait
     * for the clock, else the header's endless pulse animation keeps the looper busy forever.
     */
    fun freshHub() {
        server
        ShadowChoreographer.setPaused(true)
        for (f in listOf("settings", "store", "sound")) Hub::class.java.getDeclaredField(f).apply { isAccessible = true }.set(Hub, null)
        Hub.uiVisible = false
        Hub.init(RuntimeEnvironment.getApplication())
    }

    /** Signs in on the stand-in and keeps the session as the sign-in screen does. */
    fun signIn(phone: String = "01000000001", password: String = "cashier123") =
        Hub.settings.signIn(ApiClient().login(phone, password, "test"))

    /** A new café [place] with its own cashier (phone [place], password "pw"), signed in. */
    fun signInAt(place: String) {
        server.addPlace(place, place, "cafe"); server.addStaff(place, "pw", place, place); signIn(place, "pw")
    }

    /** [v] and every view below it. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Runs the main looper until [done] holds (network replies arrive on other threads). */
    fun waitFor(what: String, timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
