/*
 * Holds one extra's name and price, as parsed by OrderItem.from.
 */
package com.veltavia.cashier.core

data class OrderExtra(val name: String, val price: Double)
