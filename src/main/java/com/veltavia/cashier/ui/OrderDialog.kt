package com.veltavia.cashier.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import com.veltavia.cashier.R
import com.veltavia.cashier.core.ApiClient
import com.veltavia.cashier.core.Order
import com.veltavia.cashier.core.OrderItem
import com.veltavia.cashier.core.Settings
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One order in full: header, items with quantity and delete controls, totals and the status
 * actions. Shows [seed] at once, then the order loaded from the server; [onChanged] runs after
 * every successful change.
 */
class OrderDialog(
    context: Context,
    private val orderId: Long,
    private val settings: Settings,
    seed: Order?,
    private val onChanged: () -> Unit,
) : AppCompatDialog(context, R.style.Theme_Veltavia_Dialog) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var order: Order? = seed
    // Same OrderItem objects as order.items, in a list that a delete can shrink.
    private var items: MutableList<OrderItem> = seed?.items.orEmpty().toMutableList()
    private lateinit var body: LinearLayout
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        errorView = text("", R.color.bad).apply { visibility = View.GONE }
        body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            addView(errorView)
            addView(ScrollView(context).apply { addView(body) })
        })
        render()
        load()
    }

    override fun dismiss() {
        scope.cancel()
        super.dismiss()
    }

    private fun load() = call({ ApiClient().order(it, orderId) }) { o ->
        order = o
        items = o.items.toMutableList()
        render()
    }

    private fun render() {
        body.removeAllViews()
        val o = order ?: return body.addView(text("جارٍ التحميل…", R.color.text_dim))

        body.addView(text("${o.displayOrderNumber}  ·  طاولة ${o.tableNumber}", R.color.text, 20f, bold = true))
        body.addView(text(o.statusLabelAr, R.color.text, 15f, bold = true).apply {
            setTextColor(Color.parseColor(o.statusColorLocal))
        })
        o.customerName?.let { body.addView(text("العميل: $it", R.color.text)) }
        o.customerNotes?.let { body.addView(text("ملاحظات: $it", R.color.text_dim)) }
        o.createdAtTime?.let { body.addView(text(it, R.color.text_dim)) }

        for (item in items) body.addView(itemRow(item, o.isActive))

        body.addView(text("المجموع الفرعي: ${money(o.subtotal)}", R.color.text).apply { setPadding(0, dp(12), 0, 0) })
        if (o.serviceAmount != 0.0) body.addView(text("الخدمة: ${money(o.serviceAmount)}", R.color.text_dim))
        if (o.taxAmount != 0.0) body.addView(text("الضريبة: ${money(o.taxAmount)}", R.color.text_dim))
        body.addView(text("الإجمالي: ${o.formattedTotal.ifEmpty { money(o.total) }}", R.color.brand_orange, 18f, bold = true))

        val actions = LinearLayout(context).apply { setPadding(0, dp(12), 0, 0) }
        when (o.status) {
            "pending" -> actions.addView(button("قبول", R.color.ok) { setStatus("accept", null) })
            "preparing" -> actions.addView(button("إنهاء", R.color.ok) { setStatus("complete", null) })
        }
        if (o.isActive) actions.addView(button("إلغاء الطلب", R.color.bad) { askCancel() })
        body.addView(actions)
    }

    private fun itemRow(item: OrderItem, editable: Boolean): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(10), 0, 0)
        addView(text(item.name, R.color.text, 16f, bold = true))
        item.variantName?.let { addView(text(it, R.color.text_dim)) }
        for (e in item.extras) addView(text("+ ${e.name} (${amount(e.price)})", R.color.text_dim))
        item.notes?.let { addView(text("ملاحظة: $it", R.color.text_dim)) }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (editable) addView(button("−", R.color.brand_orange) { setQuantity(item, item.quantity - 1) })
            addView(text("${item.quantity}", R.color.text, 16f, bold = true).apply { setPadding(dp(12), 0, dp(12), 0) })
            if (editable) addView(button("+", R.color.brand_orange) { setQuantity(item, item.quantity + 1) })
            addView(text(amount(item.lineTotal), R.color.text).apply { setPadding(dp(12), 0, dp(12), 0) })
            if (editable) addView(button("حذف", R.color.bad) { deleteItem(item) })
        })
    }

    // ── Changes ────────────────────────────────────────────────────────────────

    private fun setStatus(action: String, reason: String?) =
        call({ ApiClient().updateStatus(it, orderId, action, reason) }) { onChanged(); load() }

    private fun askCancel() {
        val input = EditText(context).apply { hint = "سبب الإلغاء" }
        AlertDialog.Builder(context)
            .setTitle("إلغاء الطلب")
            .setView(input)
            .setPositiveButton("تأكيد الإلغاء") { _, _ ->
                setStatus("cancel", input.text.toString().trim().ifEmpty { null })
            }
            .setNegativeButton("رجوع", null)
            .show()
    }

    private fun setQuantity(item: OrderItem, qty: Int) =
        call({ ApiClient().updateItemQuantity(it, orderId, item.id, qty) }) { json ->
            json.optJSONObject("item")?.let {
                item.quantity = it.optInt("quantity", qty)
                item.lineTotal = it.optDouble("line_total", item.lineTotal)
            }
            applyTotals(json)
        }

    private fun deleteItem(item: OrderItem) =
        call({ ApiClient().deleteItem(it, orderId, item.id) }) { json ->
            items.remove(item)
            applyTotals(json)
        }

    /** Copies the answer's order totals onto the shown order, then re-renders and tells the caller. */
    private fun applyTotals(json: JSONObject) {
        val src = json.optJSONObject("order")
        if (src != null) order?.apply {
            subtotal = src.optDouble("subtotal", subtotal)
            serviceAmount = src.optDouble("service_charge_amount", serviceAmount)
            taxAmount = src.optDouble("tax_amount", taxAmount)
            total = src.optDouble("total", total)
            formattedTotal = src.optString("formatted_total", formattedTotal)
        }
        render()
        onChanged()
    }

    /** Runs [work] with the token on the IO dispatcher; an error's message goes to [errorView]. */
    private fun <T> call(work: (String) -> T, done: (T) -> Unit) {
        val token = settings.token ?: return showError("انتهت الجلسة — سجّل الدخول من جديد")
        scope.launch {
            val result = try {
                withContext(Dispatchers.IO) { work(token) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(e.message ?: "حدث خطأ"); return@launch
            }
            showError(null)
            done(result)
        }
    }

    private fun showError(message: String?) {
        errorView.text = message.orEmpty()
        errorView.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    // ── View helpers ───────────────────────────────────────────────────────────

    private fun text(s: String, color: Int, size: Float = 14f, bold: Boolean = false) = TextView(context).apply {
        text = s
        textSize = size
        setTextColor(ContextCompat.getColor(context, color))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun button(label: String, bg: Int, onClick: () -> Unit) = text(label, R.color.white, 15f, bold = true).apply {
        setBackgroundColor(ContextCompat.getColor(context, bg))
        setPadding(dp(14), dp(6), dp(14), dp(6))
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) }
        setOnClickListener { onClick() }
    }

    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
}

/** Two decimals in Latin digits whatever the device's locale, e.g. "127.68". */
internal fun amount(v: Double) = String.format(Locale.US, "%.2f", v)
internal fun money(v: Double) = amount(v) + " ج.م"
