/*
 * Reads a QR value stored on a MIFARE Classic card and submits it for a balance withdrawal, then
 * opens the success screen with the server's reply. While the activity is resumed, foreground
 * dispatch sends each tapped card back to this same instance through onNewIntent. That method
 * reads the card and passes any non-empty value to retirarSaldo. retirarSaldo posts the value with
 * the user and event ids from the session preferences on a background thread, then returns to the
 * UI thread to show the result or an error dialog.
 */
package co.mz.etickets.cashout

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
import co.mz.etickets.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class RetirarActivity : AppCompatActivity() {

    private var nfcAdapter: NfcAdapter? = null
    private lateinit var pendingIntent: PendingIntent
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retirar)

        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // The intent targets this same class with SINGLE_TOP, so a tapped card reaches onNewIntent
        // of the running instance instead of starting a new one.
        pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            val intent = Intent(this, CashoutHomeActivity::class.java)
            // Clearing the task leaves the cash-out home as the only activity, so pressing back
            // cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // With null filters and tech lists, every tag goes to this activity while it is in the
        // foreground. On a device without NFC the adapter is null and no tags arrive.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        // Nothing is sent when the tag is not MIFARE Classic, when no key authenticates, or when
        // every attempt fails.
        tag?.let { t ->
            lerQRDoNFC(t)?.let { qr -> retirarSaldo(qr) }
        }
    }

    private fun retirarSaldo(qr: String) {
        Thread {
            try {
                val url = URL("https://www.cashout-api.example/api/etickets-pro/v1/retirar/retirar-saldo.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true

                // A missing session value is sent as "0".
                val idUser = prefs.getString("id", "0")
                val eventId = prefs.getString("event_id", "0")
                val postData = "qr=" + URLEncoder.encode(qr, "UTF-8") +
                        "&id_user=" + URLEncoder.encode(idUser.toString(), "UTF-8") +
                        "&eventId=" + URLEncoder.encode(eventId.toString(), "UTF-8")
                conn.outputStream.use { it.write(postData.toByteArray()) }

                // Error statuses are read from errorStream, so a JSON error body can still supply
                // its message.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                val response = stream.bufferedReader().use { it.readText() }

                Log.d("CASHOUT_RESPONSE", response)

                // A body that is not JSON throws here, and a missing field throws below; both are
                // reported as a connection error.
                val json = JSONObject(response)

                // getString throws when a key is absent. For example, "success" without
                // "valorRestante" ends in the generic error instead of the success screen.
                runOnUiThread {
                    try {
                        if (json.getString("status") == "success") {
                            val intent = Intent(this, RetirarSucessoActivity::class.java).apply {
                                putExtra("qr", json.getString("qr"))
                                putExtra("cliente", json.getString("cliente"))
                                putExtra("valorRetirado", json.getString("valorRetirado"))
                                putExtra("valorRestante", json.getString("valorRestante"))
                            }
                            startActivity(intent)
                            // Finishing here means back from the success screen does not reopen
                            // this screen.
                            finish()
                        } else {
                            showError(json.getString("message"))
                        }
                    } catch (e: Exception) {
                        showError("Erro de conexão")
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { showError("Erro de conexão") }
            }
        }.start()
    }

    /**
     * Reads block 1 of sector 2, trying each well-known key first as key A and then as key B. It
     * makes up to three attempts with a 100 ms pause between them. An exception or an empty block
     * leads to a retry, but if no key authenticates it returns null at once. For example, if
     * attempt 0 throws and attempt 1 reads "ABC  ", the result is "ABC".
     */
    private fun lerQRDoNFC(tag: Tag): String? {
        val mifare = MifareClassic.get(tag) ?: return null
        val keys = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        for (attempt in 0..2) {
            try {
                mifare.connect()
                var blocoLido = false
                for (key in keys) {
                    if (mifare.authenticateSectorWithKeyA(2, key) ||
                        mifare.authenticateSectorWithKeyB(2, key)) {
                        val payload = mifare.readBlock(mifare.sectorToBlock(2) + 1)
                        mifare.close()
                        // The predicate strips spaces, control characters and NUL padding from
                        // both ends of the 16-byte block.
                        val qr = String(payload).trim { it <= ' ' }
                        if (qr.isNotEmpty()) {
                            Log.d("NFC_DEBUG", "Leitura OK tentativa $attempt: $qr")
                            return qr
                        }
                        // Bloco vazio: tenta de novo após a pausa
                        blocoLido = true
                        break
                    }
                }
                if (!blocoLido) {
                    mifare.close()
                    return null
                }
            } catch (e: Exception) {
                Log.e("NFC_DEBUG", "Erro leitura tentativa $attempt: ${e.message}")
                // close can itself throw; that is ignored so the next attempt can connect again.
                try { mifare.close() } catch (_: Exception) {}
            }
            Thread.sleep(100)
        }
        // Reached only when all three attempts ended in an exception or an empty block.
        Log.e("NFC_DEBUG", "Falha total leitura NFC")
        return null
    }

    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }
}
