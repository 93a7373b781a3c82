/*
 * Serves as the shop's home screen, shown only when the stored session says a user is logged in.
 * Otherwise it hands off to the login screen. It fills the header from shared preferences and asks
 * the server for the shop name. While in the foreground it takes NFC card taps through foreground
 * dispatch: onCreate builds the pending intent and filter, onResume enables dispatch and onPause
 * disables it. A tap reaches onNewIntent, lerQRDoNFC reads the card text, and consultarSaldo looks
 * up the balance on an IO coroutine before writing the result to the views on the main thread. A
 * shared resetJob clears the customer display 10 seconds after each server reply.
 */
package co.mz.etickets.shop

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity
import com.google.android.material.card.MaterialCardView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.NumberFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class ShopHomeActivity : AppCompatActivity() {

    /**
     * Holds the pending clear-display coroutine so that a newer reply can cancel it before
     * starting its own countdown.
     */
    private var resetJob: Job? = null

    /**
     * Assigned first in onCreate, before anything else reads it. Session keys used here are
     * isLogged, access_mode, event_name, nome, event_id and id.
     */
    private lateinit var prefs: SharedPreferences

    var txtEventName: TextView? = null
    var txtUserName: TextView? = null
    var txtModoLeitura: TextView? = null
    var txtDataAtual: TextView? = null
    private var nfcAdapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null
    private var intentFiltersArray: Array<IntentFilter>? = null

    var txtCliente: TextView? = null
    var txtSaldo: TextView? = null
    /**
     * Must be assigned before NomeLoja runs, because NomeLoja's reply writes to it.
     */
    lateinit var txtLoja: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inicializar Prefs
        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        // Verificar Login
        if (!prefs.getBoolean("isLogged", false)) {
            // Returning before setContentView means no views are looked up and nfcAdapter stays
            // null, so the safe calls in onResume and onPause do nothing.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_shop_home)
        txtEventName = findViewById(R.id.txtEventName)
        txtUserName = findViewById(R.id.txtUserName)
        txtModoLeitura = findViewById(R.id.txtModoLeitura)
        // The defaults apply when a key is absent, which is what the non-null assertions rely on.
        val accessMode = prefs.getString("access_mode", "Modo Leitura")!!
        val eventName = prefs.getString("event_name", "Evento")!!
        val userName = prefs.getString("nome", "Utilizador")!!
        txtModoLeitura!!.text = "Leitura: $accessMode"
        txtUserName!!.text = userName
        txtEventName!!.text = eventName

        txtLoja = findViewById(R.id.txtLoja)

        // Called only after txtLoja is assigned. The network reply sets its text, and an
        // unassigned lateinit would throw there.
        NomeLoja()

        txtDataAtual = findViewById(R.id.txtDataAtual)

        // Shown once, as day/month/year and 24-hour time. It is not refreshed while the screen
        // stays open.
        val now = LocalDateTime.now()
        val formatter =
            DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm")
        txtDataAtual!!.text = now.format(formatter)

        txtCliente = findViewById(R.id.txtCliente)
        txtSaldo = findViewById(R.id.txtSaldo)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // The screen stays usable without NFC. The intent and filter below are still built, but
        // the null-safe dispatch calls never use them.
        if (nfcAdapter == null) {
            txtCliente?.text = "NFC não suportado"
        }

        // Relaunches this same activity with SINGLE_TOP, so a running instance receives the tag in
        // onNewIntent instead of a new instance being created.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        // Only ACTION_TAG_DISCOVERED is requested, which is the same action onNewIntent checks
        // for.
        intentFiltersArray = arrayOf(
            IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        )


        // Click no botão Vender
        findViewById<MaterialCardView>(R.id.btnVender).setOnClickListener {
            startActivity(Intent(this, VenderActivity::class.java))
        }

        // Click no botão Total Vendido
        findViewById<MaterialCardView>(R.id.btnTotalVendido).setOnClickListener {
            startActivity(Intent(this, TotalVendidoActivity::class.java))
        }

        // Click no botão Vendas
        findViewById<MaterialCardView>(R.id.btnVendas).setOnClickListener {
            startActivity(Intent(this, VendasActivity::class.java))
        }
        // Funcionalidade de Logout no botão Terminar
        findViewById<MaterialCardView>(R.id.btnTerminar).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Sair")
                .setMessage("Deseja realmente sair do E-Tickets Pro?")
                .setPositiveButton("Sim") { dialog, _ ->
                    prefs.edit().clear().apply() // Limpa a sessão
                    // clear() removes every session key, isLogged included, so a later start of
                    // this screen redirects to login again.
                    val intent = Intent(this, LoginActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK empties the task's back stack, so pressing
                    // back after logout cannot return here.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    dialog.dismiss()
                }
                .setNegativeButton("Não") { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Foreground dispatch is only allowed while the activity is resumed. Passing null tech
        // lists means the filter alone decides which tags are delivered.
        nfcAdapter?.enableForegroundDispatch(
            this,
            pendingIntent,
            intentFiltersArray,
            null
        )
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume. Dispatch must be released before the activity leaves the foreground.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents with any other action are ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {

            val tag: Tag? =
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)

            if (tag != null) {

                val qrCodigo = lerQRDoNFC(tag)

                // A null from a failed read and an empty string both show the error text, so
                // consultarSaldo only ever receives non-empty card text.
                if (qrCodigo != null && qrCodigo.isNotEmpty()) {
                    consultarSaldo(qrCodigo)
                } else {
                    txtCliente?.text = "Não foi possível ler o cartão"
                    txtSaldo?.text = "-"
                }
            }
        }
    }

    /**
     * Reads the block just after the first block of sector 2 as text, making up to three attempts.
     * Each attempt authenticates with three well-known keys. Returns the trimmed text, or null. It
     * runs and sleeps on the calling thread, which is the main thread when called from
     * onNewIntent.
     */
    private fun lerQRDoNFC(tag: Tag): String? {

        // Tags that are not MIFARE Classic return null straight away.
        val mifare = MifareClassic.get(tag) ?: return null
        val keys = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )
        val maxTentativas = 3
        for (tentativa in 0 until maxTentativas) {
            try {
                mifare.connect()
                var autenticado = false

                // Each key is tried as Key A and then as Key B, stopping at the first success.
                for (key in keys) {
                    if (mifare.authenticateSectorWithKeyA(2, key) ||
                        mifare.authenticateSectorWithKeyB(2, key)
                    ) {

                        autenticado = true
                        break
                    }
                }

                // An authentication failure ends the whole read at once, with no further attempts.
                if (!autenticado) {
                    mifare.close()
                    return null
                }

                // On a 1K card sector 2 starts at block 8, so this reads block 9.
                val blockIndex = mifare.sectorToBlock(2) + 1
                val data = mifare.readBlock(blockIndex)

                mifare.close()

                // readBlock gives 16 bytes. Trimming every char up to a space removes padding
                // zeros and control bytes, so "ABC123" followed by ten zero bytes becomes
                // "ABC123".
                val texto = String(data)
                    .trim { it <= ' ' }

                // A blank block falls through to the pause and the next attempt.
                if (texto.isNotEmpty()) {

                    Log.d(
                        "NFC_DEBUG",
                        "Leitura OK tentativa $tentativa: $texto"
                    )

                    return texto
                }

            } catch (e: Exception) {

                Log.e(
                    "NFC_DEBUG",
                    "Erro leitura tentativa $tentativa: ${e.message}"
                )

                // Closing in the catch lets the next attempt reconnect from scratch. Errors from
                // close itself are ignored.
                try { mifare.close() } catch (ignored: Exception) {}
            }

            // With three attempts, up to about 300 ms of sleep is added on top of the card I/O.
            Thread.sleep(100) // pequena pausa antes de tentar novamente
        }

        Log.e("NFC_DEBUG", "Falha total leitura NFC")

        return null
    }

    /**
     * Looks up the card's balance for the stored event. It renders either the client and balance
     * or the server's message, then schedules the display reset.
     */
    private fun consultarSaldo(qr: String) {

        lifecycleScope.launch(Dispatchers.IO) {

            try {
                val eventId = prefs.getString("event_id", null)
                // Both values are URL-encoded, so characters such as & or spaces in the card text
                // cannot break the query string.
                val qrParam = URLEncoder.encode(qr, "UTF-8")
                val eventParam = URLEncoder.encode(eventId.toString(), "UTF-8")

                val url = URL(
                    "https://www.etickets-api.example/api/etickets-pro/v1/carteira/consultar-saldo.php?qr=$qrParam&event_id=$eventParam"
                )

                val connection =
                    url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"

                // HttpURLConnection throws when reading the stream of a 4xx or 5xx response. That
                // lands in the outer catch and shows the connection message.
                val result =
                    connection.inputStream
                        .bufferedReader()
                        .use { it.readText() }

                // Views may only be touched on the main thread.
                withContext(Dispatchers.Main) {

                    try {

                        // A JSON parse error or a missing key lands in the inner catch and shows
                        // the invalid-reply text.
                        val json = JSONObject(result)

                        if (json.getString("status") == "success") {

                            val cliente =
                                json.getString("cliente")

                            val saldoRaw =
                                json.getString("saldo")

                            val qrRecebido =
                                json.getString("qr")

                            val formatter =
                                NumberFormat.getCurrencyInstance(
                                    Locale("pt", "MZ")
                                )

                            // If the balance is not numeric, the raw server string is shown
                            // unformatted.
                            val saldoFormatado = try {
                                formatter.format(saldoRaw.toDouble())
                            } catch (e: Exception) {
                                saldoRaw
                            }

                            // Cor por saldo
                            val valorSaldo =
                                saldoRaw.toDoubleOrNull() ?: 0.0

                            // Examples: "0" shows red, "45.5" orange and "100" green. A
                            // non-numeric balance counts as 0.0 and shows red.
                            if (valorSaldo <= 0) {
                                txtSaldo?.setTextColor(
                                    resources.getColor(
                                        android.R.color.holo_red_dark
                                    )
                                )
                            } else if (valorSaldo < 100) {
                                txtSaldo?.setTextColor(
                                    resources.getColor(
                                        android.R.color.holo_orange_dark
                                    )
                                )
                            } else {
                                txtSaldo?.setTextColor(
                                    resources.getColor(
                                        android.R.color.holo_green_dark
                                    )
                                )
                            }

                            // Shows the client name next to the code echoed back by the server.
                            txtCliente?.text =
                                "$cliente - $qrRecebido"

                            txtSaldo?.text =
                                saldoFormatado

                        } else {

                            val msg =
                                json.getString("message")

                            txtCliente?.text = msg
                        }

                    } catch (e: Exception) {

                        txtCliente?.text =
                            "Resposta inválida do servidor"
                    }

                    // RESET APÓS 10 SEGUNDOS

                    resetJob?.cancel()
                    // lifecycleScope launches on the main dispatcher, so the delayed view writes
                    // are allowed. The job is cancelled when the activity is destroyed. The outer
                    // network-failure path never schedules a reset, so its message stays until the
                    // next reply.
                    resetJob = lifecycleScope.launch {

                        // Every successful or failed reply restarts the 10 s timer. The timer
                        // resets the name, balance and colour to their defaults.
                        delay(10000)

                        txtCliente?.text =
                            "Nome do Cliente"

                        txtSaldo?.text = "0,00 MTn"

                        txtSaldo?.setTextColor(
                            resources.getColor(
                                android.R.color.holo_red_light
                            )
                        )
                    }
                }

            } catch (e: Exception) {

                withContext(Dispatchers.Main) {

                    txtCliente?.text =
                        "Cartão inválido ou sem conexão"
                }
            }
        }
    }

    /**
     * Reads only the loja field from the total-vendido endpoint and shows it. Every failure path
     * ends in an error dialog.
     */
    private fun NomeLoja() {

        // "0" is sent when either key is absent. These values go into the URL without encoding.
        val idUser = prefs.getString("id", "0") ?: "0"
        val eventId = prefs.getString("event_id", "0") ?: "0"

        lifecycleScope.launch(Dispatchers.IO) {
            try {

                val client = OkHttpClient()
                val url = "https://www.etickets-api.example/api/etickets-pro/v1/venda/total-vendido.php" +
                        "?id_user=$idUser&event_id=$eventId"

                val request = Request.Builder().url(url).build()
                // execute() blocks, which is acceptable here because this runs on Dispatchers.IO.
                // body.string() reads the whole reply.
                val response = client.newCall(request).execute()
                val result = response.body?.string()

                withContext(Dispatchers.Main) {

                    if (result.isNullOrEmpty()) {
                        showError("Sem resposta do servidor")
                        // Leaves only the main-thread block, not the coroutine.
                        return@withContext
                    }

                    // A parse error thrown here propagates out of withContext into the outer
                    // catch, which reports it as "Erro de conexão".
                    val json = JSONObject(result)

                    if (json.getString("status") == "success") {

                        val loja = json.getString("loja")
                        txtLoja.text = loja


                    } else {
                        showError(json.getString("message"))
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("Erro de conexão")
                }
            }
        }
    }

    /**
     * Cannot be cancelled by tapping outside or pressing back. The OK button closes it through the
     * dialog's default dismissal, since its listener does nothing.
     */
    fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
