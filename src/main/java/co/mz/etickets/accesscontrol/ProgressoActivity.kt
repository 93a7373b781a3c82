/*
 * Shows live admission counters for the session's event and user, refreshing them every 5 seconds
 * while the screen is visible. A single Runnable on a main-looper Handler reschedules itself.
 * onStart posts it and onStop removes it, so polling pauses while the screen is hidden. Each poll
 * enqueues an OkHttp request, and its callback parses the JSON and posts the values to the
 * TextViews. A network failure raises at most one dialog at a time, and sessions not marked as
 * logged in are redirected to login before any view is set.
 */
package co.mz.etickets.accesscontrol

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ProgressoActivity : AppCompatActivity() {

    /**
     * One client is shared by every poll.
     */
    private val client = OkHttpClient()

    private lateinit var txtAdmitidos: TextView
    private lateinit var txtBilhetesPorValidar: TextView
    private lateinit var txtTotalEmitido: TextView
    private lateinit var txtMeusAdmitidos: TextView
    private lateinit var txtProgressoEvento: TextView

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Becomes true when the dialog opens and false only when OK is pressed, so repeated 5-second
     * failures do not stack dialogs.
     */
    private var isDialogShowing = false

    private lateinit var prefs: SharedPreferences

    private val atualizarRunnable = object : Runnable {
        override fun run() {
            // The ids are stored as strings, and a non-numeric value such as "abc" becomes 0,
            // which skips the request.
            val eventId = prefs.getString("event_id", "0")!!.toIntOrNull() ?: 0
            val userId = prefs.getString("id", "0")!!.toIntOrNull() ?: 0

            Log.d("DEBUG", "eventId=$eventId userId=$userId")
            // Even when skipped, the runnable still reschedules itself, so polling continues until
            // valid ids appear.
            if (eventId != 0 && userId != 0) {
                buscarProgresso(eventId, userId)
            }

            // The next run is scheduled after the request is only enqueued, so requests start
            // every 5 seconds whether or not the previous one has answered.
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        // Under the Activity lifecycle, finishing inside onCreate skips onStart, so the poller is
        // never posted against the unset views.
        if (!prefs.getBoolean("isLogged", false)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_progresso)

        // TextView mapping
        txtAdmitidos = findViewById(R.id.txtAdmitidos)
        txtBilhetesPorValidar = findViewById(R.id.txtBilhetesPorValidar)
        txtTotalEmitido = findViewById(R.id.txtTotalEmitido)
        txtMeusAdmitidos = findViewById(R.id.txtMeusAdmitidos)
        txtProgressoEvento = findViewById(R.id.txtProgressoEvento)

        // Button back
        val imgVoltar = findViewById<ImageView>(R.id.btnVoltar)
        imgVoltar.setOnClickListener {
            val intent = Intent(this, AccessControlHomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs the first poll on the next loop pass. After that, the runnable reschedules itself.
        handler.post(atualizarRunnable)
    }

    override fun onStop() {
        super.onStop()
        // Cancels only the pending post. A request already enqueued can still call back
        // afterwards.
        handler.removeCallbacks(atualizarRunnable)
    }

    private fun buscarProgresso(eventId: Int, userId: Int) {
        val url =
            "https://www.bilheteira.example/api/etickets-pro/v1/bilhete/buscar-progresso.php?event_id=$eventId&user_id=$userId"

        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            // OkHttp invokes these callbacks off the main thread, hence runOnUiThread.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("API_ERROR", "Erro: ${e.message}")
                runOnUiThread {
                    // The activity may have finished by the time the failure arrives.
                    if (!isFinishing && !isDestroyed) {
                        showNoInternetDialog()
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The HTTP status is not checked, and an empty body fails JSONObject, is logged as
                // JSON_ERROR, and leaves the counters unchanged.
                val body = response.body?.string() ?: ""
                Log.d("API_RESPONSE", body) // <-- log do JSON bruto
                try {
                    val json = JSONObject(body)
                    val status = json.optString("status")
                    // Any other status, including a missing one (optString gives ""), is only
                    // logged.
                    if (status == "success") {
                        // Missing fields show as 0. For example, progresso 45 is displayed as
                        // "45%".
                        val total = json.optInt("total_emitido", 0)
                        val admitidosTotal = json.optInt("total_admitidos", 0)
                        val bilhetesPorValidar = json.optInt("bilhetes_por_validar", 0)
                        val meusAdmitidos = json.optInt("meus_admitidos", 0)
                        val progresso = json.optInt("progresso", 0)

                        runOnUiThread {
                            txtTotalEmitido.text = total.toString()
                            txtAdmitidos.text = admitidosTotal.toString()
                            txtBilhetesPorValidar.text = bilhetesPorValidar.toString()
                            txtMeusAdmitidos.text = meusAdmitidos.toString()
                            txtProgressoEvento.text = "$progresso%"
                        }
                    } else {
                        Log.e("API_STATUS", "Status inesperado: $status")
                    }
                } catch (e: Exception) {
                    Log.e("JSON_ERROR", e.message ?: "Erro JSON")
                }
            }

        })
    }

    private fun showNoInternetDialog() {
        // Skips when a dialog is already open or the activity can no longer show one.
        if (isDialogShowing || isFinishing || isDestroyed) return
        isDialogShowing = true

        AlertDialog.Builder(this)
            .setTitle("Sem ligação à internet")
            .setMessage("Verifique a sua conexão e tente novamente.")
            .setPositiveButton("OK") { dialog, _ ->
                isDialogShowing = false
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
}
