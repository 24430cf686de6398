/*
 * Drives MainActivity's order and history dialogs against Stage.server under Robolectric. Each
 * test uses main() to seed a place, a cashier and orders, then opens the screen. It taps visible
 * TextViews by their text and uses Stage.waitFor to run the main looper until the dialogs and
 * lists show the expected amounts, because server replies arrive on other threads. setUp rebinds
 * Hub before any server data is added.
 */
package com.veltavia.cashier

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltavia.cashier.stubs.StandIn.Line
import com.veltavia.cashier.ui.HistoryDialog
import com.veltavia.cashier.ui.MainActivity
import com.veltavia.cashier.ui.OrderDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    @Before fun setUp() = Stage.freshHub()

    private val s get() = Stage.server

    /**
     * Creates the place and its cashier (phone "0109" plus place) before orders() runs, so the
     * orders can use the place. It signs in before building the activity so MainActivity opens
     * signed in.
     */
    private fun main(place: String, orders: () -> Unit): MainActivity {
        s.addPlace(place, "x", "cafe", 0.0, 0.0)
        s.addStaff("0109$place", "pw", "n", place)
        orders()
        Stage.signIn("0109$place", "pw")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Only shown TextViews count, so hidden views with the same text cannot shift the index that
     * tap uses.
     */
    private fun Dialog.texts() = Stage.views(window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }
    private fun Dialog.has(t: String) = texts().any { it.text.toString() == t }
    /**
     * n picks one of several visible views with the same text, counted in Stage.views' depth-first
     * order.
     */
    private fun Dialog.tap(t: String, n: Int = 0) = texts().filter { it.text.toString() == t }[n].performClick()
    private fun RecyclerView.tapRow() = getChildAt(0).findViewById<View>(R.id.view).performClick()

    @Test
    fun orderDialogAcceptsChangesQuantityAndShowsRefusals() {
        var id = 0L
        // Line A costs 10.00 plus a 2.50 extra, giving 12.50; line B is 5.00, so the order total
        // is 17.50.
        val m = main("d7") { id = s.placeOrder("d7", "4", listOf(Line("A", 10.0, 1, extras = listOf("x" to 2.5)), Line("B", 5.0, 1))) }
        val pending = m.findViewById<RecyclerView>(R.id.pendingList)
        Stage.waitFor("pending row") { pending.childCount == 1 }
        pending.tapRow()
        val d = ShadowDialog.getLatestDialog() as OrderDialog
        Stage.waitFor("order") { d.has("12.50") && d.has("الإجمالي: 17.50 ج.م") }
        // The second "−" lowers line B, which is at quantity 1, so the dialog refuses with a
        // message instead of dropping it to 0.
        d.tap("−", 1)
        Stage.waitFor("refusal") { d.has("الكمية يجب أن تكون 1 على الأقل") }
        // Raising line A to 2 gives 2 × 12.50 = 25.00 and a total of 25.00 + 5.00 = 30.00; the
        // refusal message must also disappear.
        d.tap("+")
        Stage.waitFor("totals") { d.has("25.00") && d.has("الإجمالي: 30.00 ج.م") && !d.has("الكمية يجب أن تكون 1 على الأقل") }
        d.tap("قبول")
        val preparing = m.findViewById<RecyclerView>(R.id.preparingList)
        // After acceptance the dialog stays open and offers the finish action, and the order moves
        // from the pending list to the preparing list.
        Stage.waitFor("accepted") { d.has("إنهاء") && preparing.childCount == 1 && pending.childCount == 0 }
        assertEquals("preparing", s.orderStatus(id))
        assertEquals("1", m.findViewById<TextView>(R.id.preparingCount).text)
    }

    @Test
    fun historyShowsADayAndOpensAnOrder() {
        var id = 0L
        // Two orders today: 1 × 10.00 + 2 × 20.00 = 50.00, which matches the revenue in the day
        // summary.
        val m = main("d8") { s.placeOrder("d8", "7", listOf(Line("A", 10.0, 1))); id = s.placeOrder("d8", "8", listOf(Line("B", 20.0, 2))) }
        m.findViewById<View>(R.id.viewAll).performClick()
        val h = ShadowDialog.getLatestDialog() as HistoryDialog
        val list = Stage.views(h.window!!.decorView).filterIsInstance<RecyclerView>().single()
        val today = "عدد الطلبات: 2  ·  الإيراد: 50.00 ج.م"
        Stage.waitFor("today") { h.has(today) && list.childCount == 2 }
        // ‹ steps back to the previous day, which has no orders; › returns to today and reloads
        // both rows.
        h.tap("‹")
        Stage.waitFor("day before") { h.has("عدد الطلبات: 0  ·  الإيراد: 0.00 ج.م") && list.childCount == 0 }
        h.tap("›")
        Stage.waitFor("today again") { h.has(today) && list.childCount == 2 }
        // Tapping a row closes the history dialog and opens that order's OrderDialog, whose header
        // shows 1000 plus the order id and the table.
        list.tapRow()
        assertFalse(h.isShowing)
        val d = ShadowDialog.getLatestDialog() as OrderDialog
        Stage.waitFor("order") { d.has("#${1000 + id}  ·  طاولة 8") }
    }
}
