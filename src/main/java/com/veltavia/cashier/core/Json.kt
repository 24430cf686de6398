package com.veltavia.cashier.core

import org.json.JSONObject

/** optString там, где поле реально пришло и не пустое, иначе null. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null
