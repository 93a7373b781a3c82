/*
 * Lists the event's ticket types and sends the chosen ones to the basket. carregarBilhetes fetches
 * the types on a background thread and refills lista on the UI thread. BilheteAdapter shows that
 * same list and changes each quantidade in place, so the proceed button reads the counts straight
 * from lista.
 */
package co.mz.etickets.boxoffice

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.R
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists the event's ticket types; the chosen quantities go to CestaBilheteActivity as "cesta".
 */
class VenderBilheteActivity : AppCompatActivity() {

    /**
     * This list is shared with the adapter and changes only on the UI thread, each change followed
     * by notifyDataSetChanged.
     */
    private val lista = mutableListOf<Bilhete>()
    private lateinit var adapter: BilheteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vender_bilhete)

        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            val intent = Intent(this, BoxOfficeHomeActivity::class.java)
            // Clearing the task means Back from the home cannot return to this sale screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        val recycler = findViewById<RecyclerView>(R.id.recyclerBilhetes)
        recycler.layoutManager = LinearLayoutManager(this)
        adapter = BilheteAdapter(lista, true)
        recycler.adapter = adapter

        findViewById<Button>(R.id.btnProsseguir).setOnClickListener {
            // Only types with a positive quantidade go into the basket. If there are none, a toast
            // shows and nothing opens.
            val selecionados = lista.filter { it.quantidade > 0 }

            if (selecionados.isEmpty()) {
                Toast.makeText(this, "Selecione pelo menos um produto", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Each selected type becomes one object with id, nome, preco and quantidade, so the
            // basket receives the whole selection as a single string.
            val jsonArray = JSONArray()
            for (b in selecionados) {
                jsonArray.put(JSONObject().apply {
                    put("id", b.id)
                    put("nome", b.nome)
                    put("preco", b.preco)
                    put("quantidade", b.quantidade)
                })
            }

            val intent = Intent(this, CestaBilheteActivity::class.java)
            intent.putExtra("cesta", jsonArray.toString())
            startActivity(intent)
        }

        carregarBilhetes()
    }

    private fun carregarBilhetes() {
        Thread {
            try {
                val prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                val eventId = prefs.getString("event_id", "0") ?: "0"

                val conn = URL(
                    "https://www.bilheteira.example/api/etickets-pro/v1/bilhete/lista-bilhete.php?event_id=$eventId"
                ).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Error replies are read from errorStream, so a JSON error body still reaches the
                // status check. A non-JSON body throws and ends in the network-error dialog.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                val json = JSONObject(stream.bufferedReader().use { it.readText() })

                // Only an explicit "error" status stops here. Any other status falls through and
                // needs a data array, or getJSONArray throws.
                if (json.optString("status") == "error") {
                    runOnUiThread { showError(json.optString("message", "Erro desconhecido")) }
                    return@Thread
                }

                val array = json.getJSONArray("data")
                // The list is built off the UI thread and swapped in whole, so the adapter never
                // sees it half-filled.
                val tempLista = mutableListOf<Bilhete>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    tempLista.add(Bilhete(obj.getString("id"), obj.getString("nome"), obj.getDouble("preco")))
                }

                runOnUiThread {
                    lista.clear()
                    lista.addAll(tempLista)
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                runOnUiThread { showError("Erro de rede: ${e.message}") }
            }
        }.start()
    }

    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
