/*
 * Shows the box-office home screen for a logged-in session and sends the user to login when the
 * session flag is missing. onCreate fills the header from SharedPreferences, starts two background
 * HTTP requests (total sold and store name) and wires the menu cards. Both requests read the user
 * and event ids from the same preferences, parse JSON on the main thread and send any failure to
 * showError. Logging out clears every stored key, so the next launch fails the session check.
 */
package co.mz.etickets.boxoffice

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity
import com.google.android.material.card.MaterialCardView
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class BoxOfficeHomeActivity : AppCompatActivity() {

    /**
     * Session store shared by onCreate, both requests and logout; it must be assigned before any
     * of them run.
     */
    private lateinit var prefs: SharedPreferences
    var txtDataAtual: TextView? = null
    private lateinit var txtTotalVendido: TextView
    var txtEventName: TextView? = null
    var txtUserName: TextView? = null
    private lateinit var txtLoja: TextView
    var txtModoLeitura: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        // Verificação de segurança da sessão
        if (!prefs.getBoolean("isLogged", false)) {
            // Returning here skips setContentView, so no view lookups or requests happen without a
            // session.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_box_office_home)

        // Capturar componentes
        txtTotalVendido = findViewById(R.id.txtTotalVendido)
        txtEventName = findViewById(R.id.txtEventName)
        txtUserName = findViewById(R.id.txtUserName)
        txtModoLeitura = findViewById(R.id.txtModoLeitura)

        // Carregar dados do SharedPreferences
        val modo = prefs.getString("access_mode", "Modo Leitura")!!
        val evento = prefs.getString("event_name", "Evento")!!
        val usuario = prefs.getString("nome", "Utilizador")!!

        // Atualizar UI
        txtModoLeitura!!.text = "Leitura: $modo"
        txtUserName!!.text = usuario
        txtEventName!!.text = evento

        // txtLoja is lateinit and is written by the NomeLoja callback, so it must be bound before
        // that request starts.
        txtLoja = findViewById(R.id.txtLoja)

        // Buscar o total de bilhetes ao carregar a activity
        totalBilheteVendido()

        // Buscar a loja
        NomeLoja()

        txtDataAtual = findViewById(R.id.txtDataAtual)

        // The time is read once at creation and does not update while the screen stays open.
        val hora = LocalDateTime.now()
        val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm")
        txtDataAtual!!.text = hora.format(formato)


        findViewById<MaterialCardView>(R.id.btnVenderBilhete).setOnClickListener {
            startActivity(Intent(this, VenderBilheteActivity::class.java))
        }
        findViewById<MaterialCardView>(R.id.btnTotalBilheteVendido).setOnClickListener {
            startActivity(Intent(this, TotalBilheteVendidoActivity::class.java))
        }
        findViewById<MaterialCardView>(R.id.btnVendasBilhete).setOnClickListener {
            startActivity(Intent(this, VendasBilheteActivity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnTerminar).setOnClickListener {
            // ✅ Mostrar confirmação antes de sair
            AlertDialog.Builder(this)
                .setTitle("Sair")
                .setMessage("Deseja realmente sair do E-Tickets Pro?")
                .setPositiveButton("Sim") { dialog, _ ->
                    // ✅ Limpar sessão
                    prefs.edit().clear().apply()

                    // ✅ Redirecionar para login
                    val intent = Intent(this, LoginActivity::class.java)
                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
                    // this screen after logout.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)

                    dialog.dismiss()
                }
                .setNegativeButton("Não") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }


    }

    /**
     * ✅ Buscar total de bilhetes vendidos pela API
     */
    private fun totalBilheteVendido() {
        // "0" is sent when no id is stored.
        val id_user = prefs.getString("id", "0") ?: "0"
        val event_id = prefs.getString("event_id", "0") ?: "0"

        // execute() blocks, so the call runs on the IO dispatcher, and lifecycleScope cancels it
        // if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val url =
                    "https://api.ticketing.example/api/etickets-pro/v1/bilhete/total-vendido.php?id_user=$id_user&event_id=$event_id"

                val request = Request.Builder().url(url).get().build()
                val response = client.newCall(request).execute()
                // The body is read here, on the IO thread, because string() reads from the
                // network.
                val body = response.body?.string()

                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        if (!body.isNullOrEmpty()) {
                            val json = JSONObject(body)

                            // getString throws if "status" is missing; the exception propagates
                            // out of withContext and is caught below.
                            if (json.getString("status") == "success") {
                                val total = json.getDouble("total_vendido")

                                // ✅ Formatar como "15.000 MZN"
                                val formatado = String.format("%,.0f MZN", total)

                                txtTotalVendido.text = formatado

                            } else {
                                val mensagem = json.optString(
                                    "message",
                                    "Erro ao consultar bilhetes"
                                )
                                showError(mensagem)
                            }
                        } else {
                            showError("Sem resposta do servidor")
                        }
                    } else {
                        // Reached for any non-2xx code, for example "Erro HTTP: 404".
                        showError("Erro HTTP: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    // The exception text is shown as is.
                    showError("Erro: ${e.message}")
                }
            }
        }
    }

    /**
     * Fetches the store name for the same user and event. Unlike totalBilheteVendido it does not
     * check the HTTP code, so any non-empty body is parsed as JSON.
     */
    private fun NomeLoja() {
        val id_user = prefs.getString("id", "0") ?: "0"
        val event_id = prefs.getString("event_id", "0") ?: "0"

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val url = "https://api.ticketing.example/api/etickets-pro/v1/venda/total-vendido.php?id_user=$id_user&event_id=$event_id"


                // The builder defaults to GET.
                val request = Request.Builder().url(url).build()

                val response = client.newCall(request).execute()
                val body = response.body?.string()

                withContext(Dispatchers.Main) {

                    if (!body.isNullOrEmpty()) {
                        val json = JSONObject(body)

                        if (json.getString("status") == "success") {
                            val loja = json.getString("loja")

                            txtLoja.text = loja  // ✅ exibe no TextView

                        } else {
                            // If "message" is absent, getString throws and the user sees "Erro de
                            // conexão" instead.
                            val msg = json.getString("message")
                            showError(msg)
                        }

                    } else {
                        showError("Sem resposta do servidor")
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("Erro de conexão")
                }
            }
        }
    }



    /**
     * The dialog cannot be cancelled, so the user must press OK. When both requests fail, two
     * dialogs appear one after the other.
     */
    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
