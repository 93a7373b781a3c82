/*
 * Checks the sign-in form and posts email and password as a form to the login endpoint. On a
 * "success" status it writes the session keys other screens read, then opens the home of the
 * user's area. The call runs on Dispatchers.IO inside lifecycleScope, so it ends with the
 * activity, while parsing, preference writes and navigation run on Main. Any exception, from the
 * network or from a missing JSON key, ends in the same connection-error dialog.
 */
package co.mz.etickets.login

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.mz.etickets.R
import co.mz.etickets.accesscontrol.AccessControlHomeActivity
import co.mz.etickets.boxoffice.BoxOfficeHomeActivity
import co.mz.etickets.cashout.CashoutHomeActivity
import co.mz.etickets.shop.ShopHomeActivity
import co.mz.etickets.topup.TopUpHomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Sign-in screen and launcher. A successful login stores the session in user_session_etickets and
 * opens the home of the user's area.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var edtEmail: EditText
    private lateinit var edtPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        edtEmail = findViewById(R.id.edtEmail)
        edtPassword = findViewById(R.id.edtPassword)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // The email is trimmed, but the password is sent exactly as typed.
            val email = edtEmail.text.toString().trim()
            val password = edtPassword.text.toString()

            // An empty field is flagged on the field itself and no request is made.
            if (email.isEmpty()) {
                edtEmail.error = "Introduza o email"
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                edtPassword.error = "Introduza a palavra-passe"
                return@setOnClickListener
            }
            login(email, password)
        }
    }

    private fun login(email: String, password: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val body = FormBody.Builder()
                    .add("email", email)
                    .add("password", password)
                    .build()
                val request = Request.Builder()
                    .url("https://www.bilheteira-api.example/api/etickets-pro/v1/auth/login.php")
                    .post(body)
                    .build()
                // A null or empty body is handled below. An HTTP error status with a JSON body is
                // still parsed like any other reply.
                val result = OkHttpClient().newCall(request).execute().body?.string()

                withContext(Dispatchers.Main) {
                    if (result.isNullOrEmpty()) {
                        showError("Sem resposta do servidor")
                        return@withContext
                    }
                    val json = JSONObject(result)
                    // Any status but "success" shows the server's message. If that message key is
                    // absent, getString throws and the generic connection error shows instead.
                    if (json.getString("status") != "success") {
                        showError(json.getString("message"))
                        return@withContext
                    }

                    // Every key must be present in the reply. A missing one throws before apply,
                    // so no partial session is stored.
                    getSharedPreferences("user_session_etickets", MODE_PRIVATE).edit()
                        .putBoolean("isLogged", true)
                        .putString("id", json.getString("id"))
                        .putString("nome", json.getString("nome"))
                        .putString("event_id", json.getString("event_id"))
                        .putString("event_name", json.getString("event_name"))
                        .putString("access_mode", json.getString("access_mode"))
                        .putString("event_payment_method", json.getString("event_payment_method"))
                        .apply()

                    // Any area value not listed here opens access control.
                    val home = when (json.getString("area")) {
                        "boxoffice" -> BoxOfficeHomeActivity::class.java
                        "shop" -> ShopHomeActivity::class.java
                        "topup" -> TopUpHomeActivity::class.java
                        "cashout" -> CashoutHomeActivity::class.java
                        else -> AccessControlHomeActivity::class.java
                    }
                    val intent = Intent(this@LoginActivity, home)
                    // The new task replaces the login screen, so Back from the home does not
                    // return here.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("Erro de conexão")
                }
            }
        }
    }

    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
