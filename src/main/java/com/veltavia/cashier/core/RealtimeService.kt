package com.veltavia.cashier.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.veltavia.cashier.R
import com.veltavia.cashier.ui.MainActivity

/**
 * Foreground service that owns the [RealtimeClient]: each notification is stored, handed to
 * [Hub], rung, and shown as a system notification while the screen is not visible.
 */
class RealtimeService : Service() {
    private var client: RealtimeClient? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Hub.init(applicationContext)
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(NotificationChannel(CH_SERVICE, "الاتصال", NotificationManager.IMPORTANCE_MIN))
            nm.createNotificationChannel(NotificationChannel(CH_ALERTS, "النداءات", NotificationManager.IMPORTANCE_HIGH))
        }
        val ongoing = NotificationCompat.Builder(this, CH_SERVICE)
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name))
            .setContentText("متصل لاستقبال النداءات").setOngoing(true).setContentIntent(openApp()).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(ONGOING_ID, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(ONGOING_ID, ongoing)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while running (a push wake, the screen opening) only hurries a reconnect.
        client?.let { it.reconnectNow(); return START_STICKY }
        client = RealtimeClient(Hub.settings).also { c ->
            c.onState = { s, _ -> Hub.setConnState(s) }
            c.onNotification = { n -> deliver(n) }
            c.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        client?.stop()
        client = null
        super.onDestroy()
    }

    private fun deliver(n: Notification) {
        Hub.store.add(n)
        Hub.emitNotification(n)
        Hub.sound.play(n.kind)
        if (!Hub.uiVisible) {
            val alert = NotificationCompat.Builder(this, CH_ALERTS)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(n.alertTitle).setContentText(n.alertBody)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(openApp()).build()
            NotificationManagerCompat.from(this).notify("alert", n.seq.toInt(), alert)
        }
    }

    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        private const val CH_SERVICE = "realtime"
        private const val CH_ALERTS = "alerts"
        private const val ONGOING_ID = 1

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, RealtimeService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, RealtimeService::class.java))
        }
    }
}
