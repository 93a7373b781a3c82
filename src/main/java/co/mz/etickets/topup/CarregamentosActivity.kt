/*
 * Shows the logged-in user's wallet top-up records and, when a MIFARE Classic card is tapped,
 * replaces them with the records the server returns for the code stored on the card. onCreate
 * wires the RecyclerView to the shared list, prepares an NFC pending intent and starts
 * carregarDados. While the activity is resumed, foreground dispatch sends tag intents back to this
 * same instance through onNewIntent, which reads the card with lerQRDoNFC and then calls
 * buscarPorQR. Both network calls run on background threads, parse a JSON response with status and
 * data fields, and swap the contents of lista on the UI thread. Card read failures are reported to
 * the server through enviarLogServidor.
 */
package co.mz.etickets.topup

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
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class CarregamentosActivity : AppCompatActivity() {

    /**
     * The adapter holds a reference to lista itself, so changing lista and then calling
     * notifyDataSetChanged is enough to refresh the screen.
     */
    private lateinit var adapter: CarregamentoAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * In the shown code lista is only modified inside runOnUiThread blocks, so the adapter never
     * sees it change off the main thread.
     */
    private val lista = arrayListOf<Carregamento>()

    /**
     * Null when the device has no NFC hardware; the ?. calls in onResume and onPause then skip
     * dispatch entirely.
     */
    private var nfcAdapter: NfcAdapter? = null
    private lateinit var pendingIntent: PendingIntent

    private var user_id = "0"
    private var eventId = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carregamentos)

        //  Botão Voltar
        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            val intent = Intent(this, TopUpHomeActivity::class.java)
            // CLEAR_TASK together with NEW_TASK drops the whole back stack, so TopUpHomeActivity
            // becomes the only activity and Back does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        //  RecyclerView
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
        user_id = prefs.getString("id", "0") ?: "0"

        adapter = CarregamentoAdapter(lista)
        recyclerView.adapter = adapter

        //  NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // With SINGLE_TOP, a tag found while this activity is on top is delivered to onNewIntent
        // instead of creating a new instance; FLAG_MUTABLE lets the NFC system add EXTRA_TAG to
        // the intent.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },
            PendingIntent.FLAG_MUTABLE
        )

        //  Carregar registros ao iniciar
        carregarDados()
    }

    // Carregar registros da API
    private fun carregarDados() {

        // Network I/O cannot run on the main thread, so the request runs here and results are
        // posted back with runOnUiThread.
        Thread {
            try {
                val url = URL("https://www.topup-service.example/api/etickets-pro/v1/carteira/lista-carregamento.php")

                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val userId = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                    .getString("id", "0")

                // The id is sent as a raw form body, for example "userId=42"; a missing preference
                // becomes "userId=0".
                val postData = "userId=${userId ?: "0"}"

                val writer = conn.outputStream
                writer.write(postData.toByteArray())
                conn.outputStream.flush()
                conn.outputStream.close()

                // Reading responseCode sends the request and blocks until the server answers or
                // the 5 second timeouts expire.
                val responseCode = conn.responseCode

                // Non-2xx bodies are read from errorStream so the server's JSON message can still
                // reach mostrarErro; if errorStream is null the exception lands in the catch
                // block.
                val response = if (responseCode in 200..299) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    conn.errorStream.bufferedReader().use { it.readText() }
                }

                // A non-JSON body or a missing "status" key throws JSONException, which ends in
                // the generic connection error dialog.
                val json = JSONObject(response)

                val listaApi = arrayListOf<Carregamento>()

                if (json.getString("status") == "success") {

                    val data = json.getJSONArray("data")

                    for (i in 0 until data.length()) {

                        val item = data.getJSONObject(i)

                        // Every field is read with getString, so one record missing a field aborts
                        // the whole parse and the previous list stays on screen.
                        listaApi.add(
                            Carregamento(
                                nome = item.getString("nome"),
                                qrCode = item.getString("qrCode"),
                                valor = item.getString("valor"),
                                data = item.getString("data")
                            )
                        )
                    }

                    // The new list is built off-thread and swapped in at once, so the adapter
                    // never shows a half-filled list.
                    runOnUiThread {
                        lista.clear()
                        lista.addAll(listaApi)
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


    //  NFC
    override fun onResume() {
        super.onResume()
        // Null filters and tech lists mean every discovered tag is routed to this activity while
        // it is in the foreground.
        nfcAdapter?.enableForegroundDispatch(
            this,
            pendingIntent,
            null,
            null
        )
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch may only be active while the activity is resumed, so it is paired
        // with the enable call in onResume.
        nfcAdapter?.disableForegroundDispatch(this)
    }


    override fun onNewIntent(intent: Intent) {

        super.onNewIntent(intent)

        // Intents that carry no tag give null and are ignored.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

        tag?.let {

            // Returns null for non-MIFARE Classic tags and for any failed read, which shows the
            // card error dialog.
            val qr = lerQRDoNFC(it)

            if (qr != null) {

                buscarPorQR(qr)

            } else {

                mostrarErro("Não foi possível ler o cartão")
            }
        }
    }

    /// Ler NFC
    private fun lerQRDoNFC(tag: Tag): String? {
        // MifareClassic.get returns null when the tag lacks that technology, rejecting other cards
        // before any I/O.
        val mfc = MifareClassic.get(tag) ?: return null

        // Usaremos o Setor 2 (Blocos 8, 9, 10).
        val sector = 2
        // Each key is tried as key A and then as key B; the first one that authenticates is used.
        val keys = arrayOf(MifareClassic.KEY_DEFAULT, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY, MifareClassic.KEY_NFC_FORUM)

        // Each attempt is followed by a 100 ms pause; for example, a card pulled away mid-read
        // throws, is logged, and is retried.
        for (attempt in 0..2) { // Até 3 tentativas curtas
            try {
                mfc.connect()

                // Separates "authenticated but the block was empty", which retries, from "no key
                // worked", which gives up at once.
                var leuVazio = false

                for (key in keys) {
                    if (mfc.authenticateSectorWithKeyA(sector, key) || mfc.authenticateSectorWithKeyB(sector, key)) {

                        // Lê o bloco 9 (segundo bloco do setor 2)
                        val blockIndex = mfc.sectorToBlock(sector) + 1
                        val data = mfc.readBlock(blockIndex)

                        mfc.close()

                        // The 16-byte block is decoded with the platform charset, and the
                        // predicate trim strips spaces and control bytes, so a zero-padded code
                        // loses its padding and an all-zero block becomes empty.
                        val qrResult = String(data).trim { it <= ' ' }

                        if (qrResult.isNotEmpty()) {

                            Log.d("NFC_DEBUG", "Leitura OK tentativa $attempt: $qrResult")
                            return qrResult
                        }
                        // The break leaves the key loop and falls through to the pause and the
                        // next attempt.
                        leuVazio = true
                        break // Encontrou a chave mas leu vazio, tenta de novo
                    }
                }

                // No key authenticated, so the failure is logged and reading stops without further
                // attempts.
                if (!leuVazio) {
                    mfc.close()
                    enviarLogServidor("AUTH_FAIL", "Falha autenticação setor $sector")
                    return null
                }

            } catch (e: Exception) {

                // Connection errors also land here; close is wrapped because it can throw on a
                // lost tag.
                enviarLogServidor("READ_ERROR", e.message ?: "Erro desconhecido")
                try { mfc.close() } catch (_: Exception) {}
            }
            Thread.sleep(100)
        }
        // Reached when all three attempts read an empty block or threw.
        Log.e("NFC_DEBUG", "Cartão possivelmente defeituoso ou instável")
        return null
    }

    // Buscar registro por QR
    private fun buscarPorQR(qr: String) {

        Thread {
            try {
                // The session "id" is sent as the userId parameter, or "0" when absent.
                val eventId = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                    .getString("id", "0")

                // The code is URL-encoded as UTF-8 so spaces or "&" in it cannot break the query
                // string.
                val apiUrl = "https://www.topup-service.example/api/etickets-pro/v1/carteira/buscar-carregamento.php?codigo=${URLEncoder.encode(qr, "UTF-8")}&userId=${eventId ?: "0"}"

                val url = URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection

                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                // getInputStream throws for 4xx and 5xx responses, so server errors go straight to
                // the catch block.
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                Log.d("API_RESPONSE", response)

                val json = JSONObject(response)

                if (json.getString("status") == "success") {

                    val data = json.getJSONArray("data")
                    val listaTemp = arrayListOf<Carregamento>()

                    for (i in 0 until data.length()) {

                        val item = data.getJSONObject(i)

                        listaTemp.add(
                            Carregamento(
                                nome = item.getString("nome"),
                                qrCode = item.getString("qrCode"),
                                valor = item.getString("valor"),
                                data = item.getString("data")
                            )
                        )
                    }

                    // An empty data array clears the list on screen.
                    runOnUiThread {

                        lista.clear()
                        lista.addAll(listaTemp)

                        adapter.notifyDataSetChanged()

                        Log.d("UI_DEBUG", "Lista atualizada: ${listaTemp.size}")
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

    /**
     * Fire-and-forget: runs on its own thread, the caller never waits, and every error is
     * swallowed; a null qr is sent as an empty string.
     */
    private fun enviarLogServidor(tipo: String, mensagem: String, qr: String? = null) {
        Thread {
            try {
                val url = URL("https://www.topup-service.example/api/etickets-pro/v1/logs/nfc-log.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val device = Build.MODEL

                val postData = "tipo=${URLEncoder.encode(tipo, "UTF-8")}&mensagem=${URLEncoder.encode(mensagem, "UTF-8")}&qr=${URLEncoder.encode(qr ?: "", "UTF-8")}&device=${URLEncoder.encode(device ?: "", "UTF-8")}"

                conn.outputStream.use { it.write(postData.toByteArray()) }
                // Reading responseCode forces the request to be sent; the value is discarded.
                conn.responseCode
            } catch (e: Exception) {
                // Falha silenciosa para não travar o app se o log falhar
            }
        }.start()
    }
    //  Mostrar erro
    private fun mostrarErro(msg: String) {

        // Must run on the UI thread; every caller is either on the main thread or inside
        // runOnUiThread.
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }
}
