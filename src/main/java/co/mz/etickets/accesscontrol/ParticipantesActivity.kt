/*
 * Lists the participants of the event stored in the session preferences, and lets the operator
 * narrow that list by tapping a MIFARE Classic card. Participants are fetched on a background
 * thread in onCreate. While the screen is in the foreground, NFC foreground dispatch sends tag
 * intents back to this same instance through onNewIntent. There the card's sector 2 is read into a
 * code, and a second request replaces the list with the matching tickets. Both requests build a
 * temporary list off the UI thread, then clear and refill `lista` on the UI thread before
 * notifying the adapter, and every failure ends in an error dialog.
 */
package co.mz.etickets.accesscontrol

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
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

class ParticipantesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: TicketAdapter

    /**
     * Changed only inside runOnUiThread blocks, and each load replaces its whole contents rather
     * than appending.
     */
    private val lista = mutableListOf<TicketScan>()

    /**
     * Stays "0" when the session has no event id, and the requests below are still sent with that
     * value.
     */
    private var eventId: String = "0"

    // NFC
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Set in onCreate, which the lifecycle runs before the onResume that uses it.
     */
    private lateinit var pendingIntent: PendingIntent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_participantes)

        val imgVoltar = findViewById<ImageView>(R.id.btnVoltar)
        imgVoltar.setOnClickListener {
            val intent = Intent(this, AccessControlHomeActivity::class.java)
            // Clearing the task leaves the home screen as the only activity, so Back from there
            // does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val prefs: SharedPreferences = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
        eventId = prefs.getString("event_id", "0") ?: "0"

        adapter = TicketAdapter(lista)
        recyclerView.adapter = adapter

        // ----------------------------
        // NFC INIT
        // ----------------------------
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // Targets this same class with SINGLE_TOP so a scanned tag reaches onNewIntent of the
        // running instance. FLAG_MUTABLE lets the NFC system add the tag extras to the intent.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        // Runs once per creation, not on every resume.
        carregarDados()
    }

    // ----------------------------
    // LOAD DATA
    // ----------------------------
    private fun carregarDados() {

        Thread {

            try {

                val url = URL(
                    "https://www.bilheteira.example/api/etickets-pro/v1/bilhete/mostrar-participante.php?event_id=$eventId"
                )

                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                // Only exactly 200 counts as success here, whereas buscarPorQR accepts any 2xx.
                if (conn.responseCode == 200) {

                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONArray(response)

                    val tempList = mutableListOf<TicketScan>()

                    // getString throws if a key is missing, so one incomplete object sends control
                    // to the catch and leaves the shown list unchanged.
                    for (i in 0 until json.length()) {

                        val obj = json.getJSONObject(i)

                        tempList.add(
                            TicketScan(
                                obj.getString("holder_name"),
                                obj.getString("email"),
                                obj.getString("codigo"),
                                obj.getString("scan_time")
                            )
                        )
                    }

                    runOnUiThread {
                        lista.clear()
                        lista.addAll(tempList)
                        adapter.notifyDataSetChanged()
                    }

                } else {

                    runOnUiThread {
                        mostrarErro("Erro ao carregar dados (HTTP ${conn.responseCode})")
                    }
                }

            } catch (e: Exception) {

                // Malformed JSON also lands here and shows the same connection message.
                runOnUiThread {
                    mostrarErro("Erro de conexão com servidor")
                }
            }

        }.start()
    }

    // ----------------------------
    // NFC LIFECYCLE
    // ----------------------------
    override fun onResume() {
        super.onResume()
        // Null filters and tech lists mean every tag discovered while this screen is in front is
        // dispatched here.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        // Dispatch must stop while paused, so enabling and disabling are paired across onResume
        // and onPause.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents that carry no tag are ignored.
        val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)

        tag?.let {

            // The card is read synchronously here, before the search thread starts.
            val qr = lerQRDoNFC(it)

            if (qr != null) {
                buscarPorQR(qr)
            } else {
                mostrarErro("Não foi possível ler o cartão")
            }
        }
    }

    // ----------------------------
    // READ NFC TAG
    // ----------------------------
    private fun lerQRDoNFC(tag: Tag): String? {

        // A tag that is not MIFARE Classic gives null, which leads to the "could not read" dialog.
        val mifare = MifareClassic.get(tag) ?: return null

        return try {

            mifare.connect()

            // The keys are tried in this order, and the first one that opens sector 2 is used.
            val keys = arrayOf(
                MifareClassic.KEY_DEFAULT,
                MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
                MifareClassic.KEY_NFC_FORUM
            )

            for (key in keys) {

                // Key B is only tried when key A fails; an error counts as a failed key
                val autenticado = try {
                    mifare.authenticateSectorWithKeyA(2, key) ||
                        mifare.authenticateSectorWithKeyB(2, key)
                } catch (_: Exception) {
                    false
                }

                if (!autenticado) continue

                // sectorToBlock(2) is the first block of sector 2, which is block 8 on a card with
                // 4-block sectors, so this reads block 9.
                val block = mifare.sectorToBlock(2) + 1
                val data = mifare.readBlock(block)

                // The tag is closed before decoding because no further tag I/O is needed.
                mifare.close()

                // Only the bytes before the first zero are kept. A block holding "ABC" followed by
                // zeros gives "ABC". An all-zero block gives "", which is non-null and is still
                // searched.
                val qr = String(
                    data.takeWhile { it != 0.toByte() }.toByteArray(),
                    Charsets.UTF_8
                ).trim()

                Log.d("NFC_DEBUG", "QR LIDO: [$qr]")

                return qr
            }

            // Reached when none of the keys authenticated.
            mifare.close()
            null

        } catch (e: Exception) {

            // close can itself throw after a failed read, and that error is swallowed so null is
            // still returned.
            try { mifare.close() } catch (_: Exception) {}

            Log.e("NFC_DEBUG", "Erro leitura: ${e.message}")
            null
        }
    }

    // ----------------------------
    // SEARCH API
    // ----------------------------
    private fun buscarPorQR(qr: String) {

        Thread {

            try {

                // Encoding keeps characters such as & or spaces in the card text from breaking the
                // query string.
                val codigo = URLEncoder.encode(qr, "UTF-8")

                val url = URL(
                    "https://www.bilheteira.example/api/etickets-pro/v1/bilhete/buscar-bilhete.php?id_event=$eventId&codigo=$codigo"
                )

                Log.d("NFC_DEBUG", "URL: $url")

                val conn = url.openConnection() as HttpURLConnection

                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                // Reading responseCode is what sends the request.
                val code = conn.responseCode

                Log.d("NFC_DEBUG", "HTTP: $code")

                // LER RESPOSTA (SUCESSO OU ERRO)
                val response = if (code in 200..299) {

                    conn.inputStream.bufferedReader().use { it.readText() }

                } else {

                    // errorStream can be null. The fallback text is only logged.
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Sem resposta"
                }

                Log.d("NFC_DEBUG", "RESPONSE: $response")

                if (code !in 200..299) {

                    runOnUiThread {
                        mostrarErro("Erro servidor HTTP $code")
                    }

                    // Returns from the thread lambda and keeps the current list.
                    return@Thread
                }

                // This endpoint names the holder "name" rather than "holder_name". An empty array
                // clears the list.
                val json = JSONArray(response)
                val tempList = mutableListOf<TicketScan>()

                for (i in 0 until json.length()) {

                    val obj = json.getJSONObject(i)

                    tempList.add(
                        TicketScan(
                            obj.getString("name"),
                            obj.getString("email"),
                            obj.getString("codigo"),
                            obj.getString("scan_time")
                        )
                    )
                }

                runOnUiThread {
                    lista.clear()
                    lista.addAll(tempList)
                    adapter.notifyDataSetChanged()
                }

            } catch (e: Exception) {

                Log.e("NFC_DEBUG", "ERRO: ${e.message}")

                runOnUiThread {
                    // Includes the exception text, for example a JSON parse message.
                    mostrarErro("Erro ao buscar cartão: ${e.message}")
                }
            }

        }.start()
    }

    // ----------------------------
    // ERROR DIALOG
    // ----------------------------
    private fun mostrarErro(msg: String) {

        // Every caller reaches this on the UI thread, either from onNewIntent or through
        // runOnUiThread.
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }
}
