/*
 * Shows the admitted tickets for the event saved in the session, and lets a MIFARE Classic card
 * tapped on the device replace that list with the ticket matching the card. onCreate reads the
 * user and event ids from shared preferences, binds the list to the adapter and calls
 * carregarDados, which fetches the list on a background thread. While the activity is resumed, NFC
 * tags arrive in onNewIntent, which reads a code from sector 2 of the card and passes it to
 * buscarPorQR. Both loaders build a new list off the main thread and swap it into lista on the UI
 * thread, because the adapter was built over lista.
 */
package co.mz.etickets.accesscontrol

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
import org.json.JSONArray

class MeusAdmitidosActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TicketAdapter
    /**
     * Backing list handed to the adapter; it is only changed on the UI thread, and each change is
     * followed by notifyDataSetChanged.
     */
    private val lista = mutableListOf<TicketScan>()

    /**
     * Both ids fall back to "0" when the session lacks them, and the loaders send them as query
     * parameters.
     */
    private var user_id: String = "0"
    private var eventId: String = "0"
    private var nfcAdapter: NfcAdapter? = null
    private lateinit var pendingIntent: PendingIntent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meus_admitidos)

        val btnVoltar: ImageView = findViewById(R.id.btnVoltar)
        btnVoltar.setOnClickListener {
            val intent = Intent(this, AccessControlHomeActivity::class.java)
            // Clearing the task leaves the home screen as the only activity, instead of stacking
            // it above this one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
        // getString can return null for a key stored as null, so the elvis also falls back to "0".
        user_id = prefs.getString("id", "0") ?: "0"
        eventId = prefs.getString("event_id", "0") ?: "0"

        adapter = TicketAdapter(lista)
        recyclerView.adapter = adapter

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Relaunching this same activity with SINGLE_TOP makes a tapped tag arrive in onNewIntent
        // rather than in a new instance; FLAG_MUTABLE lets the system add the tag extras to the
        // intent.
        pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        carregarDados()
    }

    /**
     * Fetches the event's admitted list on a worker thread, because network calls are not allowed
     * on the main thread. Only HTTP 200 is parsed, and any other status shows its code in a
     * dialog. Any exception, including bad JSON or a missing field, shows the generic connection
     * error.
     */
    private fun carregarDados() {
        Thread {
            try {
                val url =
                    "https://www.eticket-server.example/api/etickets-pro/v1/bilhete/mostrar-participante.php?event_id=$eventId&userId=$user_id"

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                if (conn.responseCode == 200) {
                    val resposta = conn.inputStream.bufferedReader().use { it.readText() }
                    val jsonArray = JSONArray(resposta)
                    val novaLista = mutableListOf<TicketScan>()

                    // Every element needs holder_name, email, codigo and scan_time; getString
                    // throws on a missing key, which discards the whole load through the catch.
                    for (i in 0 until jsonArray.length()) {
                        val o = jsonArray.getJSONObject(i)
                        novaLista.add(
                            TicketScan(
                                o.getString("holder_name"),
                                o.getString("email"),
                                o.getString("codigo"),
                                o.getString("scan_time")
                            )
                        )
                    }

                    runOnUiThread {
                        lista.clear()
                        lista.addAll(novaLista)
                        adapter.notifyDataSetChanged()
                    }

                } else {
                    runOnUiThread {
                        mostrarErro(
                            "Erro ao carregar dados (HTTP ${conn.responseCode})"
                        )
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    mostrarErro("Erro de conexão com servidor")
                }
            }
        }.start()
    }


    override fun onResume() {
        super.onResume()
        // With null filters and tech lists, every tag goes to this activity while it is resumed;
        // onPause must turn this off again.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents without a tag extra are ignored.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        if (tag != null) {
            val qr = lerQRDoNFC(tag)

            if (qr != null) {
                buscarPorQR(qr)
            } else {
                mostrarErro("Não foi possível ler o cartão")
            }
        }
    }



    /**
     * Returns the text in the second block of sector 2, or null when the tag is not MIFARE
     * Classic, no key authenticates, or any step fails. Each key is tried first as key A and then
     * as key B, and the first key that works ends the loop with a return.
     */
    private fun lerQRDoNFC(tag: Tag): String? {
        val mifare = MifareClassic.get(tag) ?: return null
        try {
            mifare.connect()

            val chaves = arrayOf(
                MifareClassic.KEY_DEFAULT,
                MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
                MifareClassic.KEY_NFC_FORUM
            )

            for (chave in chaves) {
                val setor = 2
                try {
                    if (!mifare.authenticateSectorWithKeyA(setor, chave) &&
                        !mifare.authenticateSectorWithKeyB(setor, chave)
                    ) continue
                } catch (e: Exception) {
                    // A failed authentication call counts as a rejected key, and the loop moves on
                    // to the next one.
                    continue
                }

                // O QR fica no segundo bloco do setor
                val blocoQR = mifare.sectorToBlock(setor) + 1
                // For example, on a card with four blocks per sector, sectorToBlock(2) is 8, so
                // block 9 is read.
                val dados = mifare.readBlock(blocoQR)

                // The connection is closed here because the return below skips the close after the
                // loop.
                mifare.close()

                // The text is made of the bytes before the first zero. For example, a 16-byte
                // block holding "ABC" followed by zeros gives "ABC", and trim then strips
                // surrounding whitespace.
                val qr = dados.takeWhile { it != 0.toByte() }
                    .toByteArray()
                    .toString(Charsets.UTF_8)
                    .trim()

                Log.d("NFC_DEBUG", "QR LIDO: [$qr]")
                return qr
            }

            // Reached only when no key authenticated the sector.
            mifare.close()
            return null

        } catch (e: Exception) {
            // close can throw again, so that error is swallowed and null is still returned.
            try {
                mifare.close()
            } catch (_: Exception) {

            }
            Log.e("NFC_DEBUG", "Erro leitura: ${e.message}")
            return null
        }
    }



    /**
     * Looks up the card code in the current event and replaces the shown list with the result. The
     * status code is not checked here; a status of 400 or above makes inputStream throw, and the
     * catch then shows the search error.
     */
    private fun buscarPorQR(qr: String) {
        Thread {
            try {
                // Card text may contain reserved characters. For example, "A B&C" becomes
                // "A+B%26C" before it goes into the query.
                val codigo = URLEncoder.encode(qr, "UTF-8")
                val url =
                    "https://www.eticket-server.example/api/etickets-pro/v1/bilhete/buscar-bilhete.php?id_event=$eventId&codigo=$codigo"

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val resposta = conn.inputStream.bufferedReader().use { it.readText() }
                val jsonArray = JSONArray(resposta)

                val novaLista = mutableListOf<TicketScan>()

                for (i in 0 until jsonArray.length()) {
                    // This response uses the key "name" for the holder, unlike the "holder_name"
                    // key read in carregarDados.
                    val o = jsonArray.getJSONObject(i)
                    novaLista.add(
                        TicketScan(
                            o.getString("name"),
                            o.getString("email"),
                            o.getString("codigo"),
                            o.getString("scan_time")
                        )
                    )
                }

                runOnUiThread {
                    lista.clear()
                    lista.addAll(novaLista)
                    adapter.notifyDataSetChanged()
                }

            } catch (e: Exception) {
                runOnUiThread { mostrarErro("Erro ao buscar cartão") }
            }
        }.start()
    }

    /**
     * Posts a form-style log line on a worker thread. For example, tipo "erro", mensagem "x" and
     * qr null produce "tipo=erro&mensagem=x&qr=&device=" followed by the device model. Every
     * failure is ignored.
     */
    private fun enviarLogServidor(tipo: String, mensagem: String, qr: String? = null) {
        Thread {
            try {
                val url =
                    URL("https://www.eticket-server.example/api/etickets-pro/v1/logs/nfc-log.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val device = Build.MODEL

                val data =
                    "tipo=$tipo&mensagem=$mensagem&qr=${qr ?: ""}&device=$device"

                conn.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }

                // Reading responseCode makes the request complete; the value itself is discarded.
                conn.responseCode

            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Builds a dialog, so it must run on the UI thread; the worker threads always reach it through
     * runOnUiThread.
     */
    private fun mostrarErro(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }
}
