/*
 * Fetches the line items of one sale on a background thread and shows them in a list. onCreate
 * sets an empty adapter first so the list can lay out at once. carregarItens then requests the
 * sale by the id from the intent and, on success, swaps in a new VendaDetalheAdapter on the UI
 * thread. Every failure ends in a dialog.
 */
package co.mz.etickets.shop

import android.app.AlertDialog
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Items (name, quantity, price) of the sale given in the "sale_id" extra.
 */
class VendaDetalheActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_venda_detalhe)

        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener { finish() }

        recycler = findViewById(R.id.recyclerItens)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = VendaDetalheAdapter(emptyList())

        // A missing extra becomes an empty id, which is still sent.
        carregarItens(intent.getStringExtra("sale_id") ?: "")
    }

    private fun carregarItens(saleId: String) {
        Thread {
            try {
                // The id is URL-encoded, so characters such as & or spaces cannot break the query.
                val conn = URL(
                    "https://www.shop-api.example/api/etickets-pro/v1/venda/detalhe-venda.php?sale_id=${URLEncoder.encode(saleId, "UTF-8")}"
                ).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                val json = JSONObject(stream.bufferedReader().use { it.readText() })

                // Only an explicit "success" is accepted. A reply with no status also shows the
                // error dialog.
                if (json.optString("status") != "success") {
                    runOnUiThread { showError(json.optString("message", "Erro desconhecido")) }
                    return@Thread
                }

                val array = json.getJSONArray("data")
                // An item missing nome, quantidade or preco throws, so a partial list is never
                // shown.
                val itens = (0 until array.length()).map { i ->
                    val obj = array.getJSONObject(i)
                    VendaItem(obj.getString("nome"), obj.getInt("quantidade"), obj.getDouble("preco"))
                }

                // A new adapter replaces the empty one rather than changing a shared list.
                runOnUiThread { recycler.adapter = VendaDetalheAdapter(itens) }
            } catch (e: Exception) {
                runOnUiThread { showError("Erro de conexão: ${e.message}") }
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
