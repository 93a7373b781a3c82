/*
 * Shows a sales summary for the logged-in user. onCreate sends the user to login if the session
 * flag is missing, otherwise binds five text views and calls totalVendido. totalVendido reads the
 * user and event ids from shared preferences, makes a blocking GET request on the IO dispatcher,
 * then switches to the main thread to parse the JSON and either fill the views or open an error
 * dialog. The back button restarts the shop home screen as a new task.
 */
package co.mz.etickets.shop

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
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

class TotalVendidoActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate, before totalVendido reads the session ids from it.
     */
    private lateinit var prefs: SharedPreferences

    lateinit var txtTotalVendido: TextView
    lateinit var txtQuantidadeVendido: TextView
    lateinit var txtQuantidadeCancelado: TextView
    lateinit var txtLoja: TextView
    lateinit var txtTotalVendidoLoja: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_total_vendido)

        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        // A missing flag defaults to false, so an empty session goes to login; return skips the
        // view lookups and the request.
        if (!prefs.getBoolean("isLogged", false)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        txtTotalVendido = findViewById(R.id.txtTotalVendido)
        txtQuantidadeVendido = findViewById(R.id.txtQuantidadeVendido)
        txtQuantidadeCancelado = findViewById(R.id.txtQuantidadeCancelado)
        txtLoja = findViewById(R.id.txtLoja)
        txtTotalVendidoLoja = findViewById(R.id.txtTotalVendidoLoja)

        // Runs only after all five views are bound, because the coroutine writes to them when the
        // response arrives.
        totalVendido()

        val btnVoltar: ImageView = findViewById(R.id.btnVoltar)

        btnVoltar.setOnClickListener {
            val intent = Intent(this, ShopHomeActivity::class.java)

            // Start the shop home as a fresh task, clearing the back stack
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK

            startActivity(intent)
        }
    }

    private fun totalVendido() {
        // Missing keys give "0", and that value is still sent to the server.
        val userId = prefs.getString("id", "0") ?: "0"
        val userEvent = prefs.getString("event_id", "0") ?: "0"

        lifecycleScope.launch(Dispatchers.IO) {
            try {

                val client = OkHttpClient()
                // Uri.encode escapes each id so characters such as & or spaces cannot change the
                // query string.
                val url =
                    "https://www.shop.example/api/etickets-pro/v1/venda/total-vendido.php" +
                            "?id_user=${Uri.encode(userId)}&event_id=${Uri.encode(userEvent)}"

                val request = Request.Builder().url(url).build()
                // execute() blocks the thread, which is why the whole block runs on
                // Dispatchers.IO.
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                // Parsing runs on the main thread, and any exception here (malformed JSON, a
                // missing key) is rethrown into the outer catch.
                withContext(Dispatchers.Main) {

                    if (responseBody.isNullOrEmpty()) {
                        showError("Sem resposta do servidor")
                        return@withContext
                    }

                    val json = JSONObject(responseBody)

                    // Any status other than "success" shows the server's message; if that key is
                    // absent, getString throws and the generic error is shown instead.
                    if (json.getString("status") != "success") {
                        showError(json.getString("message"))
                        return@withContext
                    }

                    val totalVendido = json.getDouble("total_vendido")
                    val qtdVendida = json.getInt("qtd_vendida")
                    val qtdCancelada = json.getInt("qtd_cancelada")
                    val loja = json.getString("loja")
                    val totalVendidoLoja = json.getDouble("total_vendido_loja")

                    txtLoja.text = loja
                    // Rounds to whole units with locale grouping, so 12345.6 becomes "12,346 MZN"
                    // in an English locale.
                    txtTotalVendido.text = "%,.0f MZN".format(totalVendido)
                    txtTotalVendidoLoja.text = "%,.0f MZN".format(totalVendidoLoja)
                    txtQuantidadeVendido.text = qtdVendida.toString()
                    txtQuantidadeCancelado.text = qtdCancelada.toString()
                }

            } catch (e: Exception) {
                // Network, parsing and missing-field failures all end here with one generic
                // message.
                withContext(Dispatchers.Main) {
                    showError("Erro de conexão")
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, and OK only closes it.
     */
    fun showError(msg: String) {
        AlertDialog.Builder(this@TotalVendidoActivity)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }

}
