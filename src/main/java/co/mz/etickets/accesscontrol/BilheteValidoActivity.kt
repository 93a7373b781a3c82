/*
 * Shows an admitted ticket's buyer, item, code and price, then binds the ticket to a MIFARE
 * Classic card and asks the server to admit it. In QR mode admission is requested at once from
 * onCreate. Otherwise the screen waits for a card, which foreground NFC dispatch delivers to
 * onNewIntent. There the card's sector 2 data block is read, checked against the server for the
 * current event, overwritten with the ticket code and read back, and only then is admission
 * requested. The nfcLocked flag, set on each tap and cleared by timers or the dialog's OK button,
 * drops overlapping taps, while network calls run on plain threads and report back through
 * runOnUiThread.
 */
package co.mz.etickets.accesscontrol

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import co.mz.etickets.R

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

class BilheteValidoActivity : AppCompatActivity() {

    /**
     * Read from session prefs in onCreate; only "QR", in any letter case, triggers admission
     * without a card.
     */
    private var modoLeitura: String = "QR"
    private var codigo: String? = null
    private var comprador: String? = null
    /**
     * Taken from the launching intent, 0 when the extra is missing, and sent unchanged in the
     * admission POST.
     */
    private var ticket_id: Int = 0
    private var nfcAdapter: NfcAdapter? = null
    /**
     * These three are set in onCreate and handed to enableForegroundDispatch in onResume, which
     * runs after onCreate.
     */
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFiltersArray: Array<IntentFilter>
    private lateinit var techListsArray: Array<Array<String>>

