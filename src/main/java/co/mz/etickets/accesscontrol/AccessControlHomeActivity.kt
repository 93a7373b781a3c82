/*
 * Shows the access-control home menu for a logged-in session. It reads the session saved in
 * SharedPreferences, fills the header labels with the mode, event, user and current date and time,
 * and fetches a store name from the server in the background. When the session flag is missing it
 * opens LoginActivity and returns before the layout is set, so no view lookups run. Each card
 * opens another screen, and the exit card clears the whole preferences file and restarts at login
 * on a cleared task. nomeLoja does its request on the IO dispatcher and switches to Main for every
 * label update or error dialog.
 */
package co.mz.etickets.accesscontrol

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

class AccessControlHomeActivity : AppCompatActivity() {
    var txtModoLeitura:TextView?=null
    var txtEventName:TextView?=null
    var txtUserName:TextView?=null
    var txtDataAtual:TextView?=null
    /**
     * Must be bound before nomeLoja() is called, because the request's success branch writes to it
     * on the main thread.
     */
    private lateinit var txtLoja:TextView

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        // This check has to come before setContentView; without the return, the findViewById calls
        // below would run after finish().
        if (!prefs.getBoolean("isLogged", false)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_access_control_home)

        txtModoLeitura= findViewById(R.id.txtModoLeitura)
        txtEventName= findViewById(R.id.txtEventName)
        txtUserName= findViewById(R.id.txtUserName)
        txtDataAtual= findViewById(R.id.txtDataAtual)

        // Defaults apply only when a key is absent. For example, a session without access_mode
        // shows "Leitura: Modo Leitura".
        val mode = prefs.getString("access_mode", "Modo Leitura")!!
        val eventName = prefs.getString("event_name", "Evento")!!
        val userName = prefs.getString("nome", "Utilizador")!!

        txtModoLeitura!!.setText("Leitura: $mode")
        txtUserName!!.setText(userName)
        txtEventName!!.setText(eventName)
        // Bound just before nomeLoja(), which may assign it once the response arrives.
        txtLoja= findViewById(R.id.txtLoja)
        nomeLoja()

        val time = LocalDateTime.now()
        // Day and month are zero-padded and the hour uses the 24-hour clock, so 2:07 pm shows as
        // "14:07" after the dash. The value is taken once and does not refresh while the screen
        // stays open.
        val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm")
        txtDataAtual!!.setText(time.format(formatter))

        // ================================
        // BOTÕES
        // ================================
        findViewById<MaterialCardView>(R.id.btnDigitalizar).setOnClickListener {
            startActivity(Intent(this, DigitalizarActivity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnParticipantes).setOnClickListener {
            startActivity(Intent(this, ParticipantesActivity::class.java))
        }
        findViewById<MaterialCardView>(R.id.btnMeusAdmitidos).setOnClickListener {
            startActivity(Intent(this, MeusAdmitidosActivity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnProgresso).setOnClickListener {
            startActivity(Intent(this, ProgressoActivity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnVerificarNFC).setOnClickListener {
            startActivity(Intent(this, VerificarNFCActivity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnTerminar).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Sair")
                .setMessage("Deseja realmente sair do E-Tickets Pro?")
                .setPositiveButton("Sim") { dialog, _ ->
                    prefs.edit().clear().apply()

                    val intent = Intent(this, LoginActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                    // pressing Back on the login screen cannot return to this menu.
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
    private fun nomeLoja(){
        // The ids are placed unencoded into the query string, and "0" is sent when a key is
        // missing.
        val userId= prefs.getString("id","0") ?: "0"
        val eventId=prefs.getString("event_id","0") ?: "0"

        // execute() blocks, so it runs on IO. lifecycleScope cancels the coroutine when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()

                val url =
                    "https://www.bilheteira-api.example/api/etickets-pro/v1/venda/total-vendido.php?id_user=$userId&event_id=$eventId"


                val request = Request.Builder()
                    .url(url)
                    .build()

                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                withContext(Dispatchers.Main) {
                    if (!responseBody.isNullOrEmpty()) {

                        // JSONObject throws on text that is not JSON, and getString throws when
                        // status, loja or message is missing. These exceptions leave withContext
                        // and reach the catch below.
                        val json = JSONObject(responseBody)
                        val status = json.getString("status")

                        // Only the exact value "success" fills the label; any other status shows
                        // the server's message field.
                        if (status == "success") {
                            txtLoja.text=json.getString("loja")


                        } else {
                            showError(json.getString("message"))
                        }

                    } else {
                        showError("Sem resposta do servidor")
                    }
                }

            } catch (e: Exception) {
                // Network failures and parse errors both end up here, so both show the same
                // connection message.
                withContext(Dispatchers.Main) {
                    showError("Erro de conexão")
                }
            }
        }
    }
    /**
     * The dialog cannot be cancelled, so it closes only through OK, whose handler adds nothing to
     * the default dismissal.
     */
    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
