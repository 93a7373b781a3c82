/*
 * Shows the logged-in user's sales totals for the stored event: amount sold, confirmed count and
 * cancelled count. onCreate first checks the session flag in SharedPreferences and hands off to
 * LoginActivity if it is not set. Otherwise it binds the three TextViews and only then calls
 * totalBilheteVendido, which writes to them. The request runs on the IO dispatcher, and every UI
 * change, including showError dialogs, is switched back to the main thread.
 */
package co.mz.etickets.boxoffice

import android.app.AlertDialog
import android.content.Context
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

class TotalBilheteVendidoActivity : AppCompatActivity() {

    private lateinit var txtTotalVendido: TextView
    private lateinit var txtQuantidadeVendido: TextView
    private lateinit var txtQuantidadeCancelado: TextView
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_total_bilhete_vendido)

        //  Inicializa SharedPreferences
        prefs = getSharedPreferences("user_session_etickets", Context.MODE_PRIVATE)

        //  Verifica se o usuário está logado
        val isLogged = prefs.getBoolean("isLogged", false)
        if (!isLogged) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            // Returning here skips view binding and the fetch, so nothing touches the
            // uninitialized lateinit fields.
            return
        }

        //  Inicializa as views
        txtTotalVendido = findViewById(R.id.txtTotalVendido)
        txtQuantidadeVendido = findViewById(R.id.txtQuantidadeVendido)
        txtQuantidadeCancelado = findViewById(R.id.txtQuantidadeCancelado)

        //  Chama a função que busca os dados do backend
        totalBilheteVendido()

        //  Botão voltar para a tela anterior
        val btnVoltar: ImageView = findViewById(R.id.btnVoltar)
        btnVoltar.setOnClickListener {

            val intent = Intent(this, BoxOfficeHomeActivity::class.java)

            // Impede empilhar telas
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        // CLEAR_TASK with NEW_TASK finishes this task's activities, including this
                        // one, before the home screen starts.
                        Intent.FLAG_ACTIVITY_CLEAR_TASK

            startActivity(intent)
        }
    }

    private fun totalBilheteVendido() {
        // Missing values fall back to "0", and the request is still sent with them.
        val idUser = prefs.getString("id", "0") ?: "0"
        val eventId = prefs.getString("event_id", "0") ?: "0"


        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                // Both parameters are URL-encoded, so special characters in the stored ids do not
                // alter the query string.
                val finalUrl =
                    "https://www.bilheteira.example/api/etickets-pro/v1/bilhete/total-vendido.php" +
                            "?id_user=${Uri.encode(idUser)}&event_id=${Uri.encode(eventId)}"

                val request = Request.Builder()
                    .url(finalUrl)
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                // The body is read on the IO thread because string() does blocking I/O, and it can
                // only be consumed once.
                val body = response.body?.string()

                withContext(Dispatchers.Main) {
                    if (!response.isSuccessful) {
                        showError("Erro HTTP: ${response.code}")
                        return@withContext
                    }

                    if (!body.isNullOrEmpty()) {
                        val json = JSONObject(body)
                        // getString, getDouble and getInt throw if a key is missing or has the
                        // wrong type; withContext rethrows that exception into the outer catch,
                        // which shows it as an error dialog.
                        if (json.getString("status") == "success") {
                            // The total is rounded for display with locale grouping, for example
                            // 12345.6 becomes "12,346 MZN".
                            val totalVendido = json.getDouble("total_vendido")
                            val qtdVendido = json.getInt("total_confirmado")
                            val qtdCancelado = json.getInt("total_cancelado_qtd")

                            //  Atualiza as views com os valores recebidos
                            txtTotalVendido.text = String.format("%,.0f MZN", totalVendido)
                            txtQuantidadeVendido.text = qtdVendido.toString()
                            txtQuantidadeCancelado.text = qtdCancelado.toString()
                        } else {
                            showError(json.optString("message", "Erro ao consultar bilhetes"))
                        }
                    } else {
                        showError("Sem resposta do servidor")
                    }
                }

            } catch (e: Exception) {
                // Both network and JSON errors end here; a null e.message appears as "Erro: null".
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showError("Erro: ${e.message}")
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it, and the screen stays open.
     */
    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
