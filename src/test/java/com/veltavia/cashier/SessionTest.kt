/*
 * Covers the session as the screens show it: sign-in through LoginActivity, a refused sign-in and
 * the forgot-password link, MainActivity refreshing branding or signing out on a stale token, and
 * an explicit sign-out. cashier() creates a place and its staff on Stage.server, and next() reads
 * the activities the app started. State is checked both in Hub and in a new Settings(app), which
 * reads the stored values again.
 */
package com.veltavia.cashier

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.veltavia.cashier.core.Endpoints
import com.veltavia.cashier.core.Hub
import com.veltavia.cashier.core.Notification
import com.veltavia.cashier.core.RealtimeService
import com.veltavia.cashier.core.Settings
import com.veltavia.cashier.ui.LoginActivity
import com.veltavia.cashier.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = Stage.freshHub()

    /**
     * Place id and staff phone are both "ta" plus n; cat sets the category shown on the main
     * screen.
     */
    private fun cashier(n: String, cat: String): String {
        Stage.server.addPlace("ta$n", "مكان $n", cat)
        Stage.server.addStaff("ta$n", "pw", "كاشير $n", "ta$n")
        return "ta$n"
    }

    private fun t(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    // The next screen started, past the permission requests that MainActivity also records.
    private fun next() = generateSequence { shadowOf(app).nextStartedActivity }
        .first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun login(phone: String, password: String) =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            findViewById<TextView>(R.id.phone).text = phone
            findViewById<TextView>(R.id.password).text = password
            findViewById<View>(R.id.submit).performClick()
        }

    @Test
    fun signInOpensMainWithCashier() {
        // The category both is shown as restaurant and café together.
        val login = login(cashier("1", "both"), "pw")
        Stage.waitFor("sign-in") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, next().component!!.className)
        val main = main()
        assertEquals("👤 كاشير 1", t(main, R.id.userName))
        assertEquals("مكان 1", t(main, R.id.placeName))
        assertEquals("مطعم وكافيه", t(main, R.id.category))
    }

    @Test
    fun refusedSignInStaysAndForgotOpensPage() {
        val login = login(cashier("2", "cafe"), "wrong")
        Stage.waitFor("refusal") { login.findViewById<View>(R.id.error).visibility == View.VISIBLE }
        assertEquals("رقم الهاتف أو كلمة المرور غير صحيحة", t(login, R.id.error))
        // After a refusal the submit button is enabled again and no session is stored.
        assertTrue(login.findViewById<View>(R.id.submit).isEnabled)
        assertFalse(login.isFinishing || Hub.settings.isLoggedIn())
        login.findViewById<View>(R.id.forgot).performClick()
        val i = next()
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The forgot link opens Endpoints.forgotPasswordUrl through a view intent.
        assertEquals(Uri.parse(Endpoints.forgotPasswordUrl), i.data)
    }

    @Test
    fun openingMainRefreshesBrandingOrSignsOut() {
        Stage.signIn(cashier("3", "restaurant"), "pw")
        // Opening main fetches the renamed place; the mixed-case category Cafe still maps to the
        // café label.
        Stage.server.renamePlace("ta3", "جديد", "Cafe")
        val main = main()
        Stage.waitFor("branding") { t(main, R.id.placeName) == "جديد" }
        assertEquals("كافيه", t(main, R.id.category))
        // A token the server does not know makes the next main screen finish, open LoginActivity
        // and clear the stored session.
        Hub.settings.token = "stale-token"
        val stale = main()
        Stage.waitFor("forced sign-out") { stale.isFinishing }
        assertEquals(LoginActivity::class.java.name, next().component!!.className)
        assertFalse(Hub.settings.isLoggedIn())
    }

    @Test
    fun signOutRevokesAndClearsSession() {
        Stage.signIn(cashier("9", "restaurant"), "pw")
        val token = Hub.settings.token!!
        val device = Hub.settings.deviceId
        // A nonzero cursor and one stored notification let the test see both reset.
        Hub.settings.lastSeq = 7
        Hub.store.add(Notification(1, "Call 🛎 - 2", "waiter", System.currentTimeMillis()))
        assertEquals(token, Settings(app).token)
        val main = main()
        assertEquals("مطعم", t(main, R.id.category))
        main.findViewById<View>(R.id.signOut).performClick()
        Stage.waitFor("sign-out") { main.isFinishing }
        // Sign-out revokes the token on the server, opens LoginActivity and stops RealtimeService.
        assertFalse(Stage.server.knowsToken(token))
        assertEquals(LoginActivity::class.java.name, next().component!!.className)
        assertEquals(RealtimeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val s = Settings(app)
        assertFalse(s.isLoggedIn())
        assertEquals(0L, s.lastSeq)
        // Re-read from storage: the session and lastSeq are cleared, but deviceId survives
        // sign-out.
        assertEquals(device, s.deviceId)
        assertEquals(0, Hub.store.count)
    }
}
