package com.veltavia.cashier.core

/** API error: [code] is the server's error tag or one of ApiClient's own ("network", "unauthorized", ...). */
class ApiException(val code: String, message: String) : Exception(message)
