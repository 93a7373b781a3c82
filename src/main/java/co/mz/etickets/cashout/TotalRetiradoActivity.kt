/*
 * Shows the total amount withdrawn and the number of withdrawals for the logged-in user. onCreate
 * checks the session flag and sends users who are not logged in to login. It then binds the two
 * text views before calling totalRetirado, which runs a blocking GET on the IO dispatcher and
 * switches to the main thread to write the result or an error.
 */
package co.mz.etickets.cashout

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

class TotalRetiradoActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    lateinit var txtTotal: TextView
    lateinit var txtQuantidadeRetirado: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_total_retirado)

        // The same preferences file holds the session flag, the user id and the optional event id
        // read below.
        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        // Verifica login antes de continuar
        if (!prefs.getBoolean("isLogged", false)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        txtTotal = findViewById(R.id.txtTotalRetirado)
        txtQuantidadeRetirado = findViewById(R.id.txtQuantidadeRetirado)
        // This call must come after the findViewById calls, since the coroutine writes to both
        // lateinit views.
        totalRetirado()
        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            val intent = Intent(this, CashoutHomeActivity::class.java)
            // Clearing the task means the back button will not return to this screen.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

    }

    private fun totalRetirado(){

        // A missing id falls back to "0" and is still sent.
        val idUser = prefs.getString("id", "0") ?: "0"
        val eventId = prefs.getString("event_id", null)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val baseUrl = "https://www.tickets-host.example/api/etickets-pro/v1/retirar/total-retirado.php"


                val urlBuilder = StringBuilder(baseUrl)
                urlBuilder.append("?id_user=$idUser")

                // The event filter is added only when a non-empty event id is stored, so id 7 with
                // event 3 gives "?id_user=7&event_id=3".
                if (!eventId.isNullOrEmpty()) {
                    urlBuilder.append("&event_id=$eventId")
                }

                val urlFinal = urlBuilder.toString()


                val request = Request.Builder()
                    .url(urlFinal)
                    .build()

                val response = client.newCall(request).execute()
                val responseText = response.body?.string()


                // JSON errors thrown here, such as a missing "total" key, propagate out of
                // withContext and are caught below, which shows the connection error text.
                withContext(Dispatchers.Main) {
                    if (!responseText.isNullOrEmpty()) {
                        val json = JSONObject(responseText)
                        val status = json.getString("status")

                        if (status == "success") {
                            val total = json.getDouble("total")
                            val totalRetirado = json.getInt("total_retirado")
                            // This rounds to no decimals with locale grouping, so 12500.6 becomes
                            // "12,501 MZN" in an English locale.
                            txtTotal.text = String.format("%,.0f MZN", total)
                            txtQuantidadeRetirado.text = "$totalRetirado"


                        } else {
                            txtTotal.text = "Erro: ${json.getString("message")}"

                        }
                    } else {
                        txtTotal.text = "Sem resposta do servidor"

                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    txtTotal.text = "Erro de conexão"

                }
            }
        }

    }
}
