/*
 * Checks the realtime path: RealtimeService connects through RealtimeClient and feeds Hub.store,
 * Hub.settings.lastSeq, the main screen's list and status dot, sounds and notifications. It also
 * covers the boot and push entry points. Most tests sign in at their own place and leave one
 * earlier waiter call on the server, so the first connection moves lastSeq above 0 before
 * service() returns. Each test destroys the service it started so its connection ends with the
 * test.
 */
package com.veltavia.cashier

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.media.SoundPool
import android.os.Bundle
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.veltavia.cashier.core.BootReceiver
import com.veltavia.cashier.core.FcmService
import com.veltavia.cashier.core.Hub
import com.veltavia.cashier.core.RealtimeClient
import com.veltavia.cashier.core.RealtimeService
import com.veltavia.cashier.stubs.StandIn
import com.veltavia.cashier.ui.MainActivity
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val s = Stage.server

    @Before fun setUp() = Stage.freshHub()

    // Own place and cashier with one old call (seq 1) before the service connects.
    private fun signInWithOldCall(p: String) {
        Stage.signInAt(p)
        s.callWaiter(p, "1")
    }

    /**
     * Returns only once the cursor is above 0 and the client reports CONNECTED, so server events
     * made after this point arrive live.
     */
    private fun service() = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1)
        .also { Stage.waitFor("ready") { Hub.settings.lastSeq > 0 && Hub.connState == RealtimeClient.State.CONNECTED } }

    @Test
    fun liveFeedShowsCallsAndReplaysOnlyAfterCursor() {
        signInWithOldCall("rt-feed")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val svc = service()
        val a = s.callWaiter("rt-feed", "7")
        val list = main.findViewById<RecyclerView>(R.id.notifList)
        // The call made before the first connection is never listed: the later snapshot holds only
        // a, b and c, so connecting moved the cursor past it without showing it.
        Stage.waitFor("row") {
            list.childCount == 1 && list.getChildAt(0).findViewById<TextView>(R.id.message).text == "🛎 نداء الويتر - طاولة 7"
        }
        // A green dot colour marks the CONNECTED state.
        assertEquals(Color.parseColor("#22C55E"), main.findViewById<TextView>(R.id.connDot).currentTextColor)
        Stage.waitFor("cursor") { Hub.settings.lastSeq == a }
        // Dropping the sockets before b and c are made forces a reconnect, which must fetch only
        // the events after lastSeq == a and end with lastSeq == c.
        s.dropSockets()
        val b = s.askBill("rt-feed", "8")
        val c = s.callWaiter("rt-feed", "9")
        Stage.waitFor("replay") { Hub.settings.lastSeq == c }
        // The store is newest first, with a stored once and no entry for the pre-connection call.
        assertEquals(listOf(c, b, a), Hub.store.snapshot().map { it.seq })
        svc.destroy()
    }

    @Test
    fun callsRingByKindAndAlertWhileScreenHidden() {
        signInWithOldCall("rt-alert")
        val svc = service()
        // Reads Hub.sound's private SoundPool field by reflection so the shadow can report which
        // raw resources were played.
        val pool = shadowOf(Hub.sound.javaClass.getDeclaredField("pool").apply { isAccessible = true }.get(Hub.sound) as SoundPool)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alerts = { nm.allNotifications.map { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() } }
        s.callWaiter("rt-alert", "4")
        // freshHub leaves Hub.uiVisible false, so a waiter call posts a notification and plays
        // only the waiter ring.
        Stage.waitFor("alert") { "🛎 طاولة 4 تطلب نداء الويتر" in alerts() }
        assertEquals(true, pool.wasResourcePlayed(R.raw.ring_waiter))
        assertEquals(false, pool.wasResourcePlayed(R.raw.ring_order))
        // With the screen visible, the order event (seq 3, after the old call 1 and call 2) plays
        // the order ring but posts no 🛒 notification.
        Hub.uiVisible = true
        s.placeOrder("rt-alert", "2", listOf(StandIn.Line("شاي", 15.0, 1)))
        Stage.waitFor("order") { Hub.settings.lastSeq == 3L }
        assertEquals(true, pool.wasResourcePlayed(R.raw.ring_order))
        assertEquals(false, alerts().any { "🛒" in it })
        svc.destroy()
    }

    @Test
    fun startWhileDialingReplacesTheDialWithoutAnother() {
        Stage.signIn()
        // Three queued replies that never answer, so every dial hangs.
        val silent = MockWebServer().apply { repeat(3) { enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)) } }
        Hub.settings.realtimeUrl = silent.url("/").toString()
        val svc = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1)
        // Blocks until the first dial reaches the server.
        silent.takeRequest()
        svc.startCommand(0, 2) // a push wake while the first dial hangs
        silent.takeRequest()
        // Exactly two dials arrive: the start during the first dial replaced it with one new dial,
        // and no third dial comes within 1.5 s.
        assertNull(silent.takeRequest(1500, TimeUnit.MILLISECONDS))
        svc.destroy()
        silent.shutdown()
    }

    @Test
    fun bootAndPushWakeServiceOnlyWhenSignedInAndNewTokenIsRegistered() {
        val fcm = Robolectric.buildService(FcmService::class.java).create().get()
        // First pass signed out, so neither the boot broadcast nor a push message starts a service
        // (null). Second pass signed in, so both start RealtimeService.
        for (expected in listOf(null, RealtimeService::class.java.name)) {
            if (expected != null) Stage.signIn()
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            assertEquals(expected, shadowOf(app).nextStartedService?.component?.className)
            fcm.onMessageReceived(RemoteMessage(Bundle()))
            assertEquals(expected, shadowOf(app).nextStartedService?.component?.className)
        }
        // A new FCM token is sent to the server, which stores it under the current session token.
        fcm.onNewToken("tok-x")
        Stage.waitFor("token") { s.pushToken(Hub.settings.token!!) == "tok-x" }
    }
}
