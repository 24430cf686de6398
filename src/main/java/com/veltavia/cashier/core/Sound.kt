package com.veltavia.cashier.core

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.veltavia.cashier.R

/** The alert rings: one tone for orders, another for waiter and bill calls. */
class Sound(context: Context) {
    private val pool = SoundPool.Builder().setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        ).build()
    private val order = pool.load(context.applicationContext, R.raw.ring_order, 1)
    private val waiter = pool.load(context.applicationContext, R.raw.ring_waiter, 1)

    fun play(kind: Notification.Kind) {
        pool.play(if (kind == Notification.Kind.ORDER) order else waiter, 1f, 1f, 1, 0, 1f)
    }
}
