/*
 * Drives the cashier's main screen. On create, a signed-out user is sent to the login screen;
 * otherwise the activity binds views, starts the realtime service, refreshes the session in the
 * background, enrolls for push, asks for notification permission and checks for an app update. Hub
 * notification and connection-state listeners, and the OrdersPoller that feeds the pending and
 * preparing lists through applyOrders, are active only between onResume and onPause. The header
 * clock and the pulsing connection dot each run as a chain that reschedules itself on the main
 * thread. Signing out, whether the user asks or a rejected session forces it, stops the service,
 * clears settings and the feed, and returns to login.
 */
package com.veltavia.cashier.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltavia.cashier.R
import com.veltavia.cashier.core.ApiClient
import com.veltavia.cashier.core.ApiException
import com.veltavia.cashier.core.Hub
import com.veltavia.cashier.core.Notification
import com.veltavia.cashier.core.Order
import com.veltavia.cashier.core.OrdersPoller
import com.veltavia.cashier.core.Push
import com.veltavia.cashier.core.RealtimeClient
import com.veltavia.cashier.core.RealtimeService
import com.veltavia.cashier.core.Updater
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The cashier's main screen: connection status, the notification feed and the
 * active orders. Connection and notification state is read from [Hub].
 */
class MainActivity : AppCompatActivity() {

    private lateinit var notifAdapter: NotificationAdapter
    private lateinit var notifList: RecyclerView
    private lateinit var notifEmpty: View
    private lateinit var connDot: TextView
    private lateinit var placeName: TextView
    private lateinit var category: TextView
    private lateinit var clockTime: TextView
    private lateinit var clockDate: TextView
    private lateinit var todayCount: TextView
    private lateinit var todayRevenue: TextView
    private lateinit var pendingCount: TextView
    private lateinit var preparingCount: TextView

    private lateinit var pendingAdapter: OrderAdapter
    private lateinit var preparingAdapter: OrderAdapter
    private var poller: OrdersPoller? = null

    /**
     * Main-thread handler that carries the once-per-second clock chain started by tickClock.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val cairo: TimeZone = TimeZone.getTimeZone("Africa/Cairo")
    /**
     * Both formatters carry the Cairo zone, so the header shows Cairo wall time whatever the
     * device zone is; timeFmt renders 14:05 as 02:05 PM with US AM/PM markers, and dateFmt uses
     * Arabic day and month names.
     */
    private val timeFmt = SimpleDateFormat("hh:mm a", Locale.US).apply { timeZone = cairo }
    private val dateFmt = SimpleDateFormat("EEEE، d MMMM", Locale("ar")).apply { timeZone = cairo }

    /**
     * Stored in a field so onPause can remove the exact instance that onResume registered with
     * Hub.
     */
    private val onNotif: (Notification) -> Unit = { n ->
        refreshNotifs()
        // An order event changed the queue — refresh the panels right away.
        if (n.kind == Notification.Kind.ORDER) poller?.refreshSoon()
    }
    private val onState: (RealtimeClient.State) -> Unit = { setConn(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContentView, so a signed-out launch never inflates the layout or
        // starts the service; the return is needed because finish() alone does not stop the rest
        // of onCreate.
        if (!Hub.settings.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }

        // Keep the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        // bindViews must run first, because refreshSession later writes to placeName and category
        // from its coroutine.
        bindViews()
        setupLists()
        setupHeader()
        RealtimeService.start(this)   // ensure the pipeline is running
        refreshSession()              // pull fresh branding, catches a force-logout early
        Push.enroll(this)             // register for push while signed in
        requestNotificationPermission()
        checkForUpdate()              // check for an app update

        // The poller is only created here; it is started in onResume, stopped in onPause and
        // disposed in onDestroy, and every result it delivers goes to applyOrders.
        poller = OrdersPoller(Hub.settings).also { p ->
            p.onUpdate = { applyOrders(it) }
        }
    }

    // ── Binding ────────────────────────────────────────────────────────────────

    private fun bindViews() {
        notifList = findViewById(R.id.notifList)
        notifEmpty = findViewById(R.id.notifEmpty)
        connDot = findViewById(R.id.connDot)
        placeName = findViewById(R.id.placeName)
        category = findViewById(R.id.category)
        clockTime = findViewById(R.id.clockTime)
        clockDate = findViewById(R.id.clockDate)
        todayCount = findViewById(R.id.todayCount)
        todayRevenue = findViewById(R.id.todayRevenue)
        pendingCount = findViewById(R.id.pendingCount)
        preparingCount = findViewById(R.id.preparingCount)

        // The fallback name shows until a session refresh stores a company name.
        placeName.text = Hub.settings.companyName ?: "سنبلة"
        category.text = categoryLabel()
        // A missing user name leaves only the icon prefix.
        findViewById<TextView>(R.id.userName).text = "👤 " + (Hub.settings.userName ?: "")

        findViewById<TextView>(R.id.signOut).setOnClickListener { signOut() }
        findViewById<TextView>(R.id.clearNotifs).setOnClickListener {
            // The store is cleared, then the feed is re-read explicitly so the empty placeholder
            // appears at once.
            Hub.store.clear(); refreshNotifs()
        }
        findViewById<TextView>(R.id.viewAll).setOnClickListener { openHistory() }
    }

    private fun setupLists() {
        // Dismissing a row removes it from the store by its seq, then the whole snapshot is
        // re-submitted.
        notifAdapter = NotificationAdapter { n ->
            Hub.store.dismiss(n.seq)
            refreshNotifs()
        }
        notifList.layoutManager = LinearLayoutManager(this)
        notifList.adapter = notifAdapter

        // Both columns open the same dialog and pass the tapped Order as its seed.
        pendingAdapter = OrderAdapter { openOrder(it) }
        preparingAdapter = OrderAdapter { openOrder(it) }
        findViewById<RecyclerView>(R.id.pendingList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity); adapter = pendingAdapter
        }
        findViewById<RecyclerView>(R.id.preparingList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity); adapter = preparingAdapter
        }

