/*
 * Lets a seller pick products for a sale. It loads the event's product list from the shop API on a
 * background thread and shows it in a searchable single-column list. It passes the products with a
 * quantity above zero to CestaActivity as a JSON string. listaOriginal holds every loaded product,
 * while lista is the filtered view the adapter draws, and both hold the same Produto objects.
 * Typing in the search field refilters lista, and the back key first clears the search before
 * closing the screen.
 */
package co.mz.etickets.shop

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.R
import com.google.android.material.textfield.TextInputEditText
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class VenderActivity : AppCompatActivity() {

    /**
     * Backing list handed to ProdutoAdapter; it is only cleared and refilled in place, so the
     * adapter keeps the same reference.
     */
    private val lista = mutableListOf<Produto>()
    /**
     * Full set from the last successful load; the filter and the proceed button read from it,
     * never from lista.
     */
    private val listaOriginal = mutableListOf<Produto>()
    private lateinit var adapter: ProdutoAdapter
    private lateinit var recycler: RecyclerView
    private lateinit var edtPesquisar: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vender)

        val btnProsseguir = findViewById<Button>(R.id.btnProsseguir)
        edtPesquisar = findViewById(R.id.edtPesquisar)

        val btnVoltar = findViewById<ImageView>(R.id.btnVoltar)
        btnVoltar.setOnClickListener {
            val intent = Intent(this, ShopHomeActivity::class.java)
            // Clears the current task so ShopHomeActivity becomes its only activity instead of
            // stacking on top of this screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        // -------------------------------
        // 🔥 SETUP RECYCLERVIEW
        // -------------------------------
        recycler = findViewById(R.id.recyclerProdutos)
        recycler.layoutManager = GridLayoutManager(this, 1)

        adapter = ProdutoAdapter(lista, true)
        recycler.adapter = adapter

        // -------------------------------
        // 🔍 LISTENER DE PESQUISA
        // -------------------------------
        edtPesquisar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Runs on every keystroke, including the setText("") done by the back handler,
                // which restores the full list.
                filtrarProdutos(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val textoVazio = edtPesquisar.text.isNullOrEmpty()
                val temFoco = edtPesquisar.hasFocus()
                // A first back press with "agua" typed clears it, drops focus and hides the
                // keyboard; only a press with an empty, unfocused field closes the activity.
                if (textoVazio && !temFoco) {
                    finish()
                } else {
                    edtPesquisar.setText("")
                    edtPesquisar.clearFocus()
                    esconderTeclado()
                }
            }
        })

        btnProsseguir.setOnClickListener {

            // Reads listaOriginal, so products hidden by the current search still count if they
            // were given a quantity.
            val selecionados = listaOriginal.filter { it.quantidade > 0 }

            if (selecionados.isEmpty()) {
                Toast.makeText(this, "Selecione pelo menos um produto", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val intent = Intent(this, CestaActivity::class.java)

            val jsonArray = JSONArray()

            for (p in selecionados) {
                val obj = JSONObject().apply {
                    put("id", p.id)
                    put("nome", p.nome)
                    put("preco", p.preco)
                    put("quantidade", p.quantidade)
                }
                jsonArray.put(obj)
            }

            // CestaActivity receives the selection under "cesta" as an array of objects with id,
            // nome, preco and quantidade.
            intent.putExtra("cesta", jsonArray.toString())

            startActivity(intent)
        }

        // -------------------------------
        // 🚀 CARREGAR PRODUTOS
        // -------------------------------
        carregarProdutos()
    }

    private fun esconderTeclado() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(edtPesquisar.windowToken, 0)
    }


    // -------------------------------
    // 🔍 FUNÇÃO DE FILTRO
    // -------------------------------
    private fun filtrarProdutos(texto: String) {

        // Trimmed and lowercased so that "  Agua " matches a product named "AGUA MINERAL".
        val textoLimpo = texto.trim().lowercase()

        lista.clear()

        if (textoLimpo.isEmpty()) {
            // Mostra tudo
            lista.addAll(listaOriginal)
        } else {
            // Filtra por nome (case-insensitive)
            val filtrados = listaOriginal.filter {
                it.nome.lowercase().contains(textoLimpo)
            }
            lista.addAll(filtrados)
        }

        // A full refresh, because the list may shrink or grow by any number of rows.
        adapter.notifyDataSetChanged()
    }


    private fun carregarProdutos() {

        // Network work runs off the main thread, since Android rejects network calls there; every
        // UI change is posted back with runOnUiThread.
        Thread {

            try {
                val prefs = getSharedPreferences(
                    "user_session_etickets",
                    MODE_PRIVATE
                )

                // Missing session values fall back to "0" and are still sent in the query.
                val userId = prefs.getString("id", "0") ?: "0"
                val eventId = prefs.getString("event_id", "0") ?: "0"

                val urlString =
                    "https://www.shop-api.example/api/etickets-pro/v1/produto/lista-produto.php?eventId=$eventId&userId=$userId"

                val url = URL(urlString)

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val httpCode = conn.responseCode

                // Non-2xx replies are read from errorStream, which may be null; both that case and
                // an empty body end as "" and hit the blank check below.
                val stream = if (httpCode in 200..299) conn.inputStream else conn.errorStream
                val response = stream?.bufferedReader()?.use { it.readText() } ?: ""

                // 🚨 PROTEÇÃO 1: resposta vazia
                if (response.isBlank()) {
                    runOnUiThread {
                        showError("API retornou resposta vazia (HTTP $httpCode)")
                    }
                    // Each failure branch returns from the thread, leaving both lists as they
                    // were.
                    return@Thread
                }

                // 🚨 PROTEÇÃO 2: JSON inválido
                val json = try {
                    JSONObject(response)
                } catch (e: Exception) {
                    runOnUiThread {
                        showError("Resposta inválida da API:\n$response")
                    }
                    return@Thread
                }

                // 🚨 PROTEÇÃO 3: erro da API
                if (json.optString("status") == "error") {
                    val msg = json.optString("message", "Erro desconhecido")
                    runOnUiThread {
                        showError(msg)
                    }
                    return@Thread
                }

                // ✅ SUCESSO
                val array = json.getJSONArray("data")

                val tempLista = mutableListOf<Produto>()

                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)

                    val produto = Produto(
                        id = obj.getString("id"),
                        nome = obj.getString("nome"),
                        preco = obj.getDouble("preco")
                    )

                    tempLista.add(produto)
                }

                // Both lists are replaced together on the UI thread, so the adapter never sees a
                // half-filled list.
                runOnUiThread {
                    listaOriginal.clear()
                    listaOriginal.addAll(tempLista)
                    lista.clear()
                    lista.addAll(tempLista)
                    adapter.notifyDataSetChanged()
                }

            } catch (e: Exception) {
                runOnUiThread {
                    showError("Erro de rede: ${e.message}")
                }
            }

        }.start()
    }

    /**
     * Non-cancelable, so only OK dismisses the dialog; the screen stays open behind it.
     */
    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
