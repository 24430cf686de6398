package com.veltavia.cashier.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltavia.cashier.R
import com.veltavia.cashier.core.Order
import com.veltavia.cashier.databinding.ItemOrderBinding

/** Order cards; an unread order stands out, and "view" hands the order back. */
class OrderAdapter(private val onOpen: (Order) -> Unit) : RecyclerView.Adapter<OrderAdapter.Holder>() {

    class Holder(val b: ItemOrderBinding) : RecyclerView.ViewHolder(b.root)

    private var items: List<Order> = emptyList()

    fun submit(list: List<Order>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemOrderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val o = items[position]
        h.b.table.text = "طاولة ${o.tableNumber}  ${o.displayOrderNumber}"
        h.b.customer.text = o.customerName.orEmpty()
        h.b.customer.visibility = if (o.customerName == null) View.GONE else View.VISIBLE
        h.b.summary.text = o.itemsSummary ?: "${o.itemsCount} أصناف"
        h.b.time.text = o.createdAtTime.orEmpty()
        h.b.total.text = o.formattedTotal.ifEmpty { amount(o.total) }
        h.b.root.setBackgroundResource(if (o.isRead) R.drawable.bg_card else R.drawable.bg_card_unread)
        h.b.view.setOnClickListener { onOpen(o) }
    }
}
