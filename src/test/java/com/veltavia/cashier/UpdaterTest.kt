/*
 * Tests the update prompt that MainActivity shows from Stage.server's release info. A newer
 * release prompts, downloads to the cache and opens the installer. A release that is not newer
 * shows nothing. A mandatory release hides the later button and enables download again after a
 * failure. Every test signs in first, and tearDown sets the server back to release 1 with no file
 * so later tests see no prompt.
 */
package com.veltavia.cashier

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.veltavia.cashier.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @Before fun setUp() { Stage.freshHub(); Stage.signIn() }
    @After fun tearDown() = Stage.server.release(1, "1.0", "", false, null)

    private fun prompt(): AlertDialog {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Stage.waitFor("prompt") { ShadowDialog.getLatestDialog() != null }
        // The show listener that takes over the button waits behind the next frame's layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun texts(v: View) = Stage.views(v).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun newerReleasePromptsDownloadsAndOpensInstaller() {
        // Four bytes served as the release file; the test only checks that they arrive unchanged.
        val apk = byteArrayOf(80, 75, 3, 4)
        Stage.server.release(2, "2.0", "fixes", false, apk)
        val d = prompt()
        assertTrue(texts(d.window!!.decorView).containsAll(listOf("تحديث متاح", "إصدار جديد: 2.0\n\nfixes", "لاحقًا")))
        val btn = d.getButton(BUTTON_POSITIVE)
        btn.performClick()
        // The button turns disabled as soon as the download starts.
        assertFalse(btn.isEnabled)
        val app = RuntimeEnvironment.getApplication()
        var i: Intent? = null
        Stage.waitFor("installer") { shadowOf(app).nextStartedActivity?.let { i = it }; i?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", i!!.type)
        // The file is handed over through a content URI under the app's files authority, with read
        // permission granted to the installer.
        assertEquals("content://com.veltavia.cashier.files/updates/cashier-2.apk", i!!.data.toString())
        assertTrue(i!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.cacheDir, "updates/cashier-2.apk").readBytes())
        // The button ends at 100% progress, and the dialog closes once the installer starts.
        assertEquals("جارٍ التنزيل… 100%", btn.text)
        assertFalse(d.isShowing)
    }

    @Test
    fun notNewerNoPromptMandatoryStartsAndFailureReenables() {
        Stage.server.release(1, "1.0", "", false, byteArrayOf(1))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // runCatching absorbs the timeout: release 1 is not newer, so no dialog may appear within
        // 1.5 s.
        runCatching { Stage.waitFor("prompt", 1500) { ShadowDialog.getLatestDialog() != null } }
        assertNull(ShadowDialog.getLatestDialog())
        // A mandatory release 3 with no file makes the download fail. The button comes back
        // enabled with its normal label, a toast reports the failure, and the dialog stays open.
        Stage.server.release(3, "3.0", "", true, null)
        val d = prompt()
        assertEquals(View.GONE, d.getButton(BUTTON_NEGATIVE).visibility)
        val btn = d.getButton(BUTTON_POSITIVE)
        Stage.waitFor("failure") { btn.isEnabled }
        assertEquals("تحديث الآن", btn.text)
        assertEquals("تعذّر تنزيل التحديث — حاول مرة أخرى", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
    }
}
