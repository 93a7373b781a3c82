/*
 * Shows a list of cash withdrawals and lets the operator look up withdrawals by tapping a MIFARE
 * Classic card. On creation the activity loads the full list over HTTP on a background thread.
 * While it is resumed, NFC foreground dispatch sends tapped tags to onNewIntent, which reads a
 * code from sector 2 and asks the server for the matching withdrawals. Both requests replace the
 * contents of lista, the same list the adapter renders, on the UI thread and then notify the
 * adapter. Failures appear as dialogs, and card-read problems are also reported to a logging
 * endpoint.
 */
package co.mz.etickets.cashout

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.mz.etickets.R

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

class RetiradasActivity : AppCompatActivity() {


    /**
     * Filled from the session preferences in onCreate, with "0" as the fallback; the network
     * methods read the id from preferences again instead of using this field.
     */
    private var user_id = "0"
    private var eventId = "0"

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RetiradaAdapter
    /**
     * Backing list handed to the adapter by reference; it is only cleared and refilled inside
     * runOnUiThread, so the adapter never sees it change off the main thread.
     */
    private val lista = mutableListOf<Retirada>()

    /**
     * Stays null on devices without NFC, and the safe calls in onResume and onPause then skip
     * dispatch entirely.
     */
    private var nfcAdapter: NfcAdapter? = null
    private lateinit var pendingIntent: PendingIntent


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retiradas)


        // Starts the home screen as the root of a fresh task, so pressing back from there does not
        // return here.
        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            val intent = Intent(this@RetiradasActivity, CashoutHomeActivity::class.java)
            // Limpa a pilha de atividades anteriores
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)

        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val sharedPref = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
        user_id = sharedPref.getString("id", "0") ?: "0"
        adapter = RetiradaAdapter(lista)
        recyclerView.adapter = adapter

        // NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // SINGLE_TOP makes a tapped tag arrive in onNewIntent of this running instance;
        // FLAG_MUTABLE is needed because the system adds the tag extras to this intent when it
        // fires.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        // Loads the unfiltered list right away; the result arrives later, after onCreate has
        // returned.
        carregarDados()
    }

    // =========================
    // CARREGAR DADOS
    // =========================
    private fun carregarDados() {
        // Runs on a plain thread because network access is not allowed on the main thread; every
        // UI change goes back through runOnUiThread.
        Thread {
            try {

                val url = URL("https://api.cashout-server.example/api/etickets-pro/v1/retirar/lista-retirada.php")
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                val userId = prefs.getString("id", "0") ?: "0"

                val params = "userId=$userId"

                // The form body holds only the user id and is written and closed before the status
                // is requested, which sends the request.
                conn.outputStream.write(params.toByteArray())
                conn.outputStream.flush()
                conn.outputStream.close()

                // On a non-2xx status the error stream is read instead, so a JSON error body from
                // the server can still supply the message shown below.
                val stream = if (conn.responseCode in 200..299)
                    conn.inputStream
                else
                    conn.errorStream

                val response = BufferedReader(
                    InputStreamReader(stream, Charsets.UTF_8)
                ).readText()

                val json = JSONObject(response)
                val novaLista = mutableListOf<Retirada>()

                // Any status other than "success" shows the server's message, or a generic text
                // when that key is absent; a missing status key or malformed JSON throws into the
                // catch below.
                if (json.getString("status") == "success") {

                    val data = json.getJSONArray("data")

                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)

                        novaLista.add(
                            Retirada(
                                item.getString("nome"),
                                item.getString("qrCode"),
                                item.getString("valor"),
                                item.getString("data")
                            )
                        )
                    }

                    // The new list is swapped in as a whole, so a partly parsed response never
                    // reaches the screen: one bad item makes getString throw before any UI change.
                    runOnUiThread {
                        lista.clear()
                        lista.addAll(novaLista)
                        adapter.notifyDataSetChanged()
                    }

                } else {
                    runOnUiThread {
                        mostrarErro(json.optString("message", "Erro de conexão com servidor"))
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    mostrarErro("Erro de conexão com servidor")
                }
            }
        }.start()
    }

    // =========================
    // NFC LIFECYCLE
    // =========================
    override fun onResume() {
        super.onResume()
        // Null filters and tech lists send every tag type to this activity while it is in the
        // foreground.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        // Android requires foreground dispatch to be turned off before the activity leaves the
        // foreground, so this pairs with onResume.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Only tag intents carry this extra; any other intent yields null and is ignored.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

        tag?.let {
            val qr = lerQRDoNFC(it)
            Log.d("QR_DEBUG", "QR LIDO: $qr")

            // A null from the card read becomes a dialog, while a code starts the server lookup.
            qr?.let { buscarPorQR(it) } ?: mostrarErro("Não foi possível ler o cartão")
        }
    }

    // =========================
    // LER QR DO CARTÃO
    // =========================
    private fun lerQRDoNFC(tag: Tag): String? {

        // Tags that are not MIFARE Classic give null here, so the method returns null and the
        // caller shows the read-error dialog.
        val mifare = MifareClassic.get(tag) ?: return null

        // The keys are tried in order against sector 2 with both key A and key B, and the first
        // one that authenticates is used.
        val chaves = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        // Makes up to three attempts with 100 ms between them; because repeat is inline, the
        // returns inside exit lerQRDoNFC itself. An authentication failure returns at once without
        // retrying, while an empty read or an exception moves on to the next attempt.
        repeat(3) { tentativa ->
            try {
                mifare.connect()

                var autenticado = false

                for (key in chaves) {
                    if (mifare.authenticateSectorWithKeyA(2, key) ||
                        mifare.authenticateSectorWithKeyB(2, key)
                    ) {
                        autenticado = true
                        break
                    }
                }

                if (!autenticado) {
                    mifare.close()
                    enviarLogServidor("AUTH_FAIL", "Falha autenticação setor 2")
                    return null
                }

                // Reads the second block of sector 2: on a 1K card sector 2 starts at block 8, so
                // this reads block 9.
                val bloco = mifare.sectorToBlock(2) + 1
                val dados = mifare.readBlock(bloco)

                mifare.close()

                // Trimming every character up to a space strips NUL padding and whitespace from
                // both ends; for example, a 16-byte block holding 10 characters followed by 6 zero
                // bytes yields a 10-character code.
                val qr = String(dados, Charsets.UTF_8).trim { it <= ' ' }

                if (qr.isNotEmpty()) {
                    Log.d("NFC_DEBUG", "Leitura OK tentativa $tentativa: $qr")
                    return qr
                }

            } catch (e: Exception) {
                enviarLogServidor("READ_ERROR", e.message ?: "Erro desconhecido")
                // Close may itself throw after a failed transfer, so it is guarded to let the next
                // attempt run.
                try { mifare.close() } catch (_: Exception) {}
            }

            Thread.sleep(100)
        }

        // Reached only when all three attempts read nothing usable or threw.
        Log.e("NFC_DEBUG", "Cartão possivelmente defeituoso ou instável")
        return null
    }

    // =========================
    // BUSCAR POR QR (API)
    // =========================
    private fun buscarPorQR(qr: String) {
        // Follows the same background pattern as carregarDados, but sends a GET with the card code
        // and user id in the query string; the code is URL-encoded because card data may hold
        // characters that are not allowed in a URL.
        Thread {
            try {

                val prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                val userId = prefs.getString("id", "0") ?: "0"

                val url =
                    "https://api.cashout-server.example/api/etickets-pro/v1/retirar/buscar-retirada.php" +
                            "?codigo=${URLEncoder.encode(qr, "UTF-8")}&userId=$userId"

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val stream = if (conn.responseCode in 200..299)
                    conn.inputStream else conn.errorStream

                // When there is no stream at all, the response becomes an empty string, which
                // JSONObject rejects, so control lands in the catch and its generic dialog.
                val response = stream?.bufferedReader()?.use { it.readText() } ?: ""

                Log.d("API_RAW", response)

                val json = JSONObject(response)

                if (json.getString("status") == "success") {

                    val data = json.getJSONArray("data")
                    val novaLista = mutableListOf<Retirada>()

                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)

                        novaLista.add(
                            Retirada(
                                item.getString("nome"),
                                item.getString("qrCode"),
                                item.getString("valor"),
                                item.getString("data")
                            )
                        )
                    }

                    // Replaces the whole displayed list with the lookup results, so an empty data
                    // array clears the screen.
                    runOnUiThread {
                        lista.clear()
                        lista.addAll(novaLista)
                        adapter.notifyDataSetChanged()
                        Log.d("UI_DEBUG", "Lista atualizada: ${novaLista.size}")
                    }

                } else {
                    runOnUiThread {
                        mostrarErro(json.optString("message", "Erro ao buscar dados do cartão"))
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    Log.e("NFC_ERROR", e.toString())
                    mostrarErro("Erro ao buscar dados do cartão")
                }
            }
        }.start()
    }

    // =========================
    // LOG SERVIDOR
    // =========================
    private fun enviarLogServidor(tipo: String, mensagem: String, qr: String? = null) {
        // Sends the log and forgets it: every field is URL-encoded, a null qr is sent as empty,
        // and any failure is swallowed so logging never affects the read flow.
        Thread {
            try {
                val url = URL("https://api.cashout-server.example/api/etickets-pro/v1/logs/nfc-log.php")
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val device = Build.MODEL

                val body = "tipo=${URLEncoder.encode(tipo, "UTF-8")}&mensagem=${URLEncoder.encode(mensagem, "UTF-8")}&qr=${URLEncoder.encode(qr ?: "", "UTF-8")}&device=${URLEncoder.encode(device ?: "", "UTF-8")}"

                conn.outputStream.use { it.write(body.toByteArray()) }

                // Reading the status code is what actually sends the request and waits for the
                // reply; the value itself is discarded.
                conn.responseCode

            } catch (e: Exception) {
                // NÃO QUEBRA APP
            }
        }.start()
    }

    private fun mostrarErro(msg: String) {
        // Must run on the main thread; the background callers reach it through runOnUiThread, and
        // onNewIntent already runs there.
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }
}
