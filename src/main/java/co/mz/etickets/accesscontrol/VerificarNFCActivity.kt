/*
 * Reads a code from a MIFARE Classic card that is tapped while this screen is open, looks that
 * code up on a ticketing server, and opens a result screen based on the reply. onCreate sets up
 * the NFC adapter, the pending intent and the filters for foreground dispatch. onResume and
 * onPause switch that dispatch on and off, and each tag then arrives through onNewIntent. There
 * lerQR reads one block of the card, and buscarNoServidor sends its text with the event id from
 * the session preferences. The request and JSON parsing run on an IO coroutine, and the code then
 * switches to the main thread to start an activity or show a dialog.
 */
package co.mz.etickets.accesscontrol

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.mz.etickets.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class VerificarNFCActivity : AppCompatActivity() {

    private var nfcAdapter: NfcAdapter? = null
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFiltersArray: Array<IntentFilter>
    private lateinit var techListsArray: Array<Array<String>>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verificar_nfc)

        // Botão voltar
        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            val intent = Intent(this, AccessControlHomeActivity::class.java).apply {
                // Clearing the task and starting a new one leaves the home screen as the only
                // activity, so pressing back does not return here.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)

        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Without an adapter the screen stays open after the dialog, and the safe calls in
        // onResume and onPause skip dispatch, so no tag is ever delivered.
        if (nfcAdapter == null) {
            showDialog("NFC não suportado neste dispositivo")
        }

        // SINGLE_TOP delivers each tag to this running instance through onNewIntent instead of
        // creating a new one, and the intent must be mutable so the system can add the tag extra.
        pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        intentFiltersArray = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))
        // Matching is by tech list, so only tags that expose MIFARE Classic are dispatched here.
        techListsArray = arrayOf(arrayOf(MifareClassic::class.java.name))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        tag?.let {
            val codigo = lerQR(it)
            // A null result (wrong tag type, no key worked, or a read error) and empty text both
            // lead to the same read-failure dialog.
            if (!codigo.isNullOrEmpty()) {
                buscarNoServidor(codigo)
            } else {
                showDialog("Não foi possível ler o cartão")
            }
        }
    }

    private fun buscarNoServidor(qr: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val sessPrefs =
                    getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                // A missing event id is sent to the server as "0".
                val idEvent = sessPrefs.getString("event_id", "0") ?: "0"
                // The text is encoded so the card content cannot break the query string; for
                // example "A B&C" becomes "A+B%26C".
                val qrParam = URLEncoder.encode(qr, "UTF-8")
                val url = URL(
                    "https://www.ticketing-service.example/api/etickets-pro/v1/cartao-nfc/buscar-dados-cartao.php?id_event=$idEvent&qr=$qrParam"
                )
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val response = conn.inputStream.bufferedReader().use { it.readText() }
                Log.d("NFC_RESPONSE", response)
                val result = JSONObject(response.trim())

                // A reply without a status is treated as "error", which shows msg or the default
                // text.
                val status = result.optString("status", "error")
                // Dialogs and startActivity run on the main thread, while the request runs on IO.
                // A missing data object or field there is reported like a failed request.
                runOnUiThread {
                    try {
                        when (status) {
                            "ok" -> {
                                val data = result.getJSONObject("data")
                                val intent = Intent(
                                    this@VerificarNFCActivity,
                                    BilheteUsadoActivity::class.java
                                ).apply {
                                    // getString throws if any of these fields is absent, and the
                                    // inner catch turns that into the error dialog. Only the
                                    // scanner name may be missing, in which case it becomes an
                                    // empty string.
                                    putExtra("comprador", data.getString("comprador_nome"))
                                    putExtra("item", data.getString("item_nome"))
                                    putExtra("codigo", data.getString("ticket_codigo"))
                                    putExtra("preco", data.getString("item_preco"))
                                    putExtra("scanned_by", data.optString("ticket_scanned_by_name"))
                                    putExtra("scan_time", data.getString("scan_time"))
                                }
                                startActivity(intent)
                            }

                            "used" -> {
                                val data = result.getJSONObject("data")
                                val intent = Intent(
                                    this@VerificarNFCActivity,
                                    NfcUsadoActivity::class.java
                                ).apply {
                                    // Every field here uses optString, so absent values arrive as
                                    // empty strings; only a missing data object makes this branch
                                    // fail.
                                    putExtra("comprador", data.optString("holder_name"))
                                    putExtra("item", data.optString("item_nome"))
                                    putExtra("codigo", data.optString("ticket_codigo"))
                                    putExtra("preco", data.optString("item_preco"))
                                    putExtra("scanned_by", data.optString("ticket_scanned_by_name"))
                                    putExtra("scan_time", data.optString("scan_time"))
                                }
                                startActivity(intent)
                            }

                            "invalid" -> {
                                startActivity(Intent(this@VerificarNFCActivity, NfcInvalidoActivity::class.java))
                            }

                            "error" -> {
                                val message = result.optString("msg", "Erro no servidor")
                                showDialog(message)
                            }

                            else -> showDialog("Resposta desconhecida do servidor")
                        }
                    } catch (e: Exception) {
                        showDialog("Erro ao buscar dados do bilhete: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    showDialog("Erro ao buscar dados do bilhete: ${e.message}")
                }
            }
        }
    }

    private fun lerQR(tag: Tag): String? {
        // Returns null when the tag does not support MIFARE Classic.
        val mf = MifareClassic.get(tag) ?: return null
        val keys =
            listOf(
                MifareClassic.KEY_DEFAULT,
                MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
                MifareClassic.KEY_NFC_FORUM
            )
        return try {
            mf.connect()
            // The keys are tried in list order, and the first one that authenticates sector 2 is
            // the one used.
            for (key in keys) {
                // Key B is tried only when key A fails, since a failed attempt drops the sector's
                // authentication
                val autenticado = try {
                    val keyA = mf.authenticateSectorWithKeyA(2, key)
                    val keyB = !keyA && mf.authenticateSectorWithKeyB(2, key)
                    keyA || keyB
                } catch (_: Exception) {
                    false
                }
                if (autenticado) {
                    // Reads the second block of sector 2; on a 1K card sector 2 starts at block 8,
                    // so block 9 is read. A block holding 'A', 'B', 0, … yields "AB".
                    val bloco = mf.readBlock(mf.sectorToBlock(2) + 1)
                    mf.close()
                    // Text ends at the first zero byte
                    return bloco
                        .takeWhile { it != 0x00.toByte() }
                        .toByteArray().toString(Charsets.UTF_8).trim()
                }
            }
            // Reached only when no key authenticated; returning null makes onNewIntent show the
            // read-failure dialog.
            mf.close()
            null
        } catch (_: Exception) {
            // Closing can itself throw after a failed connect or read, so that error is ignored
            // and the method still returns null.
            try {
                mf.close()
            } catch (_: Exception) {
            }
            null
        }
    }

    override fun onResume() {
        super.onResume()
        // Gives this activity priority for matching tags while it is resumed, and it is paired
        // with the disable call in onPause.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    private fun showDialog(message: String) {
        // The dialog cannot be cancelled, so only the OK button dismisses it.
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .setCancelable(false)
            .show()
    }
}
