/*
 * Turns an order JSON object from org.json into an Order, building its OrderItem list along the
 * way, and derives status flags, an Arabic label and a display color from the status code. Known
 * statuses use fixed local values, and any other status falls back to what the server sent. The
 * money fields and formattedTotal are var, so they can be changed after parsing.
 */
package com.veltavia.cashier.core

import org.json.JSONObject

data class Order(
    val id: Long,
    val displayOrderNumber: String,
    val tableNumber: String,
    val status: String,
    val statusLabel: String,
    val statusColor: String,
    val isRead: Boolean,
    val customerName: String?,
    val customerNotes: String?,
    var total: Double,
    var subtotal: Double,
    val servicePercent: Double,
    var serviceAmount: Double,
    val taxPercent: Double,
    var taxAmount: Double,
    var formattedTotal: String,
    val minutesElapsed: Int,
    val createdAtTime: String?,
    val itemsSummary: String?,
    val itemsCount: Int,
    val items: List<OrderItem>,
) {
    /**
     * The match is exact and case-sensitive, so "Pending" or " pending" does not count.
     */
    val isPending: Boolean get() = status == "pending"
    /**
     * Completed, cancelled and any unrecognised status count as inactive.
     */
    val isActive: Boolean get() = status == "pending" || status == "preparing"

    /**
     * The four known codes get fixed Arabic text. Otherwise the server's label is used, or the raw
     * status code if that label is empty.
     */
    val statusLabelAr: String
        get() = when (status) {
            "pending" -> "جديد"
            "preparing" -> "قيد التحضير"
            "completed" -> "مكتمل"
            "cancelled" -> "ملغي"
            else -> statusLabel.ifEmpty { status }
        }

    /**
     * For the known codes, the server's statusColor is ignored. Other codes use it, or a fixed
     * fallback when it is empty.
     */
    val statusColorLocal: String
        get() = when (status) {
            "pending" -> "#22C55E"
            "preparing" -> "#F59E0B"
            "completed" -> "#6B7280"
            "cancelled" -> "#EF4444"
            else -> statusColor.ifEmpty { "#F15A24" }
        }

    companion object {
        /**
         * When a key is absent, optString gives "", optLong and optInt give 0, and optDouble gives
         * the 0.0 passed in.
         */
        fun from(o: JSONObject): Order {
            val arr = o.optJSONArray("items")
            val items = mutableListOf<OrderItem>()
            // A missing or non-array "items" leaves the list empty. getJSONObject throws if any
            // element is not an object.
            if (arr != null) for (i in 0 until arr.length()) items.add(OrderItem.from(arr.getJSONObject(i)))
            // isRead is true when the key is absent. createdAtTime prefers created_at_time and
            // falls back to created_at.
            return Order(
                id = o.optLong("id"),
                displayOrderNumber = o.optString("display_order_number"),
                tableNumber = o.optString("table_number"),
                status = o.optString("status"),
                statusLabel = o.optString("status_label"),
                statusColor = o.optString("status_color"),
                isRead = o.optBoolean("is_read", true),
                customerName = o.optStringOrNull("customer_name"),
                customerNotes = o.optStringOrNull("customer_notes"),
                total = o.optDouble("total", 0.0),
                subtotal = o.optDouble("subtotal", 0.0),
                servicePercent = o.optDouble("service_charge_percent", 0.0),
                serviceAmount = o.optDouble("service_charge_amount", 0.0),
                taxPercent = o.optDouble("tax_percent", 0.0),
                taxAmount = o.optDouble("tax_amount", 0.0),
                formattedTotal = o.optString("formatted_total"),
                minutesElapsed = o.optInt("minutes_elapsed"),
                createdAtTime = o.optStringOrNull("created_at_time") ?: o.optStringOrNull("created_at"),
                itemsSummary = o.optStringOrNull("items_summary"),
                itemsCount = o.optInt("items_count"),
                items = items,
            )
        }
    }
}