    private var currentDialog: AlertDialog? = null
    /**
     * While true, further tag intents are ignored; each tap sets it and several timers clear it,
     * whichever fires first.
     */
    private var nfcLocked = false
    /**
     * Kept so that a rejected admission can blank the card that was just written.
     */
    private var lastTag: Tag? = null
    /**
     * Holds the same extra as codigo; this is the text written to the card, and when it is null no
     * write happens.
     */
    private var qrCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bilhete_valido)

        val sessionPrefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
        // "QR" is the fallback both when the key is absent and when the stored value is null.
        modoLeitura = sessionPrefs.getString("access_mode", "QR") ?: "QR"
        comprador = intent.getStringExtra("comprador")
        ticket_id = intent.getIntExtra("ticket_id", 0)
        codigo = intent.getStringExtra("codigo")
        qrCode = intent.getStringExtra("codigo")
        val item = intent.getStringExtra("item")
        val preco = intent.getStringExtra("preco")

        findViewById<TextView>(R.id.txtComprador).text = comprador
        findViewById<TextView>(R.id.txtItem).text = item
        findViewById<TextView>(R.id.txtCodigo).text = codigo
        findViewById<TextView>(R.id.txtPreco).text = preco

        if (modoLeitura.uppercase() == "QR") {
            validarTicketNaAPI()
        }

        // The success sound and vibration play every time the screen opens, whatever the mode.
        tocarSom()
        vibrar()

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Setup continues without an adapter; later calls use ?. so dispatch is simply never
        // enabled.
        if (nfcAdapter == null) showDialog("NFC não suportado neste dispositivo")

        // SINGLE_TOP routes dispatched tag intents to this instance's onNewIntent instead of
        // starting a new activity.
        val intent = Intent(this, javaClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // A mutable PendingIntent lets the system add the tag extras to the intent when it
        // dispatches.
        pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_MUTABLE
        )
        intentFiltersArray = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))
        // The tech list limits dispatch to tags that expose MifareClassic.
        techListsArray = arrayOf(arrayOf(MifareClassic::class.java.name))
    }

    override fun onResume() {
        super.onResume()
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray)
    }

    override fun onPause() {
        super.onPause()
        // Dispatch must be turned off before the activity leaves the foreground, pairing with
        // onResume.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (nfcLocked) return
        nfcLocked = true
        // This clears the lock after 4 s even if work is still running; validarTicketNaAPI and the
        // dialog's OK button may clear it sooner.
        Handler(mainLooper).postDelayed({ nfcLocked = false }, 4000)

        // Without a tag extra the method returns, but the lock stays set until the timer fires.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        lastTag = tag

        val qrExistente = lerQRDoNFC(tag)
        // A card that already holds text is checked against the server first and overwritten only
        // if it is not yet bound to this event.
        if (!qrExistente.isNullOrEmpty()) {
            verificarCartaoAntesDeGravar(qrExistente) { jaExiste ->
                if (jaExiste) {
                    showDialog("Este cartão já está vinculado a este evento")
                } else {
                    qrCode?.let {
                        if (gravarQRNoNFC(tag, it)) {
                            validarTicketNaAPI()
                        } else {
                            showDialog("Falha ao gravar no cartão")
                        }
                    }
                }
            }
            // Returning here stops the blank-card path below from also writing while the check is
            // still in flight.
            return
        }

        // A blank or unreadable card is written directly, with no server check.
        qrCode?.let {
            if (gravarQRNoNFC(tag, it)) {
                validarTicketNaAPI()
            } else {
                showDialog("Falha ao gravar no cartão")
            }
        }
    }

    /**
     * Returns the text in sector 2's data block, trying each library key with key A and then key
     * B. For example, with 4-block sectors, sectorToBlock(2) is 8, so block 9 is read.
     */
    private fun lerQRDoNFC(tag: Tag): String? {
        val mifare = MifareClassic.get(tag) ?: return null
        val keys = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        // Up to three attempts, 100 ms apart. An exception or an empty block moves on to the next
        // attempt, but if no key authenticates the method returns null at once.
        repeat(3) { tentativa ->
            run tentativaLeitura@{
                try {
                    mifare.connect()
                    for (key in keys) {
                        if (mifare.authenticateSectorWithKeyA(2, key) || mifare.authenticateSectorWithKeyB(2, key)) {
                            val blockIndex = mifare.sectorToBlock(2) + 1
                            val data = mifare.readBlock(blockIndex)
                            mifare.close()

                            // limpeza robusta
                            val raw = String(data).trim { it <= ' ' }
                            if (raw.isNotEmpty()) {
                                Log.d("NFC_DEBUG", "Leitura OK tentativa $tentativa: $raw")
                                return raw
                            }
                            // bloco vazio: passa para a próxima tentativa
                            return@tentativaLeitura
                        }
                    }
                    mifare.close()
                    return null
                } catch (e: Exception) {
                    Log.e("NFC_DEBUG", "Erro leitura tentativa $tentativa: ${e.message}")
                    try { mifare.close() } catch (_: Exception) {}
                }
            }
            Thread.sleep(100)
        }
        Log.e("NFC_DEBUG", "Falha total leitura NFC")
        return null
    }

    /**
     * Returns true only when the written block reads back byte for byte identical.
     */
    private fun gravarQRNoNFC(tag: Tag, qr: String): Boolean {
        val mifare = MifareClassic.get(tag) ?: return false
        val keys = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )
        return try {
            mifare.connect()
            for (key in keys) {
                // An exception during authentication counts as failure for that key, so the next
                // key is still tried.
                val autenticado = try {
                    mifare.authenticateSectorWithKeyA(2, key) || mifare.authenticateSectorWithKeyB(2, key)
                } catch (_: Exception) {
                    false
                }
                if (autenticado) {
                    val blockIndex = mifare.sectorToBlock(2) + 1

                    // limpa bloco
                    val zero = ByteArray(16)
                    mifare.writeBlock(blockIndex, zero)
                    Thread.sleep(50)

                    // escreve dados
                    val bytes = qr.toByteArray()
                    val block = ByteArray(16)
                    System.arraycopy(bytes, 0, block, 0, minOf(bytes.size, 16))
                    mifare.writeBlock(blockIndex, block)

                    // valida leitura
                    val verificado = mifare.readBlock(blockIndex)
                    mifare.close()
                    // On a mismatch the failure is also reported to the server log, and the caller
                    // then shows its own write-failure dialog.
                    if (!verificado.contentEquals(block)) {
                        enviarLogServidor("WRITE_FAIL", "Falha validação escrita", qr)
                        return false
                    }

                    Log.d("NFC_DEBUG", "Gravação OK")
                    return true
                }
            }
            // The caller then shows "Falha ao gravar no cartão", and showDialog replaces this
            // message with that one.
            showDialog("Cartão protegido ou inválido")
            mifare.close()
            false
        } catch (e: Exception) {
            Log.e("NFC_DEBUG", "Erro escrita: ${e.message}")
            try {
                mifare.close()
            } catch (_: Exception) {}
            false
        }
    }

    /**
     * Sends a background GET with the card text and the session event id, then passes the server's
     * "existe" flag to the callback on the UI thread. On any error it shows a dialog instead and
     * never calls the callback, so nothing is written.
     */
    private fun verificarCartaoAntesDeGravar(qr: String, callback: (Boolean) -> Unit) {
        Thread {
            try {
                val sessionPrefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                val eventId = sessionPrefs.getString("event_id", "0") ?: "0"

                // Only the card text is URL-encoded; the event id is inserted as stored, "0" by
                // default.
                val urlAPI = "https://www.bilhetes-api.example/api/etickets-pro/v1/cartao-nfc/verificar-cartao.php?qr=${URLEncoder.encode(qr, "UTF-8")}&event_id=$eventId"

                val url = URL(urlAPI)
                (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                }.let { conn ->
                    val resp = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(resp)
                    val existe = json.getBoolean("existe")
                    runOnUiThread { callback(existe) }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    showDialog("Erro ao verificar cartão")
                }
            }
        }.start()
    }

    /**
     * POSTs the ticket and user ids. Status "ok" plays the pair sound, vibrates, opens
     * BilheteValidadoActivity and finishes this screen; any other status blanks the last card and
     * shows the server's message.
     */
    private fun validarTicketNaAPI() {
        Thread {
            try {
                val url = URL("https://www.bilhetes-api.example/api/etickets-pro/v1/validar/admitir-bilhete")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val sessionPrefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                val userId = sessionPrefs.getString("id", "") ?: ""

                val postData = "ticket_id=$ticket_id&user_id=$userId"
                conn.outputStream.use { it.write(postData.toByteArray()) }

                // An HTTP error status makes inputStream throw, so it ends up on the "Erro de
                // conexão" path.
                val resp = conn.inputStream.bufferedReader().use { it.readText() }

                runOnUiThread {
                    try {
                        val json = JSONObject(resp)
                        if (json.getString("status") == "ok") {
                            tocarSomPair()
                            vibrar()
                            startActivity(Intent(this, BilheteValidadoActivity::class.java))
                            finish()
                        } else {
                            // In QR mode no card has been tapped, so lastTag is null and nothing
                            // is cleared.
                            lastTag?.let { limparNFC(it) }
                            val msg = json.optString("msg", "Este bilhete já foi processado por outro leitor instantes.")
                            showDialog(msg)
                        }
                    } catch (_: Exception) {
                        showDialog("Resposta inválida da API")
                    }
                    // Runs after success, rejection and parse errors alike, releasing the lock
                    // 1200 ms later.
                    liberarNFC()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    showDialog("Erro de conexão")
                    liberarNFC()
                }
            }
        }.start()
    }

    /**
     * Posts an extra clear without cancelling the 4 s timer from onNewIntent, so the lock is
     * released by whichever fires first.
     */
    private fun liberarNFC(delay: Long = 1200) {
        Handler(mainLooper).postDelayed({ nfcLocked = false }, delay)
    }

    /**
     * Fire-and-forget report of card errors; failures are swallowed so logging never affects the
     * tap flow.
     */
    private fun enviarLogServidor(tipo: String, mensagem: String, qr: String? = null) {
        Thread {
            try {
                val url = URL("https://www.bilhetes-api.example/api/etickets-pro/v1/logs/nfc-log.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000

                val data = "tipo=${URLEncoder.encode(tipo, "UTF-8")}&mensagem=${URLEncoder.encode(mensagem, "UTF-8")}&qr=${URLEncoder.encode(qr ?: "", "UTF-8")}&device=${URLEncoder.encode(Build.MODEL ?: "", "UTF-8")}&timestamp=${System.currentTimeMillis()}"
                conn.outputStream.use { it.write(data.toByteArray()) }
                // Reading the response code makes the request actually complete before the thread
                // ends.
                conn.responseCode
            } catch (_: Exception) {}
        }.start()
    }

    private fun tocarSom() {
        // The player releases itself once playback completes.
        MediaPlayer.create(this, R.raw.success_sound).apply {
            setOnCompletionListener { release() }
            start()
        }
    }

    private fun tocarSomPair() {
        MediaPlayer.create(this, R.raw.success_pair_sound).apply {
            setOnCompletionListener { release() }
            start()
        }
    }

    private fun vibrar() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // The pattern waits 0 ms, vibrates 200 ms, pauses 100 ms and vibrates 300 ms; -1 means it
        // does not repeat.
        val pattern = longArrayOf(0, 200, 100, 300)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION") vibrator.vibrate(pattern, -1)
        }
    }

    /**
     * Zeroes the same block that gravarQRNoNFC writes, using the first key that authenticates, and
     * returns false if none does or an error occurs.
     */
    private fun limparNFC(tag: Tag): Boolean {
        val mifare = MifareClassic.get(tag) ?: return false
        return try {
            mifare.connect()
            val blockIndex = mifare.sectorToBlock(2) + 1
            val emptyData = ByteArray(16)
            val keys = arrayOf(
                MifareClassic.KEY_DEFAULT,
                MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
                MifareClassic.KEY_NFC_FORUM
            )
            for (k in keys) {
                if (mifare.authenticateSectorWithKeyA(2, k) || mifare.authenticateSectorWithKeyB(2, k)) {
                    mifare.writeBlock(blockIndex, emptyData)
                    mifare.close()
                    return true
                }
            }
            mifare.close()
            false
        } catch (_: Exception) {
            try {
                mifare.close()
            } catch (_: Exception) {}
            false
        }
    }

    /**
     * Can be called from any thread. It skips finishing activities, and a new message replaces an
     * open dialog.
     */
    private fun showDialog(message: String) {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            currentDialog?.dismiss()
            currentDialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK") { d, _ ->
                    d.dismiss()
                    currentDialog = null
                    // Since the dialog cannot be cancelled, OK is the only way to close it, and it
                    // re-enables taps after 300 ms.
                    liberarNFC(300)
                }
                .setOnDismissListener { currentDialog = null }
                .setCancelable(false)
                .show()
        }
    }
}
