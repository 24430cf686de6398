/*
 * Models one received notification and works out everything shown for it: its kind, an elapsed
 * timer string, display text, the table number and the system alert title and body. Nothing is
 * cached, so each getter recomputes from message, type and receivedAt and rebuilds its regexes on
 * every read.
 */
package com.veltavia.cashier.core

import java.util.Locale

/** Одно уведомление. */
data class Notification(
    val seq: Long,
    val message: String,
    val type: String,
    val receivedAt: Long,      // epoch ms
    val isReplay: Boolean = false
) {
    enum class Kind { WAITER, BILL, ORDER }

    val kind: Kind
        get() = when (type.lowercase(Locale.ROOT)) {
            "order" -> Kind.ORDER
            "bill" -> Kind.BILL
            else -> when {
                message.contains("🛒") -> Kind.ORDER
                message.contains("💰") || message.contains("Bill", ignoreCase = true) -> Kind.BILL
                else -> Kind.WAITER
            }
        }

    /** Время с момента получения, напр. "02:54". */
    fun elapsed(now: Long = System.currentTimeMillis()): String {
        // A receivedAt in the future clamps to zero seconds.
        val sec = ((now - receivedAt) / 1000).toInt().coerceAtLeast(0)
        val h = sec / 3600
        val m = sec % 3600 / 60
        val s = sec % 60
        // For example, 3725 s gives 1:02:05, while 174 s gives 02:54 with no hour part.
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    /** Читаемый текст для вызова официанта или счёта, иначе сообщение как есть. */
    val display: String
        get() {
            val msg = message.trim()
            val call = Regex("^Call\\s*🛎?\\s*-\\s*(.+)$", RegexOption.IGNORE_CASE).find(msg)
            // For "Call - 7" the captured group is "7", so the table label ends in 7.
            if (call != null) return "🛎 نداء الويتر - طاولة ${call.groupValues[1].trim()}"
            val bill = Regex("^Bill\\s*💰?\\s*-\\s*(.+)$", RegexOption.IGNORE_CASE).find(msg)
            if (bill != null) return "💰 طلب الحساب - طاولة ${bill.groupValues[1].trim()}"
            return msg
        }

    /** Номер столика — берём последние цифры. */
    val tableNumber: String
        get() = Regex("\\d+").findAll(message).lastOrNull()?.value.orEmpty()

    /** Заголовок системного уведомления. */
    val alertTitle: String
        get() = "veltavia - الويتر"

    /** Тело системного уведомления: "[иконка] طاولة 4 [действие]". */
    val alertBody: String
        get() {
            // Only the last run of digits is used, so "Table 12 seat 3" gives 3. With no digits
            // the table part is left out.
            val table = tableNumber
            val icon = when (kind) {
                Kind.BILL -> "💰"
                Kind.ORDER -> "🛒"
                else -> "🛎"
            }
            val action = when (kind) {
                Kind.BILL -> "تطلب الحساب والدفع"
                Kind.ORDER -> "تطلب من المنيو"
                else -> "تطلب نداء الويتر"
            }
            return if (table.isNotEmpty()) "$icon طاولة $table $action" else "$icon $action"
        }
}
