package com.veltavia.cashier.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltavia.cashier.R
import com.veltavia.cashier.core.ApiClient
import com.veltavia.cashier.core.Order
import com.veltavia.cashier.core.Settings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One day's orders (today in Cairo time, or a day the cashier steps to) with the day's count and
 * revenue; tapping an order closes the dialog and hands its id to [onPick].
 */
class HistoryDialog(
    context: Context,
    private val settings: Settings,
    private val onPick: (Long) -> Unit,
) : AppCompatDialog(context, R.style.Theme_Veltavia_Dialog) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val cairo: TimeZone = TimeZone.getTimeZone("Africa/Cairo")
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = cairo }
    private val day: Calendar = Calendar.getInstance(cairo)
    private val adapter = OrderAdapter { dismiss(); onPick(it.id) }
    private var job: Job? = null
    private lateinit var dayLabel: TextView
    private lateinit var summary: TextView
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dayLabel = text("", R.color.text, 18f).apply { setPadding(dp(16), 0, dp(16), 0) }
        summary = text("", R.color.brand_orange)
        errorView = text("", R.color.bad).apply { visibility = View.GONE }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(text("‹", R.color.text, 24f).apply { setOnClickListener { step(-1) } })
                addView(dayLabel)
                addView(text("›", R.color.text, 24f).apply { setOnClickListener { step(1) } })
            })
            addView(summary)
            addView(errorView)
            addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = this@HistoryDialog.adapter
            })
        })
        load()
    }

    override fun dismiss() {
        scope.cancel()
        super.dismiss()
    }

    private fun step(days: Int) {
        day.add(Calendar.DAY_OF_MONTH, days)
        load()
    }

    private fun load() {
        val date = dayFmt.format(day.time)
        dayLabel.text = date
        val token = settings.token ?: return
        job?.cancel()  // a quicker step must not be overwritten by an older answer
        job = scope.launch {
            try {
                val h = withContext(Dispatchers.IO) { ApiClient().history(token, date) }
                show(h.orders, "عدد الطلبات: ${h.totalCount}  ·  الإيراد: ${money(h.totalRevenue)}", null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                show(emptyList(), "", e.message ?: "حدث خطأ")
            }
        }
    }

    private fun show(orders: List<Order>, totals: String, error: String?) {
        adapter.submit(orders)
        summary.text = totals
        errorView.text = error.orEmpty()
        errorView.visibility = if (error == null) View.GONE else View.VISIBLE
    }

    private fun text(s: String, color: Int, size: Float = 15f) = TextView(context).apply {
        text = s
        textSize = size
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ContextCompat.getColor(context, color))
    }

    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()
}
