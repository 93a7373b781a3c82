/*
 * Shows the logged-in user's topped-up total and number of top-ups, fetched from a wallet
 * endpoint. onCreate checks the session flag in shared preferences and sends the user to login if
 * it is false. Otherwise it binds the two text views and starts the fetch. totalCarregado makes
 * the HTTP call on the IO dispatcher, then switches to the main thread to write either the figures
 * or an error message. The back button reopens the top-up home screen in a cleared task.
 */
package co.mz.etickets.topup

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

class TotalCarregadoActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    lateinit var txtTotal: TextView
    lateinit var txtQuantidadeCarregamento: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_total_carregado)

        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
        val isLogged = prefs.getBoolean("isLogged", false)

        // Returning here leaves the text views unbound, so totalCarregado must only run after the
        // lookups below.
        if (!isLogged) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        txtTotal = findViewById(R.id.txtTotalCarregado)
        txtQuantidadeCarregamento = findViewById(R.id.txtQuantidadeCarregamento)

        totalCarregado()

        val btnBack = findViewById<ImageView>(R.id.btnVoltar)
        btnBack.setOnClickListener {
            val intent = Intent(this, TopUpHomeActivity::class.java)
            // Together these flags clear the task, so this screen is not kept behind the new home
            // screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    private fun totalCarregado() {
        // Falls back to "0" both when the key is absent and when a null was stored.
        val idUser = prefs.getString("id", "0") ?: "0"
        val event_id = prefs.getString("event_id", null)

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val urlBuilder = StringBuilder("https://api.tickets.example/api/etickets-pro/v1/carteira/total-carregado.php")
                urlBuilder.append("?id_user=${URLEncoder.encode(idUser, "UTF-8")}")

                // The event filter is added only when a non-empty event id is stored; otherwise
                // the query carries only id_user.
                if (!event_id.isNullOrEmpty()) {
                    urlBuilder.append("&event_id=${URLEncoder.encode(event_id, "UTF-8")}")
                }

                val url = urlBuilder.toString()

                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                val result = response.body?.string()

                withContext(Dispatchers.Main) {
                    if (!result.isNullOrEmpty()) {
                        val json = JSONObject(result)
                        if (json.getString("status") == "success") {
                            val total = json.getDouble("total")
                            val totalCarregamentos = json.getInt("total_carregamentos")

                            // Groups thousands and drops decimals, e.g. 12345.6 becomes "12,346
                            // MZN" in a locale using commas.
                            txtTotal.text = String.format("%,.0f MZN", total)
                            txtQuantidadeCarregamento.text = totalCarregamentos.toString()
                        } else {
                            txtTotal.text = "Erro: ${json.getString("message")}"
                        }
                    } else {
                        txtTotal.text = "Sem resposta do servidor"
                    }
                }

            } catch (e: Exception) {
                // Network errors and JSON errors, including missing keys, all end here and show
                // the same message.
                withContext(Dispatchers.Main) {
                    txtTotal.text = "Erro de conexão"
                }
            }
        }
    }
}
