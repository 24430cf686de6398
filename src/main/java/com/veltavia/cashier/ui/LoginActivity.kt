package com.veltavia.cashier.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltavia.cashier.core.ApiClient
import com.veltavia.cashier.core.ApiException
import com.veltavia.cashier.core.Endpoints
import com.veltavia.cashier.core.Hub
import com.veltavia.cashier.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Cashier sign-in: phone and password; the session is kept in [Hub.settings]. */
class LoginActivity : AppCompatActivity() {
    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.submit.setOnClickListener { signIn() }
        b.forgot.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.forgotPasswordUrl)))
        }
    }

    private fun signIn() {
        val phone = b.phone.text.toString().trim()
        val password = b.password.text.toString()
        b.error.visibility = View.GONE
        // Disabled while the request runs so a double tap signs in once.
        b.submit.isEnabled = false
        lifecycleScope.launch {
            try {
                val s = withContext(Dispatchers.IO) {
                    ApiClient().login(phone, password, "${Build.MANUFACTURER} ${Build.MODEL}")
                }
                Hub.settings.signIn(s)
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } catch (e: ApiException) {
                b.error.text = e.message
                b.error.visibility = View.VISIBLE
                b.submit.isEnabled = true
            }
        }
    }
}
