package com.veltavia.cashier.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.veltavia.cashier.R
import com.veltavia.cashier.core.Notification
import com.veltavia.cashier.databinding.ItemNotificationBinding

/** The live feed: one row a notification with its kind's stripe and a running timer; "done" hands it back. */
class NotificationAdapter(private val onDone: (Notification) -> Unit) :
    RecyclerView.Adapter<NotificationAdapter.Holder>() {

    class Holder(val b: ItemNotificationBinding) : RecyclerView.ViewHolder(b.root)

    private var items: List<Notification> = emptyList()

    fun submit(list: List<Notification>) {
        items = list
        notifyDataSetChanged()
    }

    /** Refreshes the timers of the rows on screen only. */
    fun tick(list: RecyclerView) {
        for (i in 0 until list.childCount) {
            val h = list.getChildViewHolder(list.getChildAt(i)) as Holder
            items.getOrNull(h.bindingAdapterPosition)?.let { h.b.timer.text = it.elapsed() }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val n = items[position]
        h.b.message.text = n.display
        h.b.timer.text = n.elapsed()
        val color = when (n.kind) {
            Notification.Kind.WAITER -> R.color.waiter
            Notification.Kind.BILL -> R.color.bill
            Notification.Kind.ORDER -> R.color.order
        }
        h.b.stripe.setBackgroundColor(ContextCompat.getColor(h.itemView.context, color))
        h.b.done.setOnClickListener { onDone(n) }
    }
}
