/*
 * Shows the details of an already used ticket, plays an error sound and vibrates, then offers to
 * write that ticket's code onto a MIFARE Classic card tapped while the screen is in front.
 * Foreground dispatch is switched on in onResume and off in onPause, so tags arrive through
 * onNewIntent, where nfcLocked holds off repeated taps. After the user confirms, the card is read
 * first: a blank or unreadable card is written at once, while a card holding text is checked
 * against the server and only written if it isn't already linked to the event. A verified write
 * opens BilheteValidadoActivity and closes this screen, and failures surface through showDialog,
 * which also releases the tap lock.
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

class BilheteUsadoActivity : AppCompatActivity() {

    private var nfcAdapter: NfcAdapter? = null
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFiltersArray: Array<IntentFilter>
    private lateinit var techListsArray: Array<Array<String>>

    private var currentDialog: AlertDialog? = null
    /**
     * Set on each accepted tap and cleared by a 4000 ms timer, or after 300 ms when the user
     * cancels or presses OK on a message.
     */
    private var nfcLocked = false

    /**
     * Copied from the "codigo" extra and written to the card; when it is null the write step is
     * skipped.
     */
    private var qrCode: String? = null
    private var lastTag: Tag? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bilhete_usado)

        // Feedback fires as soon as the screen is created, before any card is tapped.
        tocarSomErro()
        vibrar()

        val comprador = findViewById<TextView>(R.id.txtComprador)
        val item = findViewById<TextView>(R.id.txtItem)
        val codigo = findViewById<TextView>(R.id.txtCodigo)
        val preco = findViewById<TextView>(R.id.txtPreco)
        val scannedBy = findViewById<TextView>(R.id.txtScannedBy)
        val scanTime = findViewById<TextView>(R.id.txtScanTime)

        val compradorTxt = intent.getStringExtra("comprador")
        val itemTxt = intent.getStringExtra("item")
        val codigoTxt = intent.getStringExtra("codigo")
        val precoTxt = intent.getStringExtra("preco")
        val scannedByTxt = intent.getStringExtra("scanned_by")
        val scanTimeTxt = intent.getStringExtra("scan_time")

        qrCode = codigoTxt

        comprador.text = compradorTxt
        item.text = itemTxt
        codigo.text = codigoTxt
        preco.text = precoTxt
        scannedBy.text = scannedByTxt
        scanTime.text = scanTimeTxt

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // Setup continues without an adapter, and the null-safe calls in onResume and onPause then
        // do nothing.
        if (nfcAdapter == null) {
            showDialog("NFC não suportado neste dispositivo")
        }

        // Targets this same activity with SINGLE_TOP so a tapped tag reaches onNewIntent on the
        // running instance, and FLAG_MUTABLE lets the system add the tag extras.
        pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        intentFiltersArray = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))

        // Names only MifareClassic, the one card type the read and write helpers handle.
        techListsArray = arrayOf(arrayOf(MifareClassic::class.java.name))
    }

    override fun onResume() {
        super.onResume()
        nfcAdapter?.enableForegroundDispatch(
            this,
            pendingIntent,
            intentFiltersArray,
            techListsArray
        )
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Taps during the lock window are ignored, so one physical tap can't open several dialogs.
        if (nfcLocked) return

        nfcLocked = true

        // This timer releases the lock after 4000 ms whether or not the dialog has been answered.
        Handler(mainLooper).postDelayed({
            nfcLocked = false
        }, 4000)

        val tagNfc = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

        if (tagNfc != null) {
            lastTag = tagNfc
            AlertDialog.Builder(this)
                .setTitle("Reemparelhar Pulseira")
                .setMessage("Este bilhete já foi utilizado.\n\nDeseja transferir os dados para este cartão NFC?")
                .setCancelable(false)
                .setPositiveButton("SIM") { dialog, _ ->
                    dialog.dismiss()
                    // Reading, checking and writing all reuse this tap's Tag, so the card has to
                    // stay on the reader.
                    processarReemparelhamento(tagNfc)
                }
                .setNegativeButton("CANCELAR") { dialog, _ ->
                    dialog.dismiss()
                    liberarNFC(300)
                }
                .show()
        }
    }

    /**
     * The text read from the card decides the path: none goes straight to writing, and some text
     * is first sent to the server, with the write running inside the callback only when the server
     * says the card isn't linked.
     */
    private fun processarReemparelhamento(tag: Tag) {

        val qrLido = lerQRDoNFC(tag)

        if (!qrLido.isNullOrEmpty()) {
            // The callback runs on the UI thread, and if the request fails it is never called and
            // an error dialog shows instead.
            verificarCartaoAntesDeGravar(qrLido) { existe ->

                if (existe) {
                    showDialog("Este cartão já está vinculado a este evento")
                } else {
                    qrCode?.let { itemQR ->
                        val sucesso = gravarQRNoNFC(tag, itemQR)
                        if (sucesso) {
                            tocarSomPair()
                            vibrar()
                            val intent = Intent(this, BilheteValidadoActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            showDialog("Falha ao gravar no cartão")
                        }
                    }
                }
            }
        } else {
            qrCode?.let { itemQR ->
                val sucesso = gravarQRNoNFC(tag, itemQR)
                if (sucesso) {
                    tocarSomPair()
                    vibrar()
                    val intent = Intent(this, BilheteValidadoActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    showDialog("Falha ao gravar no cartão")
                }
            }
        }
    }

    /**
     * Makes up to three passes, each connecting, trying every key as key A and then key B on
     * sector 2, and reading the block after the sector's first block. Non-empty text is returned
     * at once, a blank block leads to another pass, an exception is logged and retried, and a pass
     * where no key authenticates returns null without retrying.
     */
    private fun lerQRDoNFC(tag: Tag): String? {
        val mifare = MifareClassic.get(tag) ?: return null
        val keys = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        val maxRetry = 3

        repeat(maxRetry) { attempt ->
            try {
                mifare.connect()
                // On a 1K card sector 2 starts at block 8, so block 9 is read.
                val blockIndex = mifare.sectorToBlock(2) + 1
                var blocoVazio = false

                for (key in keys) {
                    val authA = mifare.authenticateSectorWithKeyA(2, key)
                    val authB = if (!authA) mifare.authenticateSectorWithKeyB(2, key) else false

                    if (authA || authB) {
                        val data = mifare.readBlock(blockIndex)
                        mifare.close()
                        // Dropping characters up to space removes the zero padding left by
                        // gravarQRNoNFC, so a 10-byte code stored in 16 bytes reads back as its 10
                        // characters.
                        val texto = String(data, Charsets.UTF_8).trim { it <= ' ' }
                        if (texto.isNotEmpty()) {
                            Log.d("NFC_DEBUG", "Leitura OK tentativa ${attempt}: $texto")
                            return texto
                        }
                        // bloco vazio: faz nova tentativa
                        blocoVazio = true
                        break
                    }
                }

                // Still false here only when every key failed both key A and key B.
                if (!blocoVazio) {
                    mifare.close()
                    return null
                }

            } catch (e: Exception) {
                Log.e("NFC_DEBUG", "Erro leitura tentativa ${attempt}: ${e.message}")
                try { mifare.close() } catch (e: Exception) {}
            }
            // Pause before the next pass, reached after a blank block or an exception.
            Thread.sleep(100)
        }

        Log.e("NFC_DEBUG", "Falha total leitura NFC")
        return null
    }

    /**
     * Authenticates sector 2 with the first key that works, zeroes the target block, writes the
     * code's bytes padded or cut to 16, then reads the block back. It returns true only when all
     * 16 bytes match, logs WRITE_FAIL to the server on a mismatch, and shows a dialog when no key
     * works. Any exception gives false.
     */
    private fun gravarQRNoNFC(tag: Tag, qr: String): Boolean {
        val mifare = MifareClassic.get(tag) ?: return false
        val keys = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        try {
            mifare.connect()

            for (key in keys) {
                val autenticado = try {
                    mifare.authenticateSectorWithKeyA(2, key) || mifare.authenticateSectorWithKeyB(2, key)
                } catch (e: Exception) { false }

                if (autenticado) {
                    val block = mifare.sectorToBlock(2) + 1

                    // LIMPA o bloco
                    mifare.writeBlock(block, ByteArray(16))
                    Thread.sleep(50)

                    val data = ByteArray(16)
                    val texto = qr.toByteArray()
                    // A 20-byte code keeps only its first 16 bytes, and a 10-byte code leaves the
                    // last 6 bytes zero.
                    System.arraycopy(texto, 0, data, 0, Math.min(texto.size, 16))

                    mifare.writeBlock(block, data)

                    val readBack = mifare.readBlock(block)
                    mifare.close()

                    // The comparison covers the whole 16-byte block, padding included.
                    return if (readBack.contentEquals(data)) {
                        Log.d("NFC_DEBUG", "Gravação OK")
                        true
                    } else {
                        enviarLogServidor("WRITE_FAIL", "Falha validação escrita", qr)
                        false
                    }
                }
            }

            // Reached only when no key authenticated as either key A or key B.
            showDialog("Cartão protegido ou inválido")
            mifare.close()
            return false

        } catch (e: Exception) {
            Log.e("NFC_DEBUG", "Erro escrita: ${e.message}")
            try { mifare.close() } catch (e: Exception) {}
            return false
        }
    }

    /**
     * Runs a GET on a new thread with the code and the stored event_id (default "0"), both
     * URL-encoded, and expects JSON with a boolean "existe". A timeout after 5 s, a body that
     * isn't JSON or a missing key all show an error dialog instead of calling back.
     */
    private fun verificarCartaoAntesDeGravar(qr: String, callback: (Boolean) -> Unit) {
        Thread {
            try {
                val prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
                val eventId = prefs.getString("event_id", "0") ?: "0"
                val url = URL("https://www.bilhetes-api.example/api/etickets-pro/v1/cartao-nfc/verificar-cartao.php?qr=${URLEncoder.encode(qr, "UTF-8")}&event_id=${URLEncoder.encode(eventId, "UTF-8")}")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                val existe = json.getBoolean("existe")
                runOnUiThread { callback(existe) }
            } catch (e: Exception) {
                runOnUiThread {
                    showDialog("Erro ao verificar cartão")
                }
            }
        }.start()
    }

    /**
     * Sends a form-encoded POST on its own thread with the type, message, code (empty when null),
     * device model and current time in milliseconds. Every error is swallowed, so callers get no
     * result.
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
                val postData = "tipo=${URLEncoder.encode(tipo, "UTF-8")}&mensagem=${URLEncoder.encode(mensagem, "UTF-8")}&qr=${URLEncoder.encode(qr ?: "", "UTF-8")}&device=${URLEncoder.encode(Build.MODEL ?: "", "UTF-8")}&timestamp=${System.currentTimeMillis()}"
                conn.outputStream.use { it.write(postData.toByteArray()) }
                // Reading the response code makes the request actually complete.
                conn.responseCode
            } catch (_: Exception) {}
        }.start()
    }

    private fun tocarSomErro() {
        val player = MediaPlayer.create(this, R.raw.error_sound)
        player.start()
        // The player is released once playback finishes.
        player.setOnCompletionListener { it.release() }
    }

    private fun tocarSomPair() {
        val mp = MediaPlayer.create(this, R.raw.success_pair_sound)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    private fun vibrar() {
        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Starts at once, vibrates 200 ms, pauses 100 ms, vibrates 300 ms, and plays once
            // because the repeat index is -1.
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 200, 100, 300), -1))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(longArrayOf(0, 200, 100, 300), -1)
        }
    }

    /**
     * Defaults to 1200 ms, but every caller here passes 300.
     */
    private fun liberarNFC(delay: Long = 1200) {
        Handler(mainLooper).postDelayed({
            nfcLocked = false
        }, delay)
    }

    /**
     * Can be called from worker threads, so it posts to the UI thread. It does nothing once the
     * activity is finishing or destroyed, replaces any dialog already open, and its OK button
     * releases the tap lock after 300 ms.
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
                    liberarNFC(300)
                }
                .setOnDismissListener { currentDialog = null }
                .setCancelable(false)
                .show()
        }
    }
}