        // Runs only after notifAdapter exists, because refreshNotifs submits to it.
        refreshNotifs()
    }

    private fun refreshNotifs() {
        val items = Hub.store.snapshot()
        notifAdapter.submit(items)
        notifEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun applyOrders(data: ApiClient.ActiveOrders) {
        pendingAdapter.submit(data.pending)
        preparingAdapter.submit(data.preparing)
        pendingCount.text = data.pending.size.toString()
        preparingCount.text = data.preparing.size.toString()
        todayCount.text = data.todayCount.toString()
        // toInt drops the fraction, so a revenue of 1234.75 displays as 1234.
        todayRevenue.text = data.todayRevenue.toInt().toString()
    }

    private fun openOrder(order: Order) {
        // The seed order gives the dialog data to show, and the trailing callback asks the poller
        // for an early refresh.
        OrderDialog(this, order.id, Hub.settings, seed = order) { poller?.refreshSoon() }.show()
    }

    private fun openOrderById(orderId: Long) {
        // Used from history, where only the id is known, so there is no seed.
        OrderDialog(this, orderId, Hub.settings, seed = null) { poller?.refreshSoon() }.show()
    }

    private fun openHistory() {
        HistoryDialog(this, Hub.settings) { openOrderById(it) }.show()
    }

    // ── Header ─────────────────────────────────────────────────────────────────

    private fun setupHeader() {
        // Paints the dot from the current Hub state before any state listener is registered in
        // onResume.
        setConn(Hub.connState)
        pulseDot()
        tickClock()
    }

    private fun setConn(state: RealtimeClient.State) {
        // CONNECTED is green, CONNECTING is amber, and every other state is red.
        val color = when (state) {
            RealtimeClient.State.CONNECTED -> "#22C55E"
            RealtimeClient.State.CONNECTING -> "#F59E0B"
            else -> "#EF4444"
        }
        connDot.setTextColor(Color.parseColor(color))
    }

    /**
     * Loops through its own end action until the activity is finishing or destroyed.
     */
    private fun pulseDot() {
        // One cycle is 900 ms fading to 0.35 alpha and then 900 ms back to 1, so each loop lasts
        // 1.8 s.
        connDot.animate().alpha(0.35f).setDuration(900)
            .withEndAction {
                connDot.animate().alpha(1f).setDuration(900)
                    .withEndAction { if (!isFinishing && !isDestroyed) pulseDot() }.start()
            }.start()
    }

    private fun tickClock() {
        // The Date is a plain instant; the Cairo rendering comes from the zone set on the
        // formatters.
        val now = Calendar.getInstance(cairo).time
        clockTime.text = timeFmt.format(now)
        clockDate.text = dateFmt.format(now)
        // Reschedules itself every second, also while paused; the chain ends once the activity is
        // finishing or destroyed (a rotation destroys it without finishing).
        ui.postDelayed({ if (!isFinishing && !isDestroyed) tickClock() }, 1000)
        notifAdapter.tick(notifList)  // let the visible notification rows update every second
        if (Hub.store.pruneExpired()) refreshNotifs()  // entries past 24 h leave the feed
    }

    // ── Update ─────────────────────────────────────────────────────────────────

    private fun checkForUpdate() {
        // Whatever info the updater passes to this callback is offered to the user through
        // promptUpdate.
        Updater(this).check { info -> promptUpdate(info) }
    }

    private fun promptUpdate(info: Updater.Info) {
        // Guards against a callback that arrives after the activity has started finishing.
        if (isFinishing) return
        val message = buildString {
            append("إصدار جديد: ${info.versionName}")
            if (info.notes.isNotEmpty()) append("\n\n${info.notes}")
        }
        // A mandatory update makes the dialog non-cancelable and leaves out the later button, so
        // it cannot be dismissed.
        val builder = AlertDialog.Builder(this)
            .setTitle("تحديث متاح")
            .setMessage(message)
            .setCancelable(!info.mandatory)
            .setPositiveButton("تحديث الآن", null)
        if (!info.mandatory) builder.setNegativeButton("لاحقًا", null)
        val dialog = builder.create()

        // Override the positive button so it doesn't auto-dismiss while downloading.
        dialog.setOnShowListener {
            // getButton returns null until the dialog is shown, which is why the listener is
            // attached in the show callback.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                startUpdate(info, dialog)
            }
        }
        dialog.show()
        // Must come after show(), because startUpdate reads the positive button.
        if (info.mandatory) startUpdate(info, dialog)  // mandatory → start immediately
    }

    private fun startUpdate(info: Updater.Info, dialog: AlertDialog) {
        val btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Disabled so a second tap cannot start another download while one is running.
        btn.isEnabled = false
        Updater(this).downloadAndInstall(info,
            onProgress = { pct -> btn.text = "جارٍ التنزيل… $pct%" },
            onError = { msg ->
                if (msg != null) {
                    btn.isEnabled = true; btn.text = "تحديث الآن"
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                } else dialog.dismiss()
            })
    }

    // ── Permissions ────────────────────────────────────────────────────────────

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }

    // ── Cashier identity ───────────────────────────────────────────────────────

    private fun categoryLabel(): String = when (Hub.settings.companyCategory?.lowercase()) {
        "cafe" -> "كافيه"
        "restaurant" -> "مطعم"
        "both" -> "مطعم وكافيه"
        else -> ""
    }

    /**
     * Re-fetch the session so the header reflects current branding; signs the
     * cashier out when the server rejects the session.
     */
    private fun refreshSession() {
        // Without a stored token there is no session to refresh.
        val token = Hub.settings.token ?: return
        lifecycleScope.launch {
            // The IO block returns the error code that forces a sign-out, or null to keep the
            // session.
            val forceOut = withContext(Dispatchers.IO) {
                try {
                    val s = ApiClient().session(token)
                    Hub.settings.companyName = s.companyName
                    Hub.settings.companyCategory = s.companyCategory
                    Hub.settings.realtimeUrl = s.realtimeUrl
                    Hub.settings.clientToken = s.clientToken
                    null
                } catch (e: ApiException) {
                    // Only these three codes end the session; any other API error or network
                    // failure keeps the cashier signed in, so an offline start does not log them
                    // out.
                    if (e.code == "unauthorized" || e.code == "not_cashier" || e.code == "no_company") e.code
                    else null
                } catch (_: Exception) { null }
            }
            if (forceOut != null) {
                forceSignOut()
            } else {
                // Back on the main dispatcher of lifecycleScope, so the header views can be
                // updated with the freshly stored branding.
                placeName.text = Hub.settings.companyName ?: "سنبلة"
                category.text = categoryLabel()
            }
        }
    }

    private fun signOut() {
        val token = Hub.settings.token
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // Logout failures are swallowed, and the local sign-out below runs in every
                    // case.
                    token?.let { ApiClient().logout(it) }
                } catch (_: Exception) { }
            }
            forceSignOut()
        }
    }

    private fun forceSignOut() {
        // The service is stopped first, then the credentials and the feed are cleared before
        // returning to login.
        RealtimeService.stop(this)
        Hub.settings.signOut()
        Hub.store.clear()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // uiVisible is true only while the activity is between onResume and onPause.
        Hub.uiVisible = true
        Hub.addNotificationListener(onNotif)
        Hub.addStateListener(onState)
        // Sync to the latest state in case anything changed while backgrounded.
        setConn(Hub.connState)
        refreshNotifs()
        // Polling runs only while the screen is in the foreground.
        poller?.start()
    }

    override fun onPause() {
        super.onPause()
        Hub.uiVisible = false
        Hub.removeNotificationListener(onNotif)
        Hub.removeStateListener(onState)
        // The poller is paused here; onDestroy disposes of it.
        poller?.stop()
        // The realtime connection is left running; the service owns it.
    }

    override fun onDestroy() {
        poller?.dispose()
        super.onDestroy()
    }
}
