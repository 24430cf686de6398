/*
 * Robolectric tests of MainActivity's panels: the notification feed backed by Hub.store, the
 * pending and preparing order lists with their counters, and the repeating loops that must stop
 * with the activity. Each test signs in at its own place and seeds data through Hub.store or
 * Stage.server. It then opens the screen and reads row TextViews through rows(), waiting on the
 * main looper for data that loads on other threads.
 */
package com.veltavia.cashier

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltavia.cashier.core.ApiClient
import com.veltavia.cashier.core.Hub
import com.veltavia.cashier.core.Notification
import com.veltavia.cashier.stubs.StandIn.Line
import com.veltavia.cashier.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Before fun setUp() = Stage.freshHub()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Collects the given TextView from each child the list has laid out.
     */
    private fun MainActivity.rows(list: Int, id: Int = R.id.table) = findViewById<RecyclerView>(list).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id) }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun feedShowsDismissesClearsAndExpires() {
        Stage.signInAt("tcF")
        val now = System.currentTimeMillis()
        // The order notification is 5 s short of a day old, so it shows at first and is expected
        // to expire within the 8 s wait.
        val ns = listOf(Notification(1, "Call 🛎 - 7", "waiter", now), Notification(2, "Bill 💰 - 9", "bill", now),
            Notification(3, "🛒 طلب", "order", now - 86_400_000 + 5000))
        ns.forEach(Hub.store::add)
        val m = open()
        val msgs = { m.rows(R.id.notifList, R.id.message).map { it.text.toString() } }
        // Rows are newest first, the reverse of insertion order.
        Stage.waitFor("rows") { msgs() == ns.reversed().map { it.display } }
        Stage.waitFor("expiry") { msgs() == listOf(ns[1].display, ns[0].display) }
        // Expiry also removes the entry from Hub.store, not only from the list.
        assertEquals(listOf(2L, 1L), Hub.store.snapshot().map { it.seq })
        val empty = m.findViewById<View>(R.id.notifEmpty)
        assertEquals(View.GONE, empty.visibility)
        // The first row's done button dismisses notification 2 from both the list and the store.
        m.rows(R.id.notifList, R.id.done)[0].performClick()
        Stage.waitFor("dismissed") { msgs() == listOf(ns[0].display) }
        assertEquals(listOf(1L), Hub.store.snapshot().map { it.seq })
        // Clearing empties the store and shows the empty-state view.
        m.findViewById<View>(R.id.clearNotifs).performClick()
        Stage.waitFor("cleared") { msgs().isEmpty() }
        assertEquals(0, Hub.store.count)
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun panelsShowActiveOrdersAndRefreshOnOrderEvent() {
        val s = Stage.server
        Stage.signInAt("tcO")
        val line = listOf(Line("قهوة", 100.0, 1)) // 127.68 with service and tax
        s.placeOrder("tcO", "41", line)
        val q = s.placeOrder("tcO", "42", line)
        val token = Hub.settings.token!!
        // Accepting and then fetching q makes it preparing and read, so its card uses bg_card
        // while the unread pending order uses bg_card_unread.
        ApiClient().run { updateStatus(token, q, "accept"); order(token, q) } // q read
        val m = open()
        val tables = { l: Int -> m.rows(l).map { it.text.toString() } }
        Stage.waitFor("panels") { tables(R.id.pendingList).size == 1 && tables(R.id.preparingList).size == 1 }
        assertTrue(tables(R.id.pendingList)[0].contains("41"))
        assertTrue(tables(R.id.preparingList)[0].contains("42"))
        // Counters: 1 pending, 1 preparing, 2 orders today, and revenue 2 × 127.68 = 255.36 shown
        // as 255.
        assertEquals(listOf("1", "1", "2", "255"),
            listOf(R.id.pendingCount, R.id.preparingCount, R.id.todayCount, R.id.todayRevenue).map { m.text(it) })
        val cards = listOf(R.id.pendingList, R.id.preparingList).map { shadowOf((m.rows(it)[0].parent as View).background).createdFromResId }
        assertEquals(listOf(R.drawable.bg_card_unread, R.drawable.bg_card), cards)
        s.placeOrder("tcO", "43", line)
        // An order event through Hub triggers a reload; the 2 s bound checks that the list follows
        // the event quickly.
        Hub.emitNotification(Notification(2, "🛒 طلب جديد - طاولة 43", "order", System.currentTimeMillis()))
        val t0 = SystemClock.uptimeMillis()
        Stage.waitFor("refresh") { tables(R.id.pendingList).size == 2 }
        assertTrue(SystemClock.uptimeMillis() - t0 < 2000)
        assertEquals("2", m.text(R.id.pendingCount))
        assertEquals("3", m.text(R.id.todayCount))
    }

    @Test
    fun screenDestroyedWithoutFinishingStopsItsLoops() {
        Stage.signInAt("tcD")
        // After destroy without finish, no task may remain on the main looper: after 3 s idle,
        // nextScheduledTaskTime is zero.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy() // as on rotation
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofSeconds(3))
        assertEquals(Duration.ZERO, main.nextScheduledTaskTime)
    }
}
