package com.veltavia.cashier.core

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Лента уведомлений, переживающая перезапуск процесса (SharedPreferences, JSON).
 * Потокобезопасно.
 */
class NotificationStore(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("veltavia_notifs", Context.MODE_PRIVATE)
    private val items = mutableListOf<Notification>()   // новые сверху
    private val lock = Any()

    init {
        load()
    }

    fun snapshot(): List<Notification> = synchronized(lock) { items.toList() }

    val count: Int get() = synchronized(lock) { items.size }

    /** Добавить (идемпотентно по seq). */
    fun add(n: Notification) {
        synchronized(lock) {
            // A repeated seq keeps the existing entry and skips the write.
            if (items.any { it.seq == n.seq }) return   // уже есть — ничего не делаем
            // Index 0 is the newest entry.
            items.add(0, n)
        }
        // Saving happens outside the lock because save() takes the lock itself to copy and store the
        // list.
        save()
    }

    /** Убрать запись с данным seq. */
    fun dismiss(seq: Long) {
        synchronized(lock) { items.removeAll { it.seq == seq } }
        save()
    }

    fun clear() {
        synchronized(lock) { items.clear() }
        save()
    }

    /** Авто-очистка записей старше [TTL]. Возвращает true, если что-то удалил. */
    fun pruneExpired(): Boolean {
        val now = System.currentTimeMillis()
        var removed = false
        synchronized(lock) {
            val it = items.iterator()
            while (it.hasNext()) {
                // The limit is inclusive. An entry exactly 24 h (86 400 000 ms) old is removed.
                if (now - it.next().receivedAt >= TTL) {
                    it.remove()
                    removed = true
                }
            }
        }
        if (removed) save()
        return removed
    }

    private fun load() {
        try {
            // If nothing is stored, the list stays empty.
            val raw = prefs.getString(KEY, null) ?: return
            val arr = JSONArray(raw)
            val now = System.currentTimeMillis()
            synchronized(lock) {
                items.clear()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing receivedAt reads as 0, so the entry counts as expired and is
                    // skipped.
                    val receivedAt = o.optLong("receivedAt")
                    if (now - receivedAt >= TTL) continue   // просроченное — не загружаем
                    // isReplay is not stored, so every loaded entry has it false.
                    items.add(
                        Notification(
                            seq = o.optLong("seq"),
                            message = o.optString("message"),
                            type = o.optString("type"),
                            receivedAt = receivedAt
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // битые данные — игнорируем
        }
    }

    private fun save() {
        try {
            val arr = JSONArray()
            synchronized(lock) {
                for (n in items) {
                    arr.put(
                        JSONObject()
                            .put("seq", n.seq)
                            .put("message", n.message)
                            .put("type", n.type)
                            .put("receivedAt", n.receivedAt)
                    )
                }
                // Stored under the lock, so an older copy cannot overwrite a newer one. apply()
                // writes in the background, so a crash right after this call can lose the change.
                prefs.edit().putString(KEY, arr.toString()).apply()
            }
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val KEY = "items"
        /** Уведомление старше 24 ч удаляется само. */
        private const val TTL = 24 * 60 * 60 * 1000L
    }
}
