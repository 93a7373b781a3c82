/*
 * Shows a basket of products passed in as JSON and charges it in one of two ways: by reading a
 * value from a MIFARE Classic card tapped while this screen is in front, or with a fixed OFFLINE
 * value when the event's stored payment method allows it. Both ways end in processarPagamento,
 * which posts the items, the user and the event to a sale endpoint on a background coroutine. On
 * success it opens VendaSucessoActivity with the returned sale details and finishes. The
 * processando flag is shared by the offline button, the NFC handler and the error dialog, so a
 * second tap cannot start a second sale while one is running.
 */
package co.mz.etickets.shop

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity
import com.google.android.material.button.MaterialButton
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CestaActivity : AppCompatActivity() {
    private var nfcAdapter: NfcAdapter? = null
    private lateinit var prefs: SharedPreferences
    /**
     * Filled once in onCreate from the "cesta" extra. The posted items, the receipt items and the
     * restored total are all computed again from this list, not from the text on screen.
     */
    val lista = mutableListOf<Produto>()
    private lateinit var recycler: RecyclerView
    private lateinit var txtTotal: TextView
    /**
     * Set before any charge starts. It is cleared only when a tag is missing, when the card read
     * fails, or when the error dialog is dismissed.
     */
    private var processando = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("user_session_etickets", Context.MODE_PRIVATE)

        // Users without a stored session are sent to login. The return stops onCreate before
        // setContentView, so no view field is initialised on that path.
        if (!prefs.getBoolean("isLogged", false)) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            return
        }


        setContentView(R.layout.activity_cesta)

        recycler = findViewById(R.id.recyclerCesta)
        txtTotal = findViewById(R.id.txtTotal)

        // 🔥 PEGAR MÉTODO GUARDADO
        val metodoPagamentoEvento = prefs.getString("event_payment_method", "") ?: ""

        val btnOffline = findViewById<MaterialButton>(R.id.btnOffline)
        val btnVoltar = findViewById<ImageView>(R.id.btnVoltar)
        // dentro do onCreate
        if (metodoPagamentoEvento.equals("OFFLINE", ignoreCase = true)) {
            btnOffline.visibility = View.VISIBLE
        } else {
            btnOffline.visibility = View.GONE
        }

        // Listener
        btnOffline.setOnClickListener {
            if(processando) return@setOnClickListener
            processando = true
            txtTotal.text = "A processar Offline..."
            processarPagamentoOffline()
        }

        btnVoltar.setOnClickListener {
            finish()
        }

        recycler.layoutManager = LinearLayoutManager(this)
        val json = intent.getStringExtra("cesta")

        // Worked example: items priced 50.0 with quantity 2 and 25.0 with quantity 1 give 125.0,
        // shown as "Total: 125.0 MT". Without the extra, the list stays empty and the total is
        // 0.0.
        var total = 0.0

        if (json != null) {
            val array = JSONArray(json)

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)

                val produto = Produto(obj.getString("id"), obj.getString("nome"), obj.getDouble("preco"), obj.getInt("quantidade"))
                total += produto.preco * produto.quantidade
                lista.add(produto)
            }
        }

        recycler.adapter = ProdutoAdapter(lista,false)
        txtTotal.text = "Total: $total MT"

        //cartao inteligente
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // On devices without NFC the adapter is null. The ?. calls in onResume and onPause then do
        // nothing, and only the offline path can charge.
        if (nfcAdapter == null) {
            Toast.makeText(this, "NFC não disponível", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()

        // SINGLE_TOP makes a tapped tag come back to this same instance through onNewIntent
        // instead of starting a new one. The null filters and tech lists below mean every tag type
        // is delivered while the screen is resumed.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_MUTABLE
        )

        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    fun showError(msg: String) {
        // The total label was replaced by a progress message, so the total is recomputed from
        // lista and restored when the user presses OK.
        val totalError = lista.sumOf { it.preco * it.quantidade }
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                processando = false
                txtTotal.text = "Total: $totalError MT"
            }
            .show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)


        // Drops taps that arrive while a read or a sale request is still in progress.
        if (processando) {
            Log.d("NFC", "Ignorado - já a processar")
            return
        }
        processando = true

        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        if (tag == null) {
            processando = false
            return
        }
        txtTotal.text = "A processar pagamento..."

        val qr = lerQRDoNFC(tag)
        if (qr == null) {
            txtTotal.text = "Erro ao ler cartão"
            processando = false
            return
        }
        processarPagamento(qr)
    }

    private fun lerQRDoNFC(tag: Tag): String? {
        // Tags that are not MIFARE Classic give null, which onNewIntent reports as a card read
        // error.
        val mifare = MifareClassic.get(tag) ?: return null

        val keys = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        val maxTentativas = 3 // Número máximo de tentativas

        // Up to three attempts. An exception closes the card and retries after 100 ms, and an
        // empty read also retries. A failure to authenticate with every key returns null at once,
        // without retrying.
        for (tentativa in 0 until maxTentativas) {
            try {
                mifare.connect()

                var autenticado = false
                for (key in keys) {
                    // Sector 2 is tried with each key, first as key A and then as key B. The first
                    // success stops the search.
                    if (mifare.authenticateSectorWithKeyA(2, key) || mifare.authenticateSectorWithKeyB(2, key)) {
                        autenticado = true
                        break
                    }
                }

                if (!autenticado) {
                    mifare.close()
                    return null // nenhuma chave serviu
                }

                // sectorToBlock gives the first block of the sector, so +1 reads the sector's
                // second block. On a 1K card sector 2 starts at block 8, so block 9 is read, which
                // returns 16 bytes.
                val blockIndex = mifare.sectorToBlock(2) + 1
                val data = mifare.readBlock(blockIndex)
                mifare.close()

                // Removes control characters and spaces, including zero-byte padding, from both
                // ends. A block of all zero bytes therefore becomes empty and counts as a failed
                // attempt.
                val text = String(data).trim { it <= ' ' }
                if (text.isNotEmpty()) {
                    Log.d("NFC_DEBUG", "Leitura OK tentativa $tentativa: $text")
                    return text
                }

            } catch (e: Exception) {
                Log.e("NFC_DEBUG", "Erro leitura tentativa $tentativa: ${e.message}")
                try { mifare.close() } catch (_: Exception) {}
            }

            // Pequeno delay antes da próxima tentativa
            Thread.sleep(100)
        }

        Log.e("NFC_DEBUG", "Falha total leitura NFC")
        return null
    }

    private fun processarPagamento(qr: String) {
        // A missing user or event id is sent as "0" instead of failing here.
        val idUser = prefs.getString("id", "0") ?: "0"
        val eventId = prefs.getString("event_id", "0") ?: "0"

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val itens = JSONArray()

                for (produto in lista) {
                    // Only lines with a positive quantity are charged. The receipt array built
                    // later uses the same filter.
                    if (produto.quantidade > 0) {
                        val obj = JSONObject()
                        obj.put("id", produto.id)
                        obj.put("quantidade", produto.quantidade)
                        obj.put("preco", produto.preco)
                        itens.put(obj)
                    }
                }

                // CODIFICAR O JSON DOS ITENS (Para não quebrar na rede)
                val jsonFinal = itens.toString()
                // The JSON text is URL-encoded once, so its quotes, braces and commas arrive as a
                // single form field value.
                val itensEncoded = URLEncoder.encode(jsonFinal, "UTF-8")

                val url = URL("https://www.bilheteira.example/api/etickets-pro/v1/venda/vender-produto.php")

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.doInput = true // Importante garantir que aceita entrada
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Construir string segura
                val postData = "qr=${URLEncoder.encode(qr, "UTF-8")}" +
                        "&id_user=${URLEncoder.encode(idUser, "UTF-8")}" +
                        "&eventId=${URLEncoder.encode(eventId, "UTF-8")}" +
                        "&items=$itensEncoded" +
                        "&metodo_pagamento=${if(qr.equals("OFFLINE", true)) "OFFLINE" else "NFC"}"

                Log.d("PAYLOAD", postData)

                conn.outputStream.write(postData.toByteArray())
                conn.outputStream.flush()
                conn.outputStream.close()

                // LER RESPOSTA
                val code = conn.responseCode
                // Codes outside 200..299 are read from the error stream, so the server's JSON
                // message can still be parsed and shown.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream

                val responseText = stream.bufferedReader().use { it.readText() }
                Log.d("RAW_RESPONSE", responseText) // Vê sempre isto no Logcat se der erro!

                // Tentar converter para JSON, se falhar, lança a exceção
                val json = try {
                    JSONObject(responseText)
                } catch (e: Exception) {
                    Log.e("JSON_ERROR", responseText)
                    throw Exception("Resposta inválida do servidor")
                }

                // Views and startActivity need the main thread. A missing key makes getString or
                // getDouble throw, and that exception leaves withContext and reaches the catch
                // below, where it becomes an error dialog.
                withContext(Dispatchers.Main) {
                    if (json.getString("status") == "success" ) {
                        val saleId = json.getString("sale_id")
                        val created= json.getString("created")
                        val total = json.getDouble("total")
                        val nomeShop = json.getString("shop_name")
                        val holderName = json.getString("holder_name")
                        val saldoAtual = json.getDouble("saldoAtual")

                        val ticketQr = json.getString("ticket_qr")
                        val ticketCodigo = json.getString("ticket_codigo")

                        val metodo = if (qr.equals("OFFLINE", true)) "Offline" else "NFC Online"
                        // A second array is built with product names instead of ids, because it
                        // feeds the success screen rather than the server.
                        val itensJson = JSONArray()

                        for (produto in lista) {
                            if (produto.quantidade > 0) {
                                val obj = JSONObject()
                                obj.put("nome", produto.nome)
                                obj.put("quantidade", produto.quantidade)
                                obj.put("preco", produto.preco)
                                itensJson.put(obj)
                            }
                        }
                        val intent = Intent(this@CestaActivity, VendaSucessoActivity::class.java)

                        intent.putExtra("sale_id", saleId)
                        intent.putExtra("created", created)
                        intent.putExtra("total", total)
                        intent.putExtra("metodo", metodo)
                        intent.putExtra("itens",itensJson.toString())
                        intent.putExtra("nome_shop",nomeShop)
                        intent.putExtra("holder_name",holderName)
                        intent.putExtra("saldo_atual",saldoAtual)

                        intent.putExtra("ticket_qr",ticketQr)
                        intent.putExtra("ticket_codigo",ticketCodigo)
                        startActivity(intent)

                        // Finishing removes the paid basket from the back stack. processando is
                        // never reset on this path, since the screen is closing.
                        finish()

                    } else {
                        // Any status other than "success" shows the server's message. Dismissing
                        // the dialog re-enables payment with the same basket.
                        showError(json.getString("message"))
                    }
                }

            } catch (e: Exception) {
                // Network, stream, parse and missing-field errors all end here, so every failure
                // path clears processando through the dialog.
                Log.e("API_ERROR", e.toString())
                withContext(Dispatchers.Main) {
                    showError("Erro: ${e.message}")
                }
            }
        }
    }

    private fun processarPagamentoOffline() {
        // Reutilizamos a lógica apenas com o QR fixo OFFLINE
        processarPagamento("OFFLINE")
    }
}
