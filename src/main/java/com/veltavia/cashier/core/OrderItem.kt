/*
 * Parses one order line and its priced extras from JSON into an OrderItem. Order.from calls this
 * for each element of its items array.
 */
package com.veltavia.cashier.core

import org.json.JSONObject

data class OrderItem(
    val id: Long,
    val name: String,
    val variantName: String?,
    var quantity: Int,
    val unitPrice: Double,
    var lineTotal: Double,
    val notes: String?,
    val extras: List<OrderExtra>,
) {
    companion object {
        fun from(o: JSONObject): OrderItem {
            val extras = mutableListOf<OrderExtra>()
            // With no extras array, the list stays empty. An extra with no name gets "", and one
            // with no price gets 0.0.
            o.optJSONArray("extras")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    extras.add(OrderExtra(e.optString("name"), e.optDouble("price", 0.0)))
                }
            }
            // The name falls back to display_name only when item_name is empty, so
            // {"display_name":"Tea"} gives "Tea". A missing quantity becomes 0.
            return OrderItem(
                id = o.optLong("id"),
                name = o.optString("item_name").ifEmpty { o.optString("display_name") },
                variantName = o.optStringOrNull("variant_name"),
                quantity = o.optInt("quantity"),
                unitPrice = o.optDouble("unit_price", 0.0),
                lineTotal = o.optDouble("line_total", 0.0),
                notes = o.optStringOrNull("notes"),
                extras = extras,
            )
        }
    }
}
