/*
 * Loads the sales for the session's user and event from a remote endpoint and lists them. onCreate
 * attaches an adapter over the shared list and then calls carregarVendas. That method runs the
 * request on the IO dispatcher and parses the JSON. An empty body, unparsable JSON, an error
 * status, an empty data array or an exception each switch to the main thread and show a dialog,
 * leaving the list unchanged. Tapping a row opens the detail screen with its sale id.
 */
package co.mz.etickets.shop

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class VendasActivity : AppCompatActivity() {



    lateinit var adapter: VendasAdapter
    /**
     * Passed to VendasAdapter; it is only changed in place on the main thread, followed by
     * notifyDataSetChanged.
     */
    val lista = mutableListOf<VendaResumo>()

    private lateinit var recycler: RecyclerView
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendas)

        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        recycler = findViewById(R.id.recyclerVendas)
        recycler.layoutManager = LinearLayoutManager(this)

        adapter = VendasAdapter(lista) { venda ->
            val i = Intent(this, VendaDetalheActivity::class.java)
            i.putExtra("sale_id", venda.saleId)
            startActivity(i)
        }

        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            val intent = Intent(this, ShopHomeActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back on the
            // home screen does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        recycler.adapter = adapter
        // Runs after the adapter is attached, so the list shows empty until the response arrives.
        carregarVendas()
    }

    private fun carregarVendas() {
        // Missing keys fall back to "0", so the request is still sent, as id_user=0 and
        // event_id=0.
        val userId = prefs.getString("id", "0") ?: "0"
        val eventId = prefs.getString("event_id", "0") ?: "0"

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = "https://api.ticketvendor.example/api/etickets-pro/v1/venda/lista-venda.php?id_user=$userId&event_id=$eventId"

                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()
                // execute() blocks, which is why the coroutine uses Dispatchers.IO; connection
                // failures throw and reach the outer catch.
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                // Se o body estiver vazio → mostrar erro
                if (responseBody.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) {
                        showError("API retornou resposta vazia (HTTP ${response.code})")
                    }
                    return@launch
                }

                // The HTTP status is not checked, so an error response with a body is parsed like
                // a success.
                val json = try {
                    JSONObject(responseBody)
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        showError("Resposta inválida da API:\n$responseBody")
                    }
                    return@launch
                }

                // Verificar se veio erro no JSON
                if (json.optString("status") == "error") {
                    withContext(Dispatchers.Main) {
                        showError(json.optString("message", "Erro desconhecido"))
                    }
                    return@launch
                }

                val dataArray = json.optJSONArray("data")

                // A missing "data" key and an empty array both end here with the same message.
                if (dataArray == null || dataArray.length() == 0) {
                    withContext(Dispatchers.Main) {
                        showError("Nenhuma venda encontrada")
                    }
                    return@launch
                }

                // The rows are built here and swapped into the adapter's list on the main thread.
                // An empty result returns before that, so earlier rows stay.
                val novaLista = mutableListOf<VendaResumo>()

                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)

                    novaLista.add(
                        VendaResumo(
                            saleId = obj.optString("sale_id"),
                            nomeCliente = obj.optString("cliente"),
                            qrCliente = obj.optString("qr"),
                            total = obj.optDouble("total"),
                            data = obj.optString("created"),
                            quantidadeItens = obj.optInt("quantidade_itens")
                        )
                    )
                }

                withContext(Dispatchers.Main) {
                    lista.clear()
                    lista.addAll(novaLista)
                    adapter.notifyDataSetChanged()
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // e.message can be null, in which case the dialog reads "Erro de conexão:
                    // null".
                    showError("Erro de conexão: ${e.message}")
                }
            }
        }
    }

    private fun showError(msg: String) {
        // Not cancelable, so only the OK button closes the dialog; its listener does nothing else.
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
