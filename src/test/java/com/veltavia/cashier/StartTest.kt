/*
 * Launch checks: the launcher intent targets MainActivity. Signed out, MainActivity finishes in
 * onCreate and starts LoginActivity; signed in, it asks for POST_NOTIFICATIONS.
 */
package com.veltavia.cashier

import android.Manifest
import com.veltavia.cashier.ui.LoginActivity
import com.veltavia.cashier.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = Stage.freshHub()

    @Test
    fun signedOutLaunchEndsOnLogin() {
        val app = RuntimeEnvironment.getApplication()
        // The application Robolectric builds from the manifest is the app's App class.
        assertTrue(app is App)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        // Like Android, a screen that finishes in onCreate goes no further.
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).create().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainScreenAsksForNotificationPermission() {
        Stage.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // lastRequestedPermission is the most recent request, and POST_NOTIFICATIONS must be among
        // its permissions.
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }
}
