/*
 * Runs the home screen of a logged-in top-up session: it fills the header from shared preferences,
 * asks the server for the store name, and looks up a customer's balance from an NFC card. onCreate
 * sends the user to login when the session flag is off. Otherwise it binds the views, starts the
 * store-name request and prepares NFC foreground dispatch. onResume and onPause switch that
 * dispatch on and off, so tags arrive in onNewIntent, which reads a code from the card with
 * lerQRDoNFC and passes it to consultarSaldo. consultarSaldo shows the server's answer and, when
 * the response is read, schedules a reset of the client and balance fields.
 */
package co.mz.etickets.topup

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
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

class TopUpHomeActivity : AppCompatActivity() {

    /**
     * Holds the pending screen-reset coroutine, so a new balance answer can cancel the previous
     * countdown; at most one reset is pending at a time.
     */
    private var resetJob: Job? = null

    /**
     * Assigned first in onCreate; the store-name request, the balance lookup and logout all read
     * or clear this same session file.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Null when the device has no NFC; every use goes through ?., so dispatch calls then do
     * nothing.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Built once in onCreate and reused by every enableForegroundDispatch call in onResume.
     */
    private var pendingIntent: PendingIntent? = null
    private var intentFiltersArray: Array<IntentFilter>? = null

    var txtUserName: TextView? = null
    var txtEventName: TextView? = null
    var txtModoLeitura: TextView? = null
    var txtDataAtual: TextView? = null
    /**
     * Bound before NomeLoja runs, because that request's callback writes this label.
     */
    private lateinit var txtLoja: TextView
    private var txtCliente: TextView? = null
    private var txtSaldo: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inicializar SharedPreferences
        prefs = getSharedPreferences("user_session_etickets", Context.MODE_PRIVATE)

        // Verificar login
        if (!prefs.getBoolean("isLogged", false)) {
            // Returning before setContentView means no view is bound and no request is started for
            // a logged-out user; finish removes this screen from the back stack.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_top_up_home)

        // Vincular TextViews do XML

        txtEventName = findViewById(R.id.txtEventName)
        txtUserName = findViewById(R.id.txtUserName)
        txtModoLeitura = findViewById(R.id.txtModoLeitura)
        // The second argument is the text shown when the session has no value for that key.
        val accessMode = prefs.getString("access_mode", "Modo Leitura")!!
        val eventName = prefs.getString("event_name", "Evento")!!
        val nome = prefs.getString("nome", "Utilizador")!!
        txtModoLeitura!!.text = "Leitura: $accessMode"
        txtUserName!!.text = nome
        txtEventName!!.text = eventName

       //Nome da Loja
        txtLoja = findViewById(R.id.txtLoja)
        // Returns at once; the label is filled later on the main thread when the server answers.
        NomeLoja()
        // Data atual formatada
        txtDataAtual = findViewById(R.id.txtDataAtual)
        val agora = LocalDateTime.now()
        // Day/month/year, then 24-hour hours and minutes; the value is set once here and does not
        // update while the screen stays open.
        val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm")
        txtDataAtual!!.text = agora.format(formatter)

        // Cliente e saldo (preenchidos pela leitura NFC)
        txtCliente = findViewById(R.id.txtCliente)
        txtSaldo = findViewById(R.id.txtSaldo)

        // Configuração do NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Setup continues without NFC: the intent and filter are still built, but the ?. calls
        // make dispatch a no-op.
        if (nfcAdapter == null) {
            txtCliente?.text = "NFC não suportado"
        }

        // Configura o PendingIntent que será disparado quando a tag for detectada
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        // Filtro para capturar todas as tags NFC
        intentFiltersArray = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))

        // Configuração de Cliques
        findViewById<MaterialCardView>(R.id.btnRecarregar).setOnClickListener {
            startActivity(Intent(this, RecarregarActivity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnTotalCarregado).setOnClickListener {
            startActivity(Intent(this, TotalCarregadoActivity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnCarregamentos).setOnClickListener {
            startActivity(Intent(this, CarregamentosActivity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnTerminar).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Sair")
                .setMessage("Deseja realmente sair do E-Tickets Pro?")
                .setPositiveButton("Sim") { d, _ ->
                    prefs.edit().clear().apply()
                    val intent = Intent(this, LoginActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(intent)
                    d.dismiss()
                }
                .setNegativeButton("Não") { d, _ -> d.dismiss() }
                .create()
                .show()
        }

    }

    /**
     * Dispatch is enabled only while resumed and disabled in onPause; the two calls must stay
     * paired.
     */
    override fun onResume() {
        super.onResume()
        // Habilita foreground dispatch para capturar tags NFC enquanto este Activity estiver em foco
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Quando uma tag NFC é descoberta
        if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
            val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            tag?.let {
                // Ler QR armazenado no bloco 1 do setor 2 do MIFARE Classic
                val qr = lerQRDoNFC(it)
                if (!qr.isNullOrEmpty()) {
                    consultarSaldo(qr)
                } else {
                    txtCliente?.text = "Não foi possível ler o cartão"
                    txtSaldo?.text = "-"
                }
            }
        }
    }

    /**
     * Makes up to three attempts. Each attempt connects and tries every key, first as key A and
     * then as key B, on sector 2. The first key that authenticates reads the block after the
     * sector's first block, closes the connection and returns the trimmed text when it is not
     * empty. An empty block or an exception leads to a 100 ms wait and another attempt. If no key
     * authenticates, null is returned at once with no retry. This runs on the calling thread and
     * blocks it.
     */
    private fun lerQRDoNFC(tag: Tag): String? {
        val mifare = MifareClassic.get(tag) ?: return null
        val MAX_TENTATIVAS = 3

        // Chaves suportadas
        val keys = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        repeat(MAX_TENTATIVAS) { tentativa ->
            try {
                mifare.connect()

                var blocoVazio = false
                for (key in keys) {
                    val authKeyA = mifare.authenticateSectorWithKeyA(2, key)
                    val authKeyB = if (!authKeyA) mifare.authenticateSectorWithKeyB(2, key) else false

                    if (authKeyA || authKeyB) {
                        // With four-block sectors, sector 2 starts at block 8, so block 9 is read.
                        val blockIndex = mifare.sectorToBlock(2) + 1
                        val blockData = mifare.readBlock(blockIndex)
                        mifare.close()

                        // The trim removes leading and trailing characters with codes up to the
                        // space character, zero bytes included, so padding is stripped; a block
                        // holding only such characters becomes empty.
                        val qr = String(blockData, Charsets.UTF_8).trim { it <= ' ' }
                        if (qr.isNotEmpty()) {
                            Log.d("NFC_DEBUG", "Leitura OK tentativa $tentativa: $qr")
                            return qr
                        }
                        // Bloco vazio: tenta novamente
                        blocoVazio = true
                        break
                    }
                }

                // Still false only when no key authenticated in this attempt, so more attempts
                // would not help.
                if (!blocoVazio) {
                    // Nenhuma chave autenticou o setor
                    mifare.close()
                    return null
                }
            } catch (e: Exception) {
                Log.e("NFC_DEBUG", "Erro leitura tentativa $tentativa: ${e.message}")
                try { mifare.close() } catch (ignored: Exception) {}
            }
            Thread.sleep(100) // pequeno delay antes da próxima tentativa
        }

        Log.e("NFC_DEBUG", "Falha total leitura NFC")
        return null
    }


    /**
     * Consulta o saldo e informações do cliente no servidor usando o QR lido
     */
    private fun consultarSaldo(qr: String) {
        // The network call runs on the IO dispatcher; every view update switches back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val event_id = prefs.getString("event_id", null)

                val url = URL("https://www.ticketing.example/api/etickets-pro/v1/carteira/consultar-saldo.php?qr=${URLEncoder.encode(qr, "UTF-8")}&event_id=$event_id")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // HttpURLConnection throws for error status codes, so those reach the outer catch
                // along with connection failures.
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                withContext(Dispatchers.Main) {
                    try {
                        // A body that is not JSON, or a missing key, throws and shows the
                        // invalid-response text instead.
                        val json = JSONObject(response)
                        if (json.getString("status") == "success") {
                            val cliente = json.getString("cliente")
                            val saldo = json.getString("saldo")
                            val qrLido = json.getString("qr")

                            // Formata o saldo na moeda local (pt-MZ)
                            val locale = Locale("pt", "MZ")
                            val format = NumberFormat.getCurrencyInstance(locale)
                            // A numeric string such as "250.5" is formatted as pt-MZ currency;
                            // text that does not parse is shown unchanged.
                            val saldoFormatado = try {
                                format.format(saldo.toDouble())
                            } catch (e: Exception) {
                                saldo // fallback caso vier já como string
                            }

                            // Define cor conforme o valor
                            val valor = saldo.toDoubleOrNull() ?: 0.0
                            when {
                                valor <= 0 -> txtSaldo?.setTextColor(resources.getColor(android.R.color.holo_red_dark))
                                valor < 100 -> txtSaldo?.setTextColor(resources.getColor(android.R.color.holo_orange_dark))
                                else -> txtSaldo?.setTextColor(resources.getColor(android.R.color.holo_green_dark))
                            }

                            txtCliente?.text = "$cliente - $qrLido"
                            txtSaldo?.text = saldoFormatado


                        } else {
                            txtCliente?.text = json.getString("message")
                        }
                    } catch (e: Exception) {
                        txtCliente?.text = "Resposta inválida do servidor"
                    }

                    // Após 10 segundos, resetar a tela de leitura
                    resetJob?.cancel()
                    // Launched on the main dispatcher of the lifecycle scope, so it is cancelled
                    // when the activity is destroyed.
                    resetJob = lifecycleScope.launch {
                        delay(10000L) // 10.000 ms = 10 segundos
                        txtCliente?.text = "Nome do Cliente"
                        txtSaldo?.text = "0,00 MTn"
                        txtSaldo?.setTextColor(resources.getColor(android.R.color.holo_red_light))
                    }
                }

            } catch (e: Exception) {
                // No reset is scheduled on this path, so the message stays until the next card
                // read.
                withContext(Dispatchers.Main) {
                    txtCliente?.text = "Cartão inválido ou sem conexão"
                }
            }
        }
    }

    // Nome da Loja
    private fun NomeLoja() {

        // A missing id or event id is sent as "0".
        val idUser = prefs.getString("id", "0") ?: "0"
        val eventId = prefs.getString("event_id", "0") ?: "0"

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val url = "https://www.ticketing.example/api/etickets-pro/v1/venda/total-vendido.php?id_user=$idUser&event_id=$eventId"
                val request = Request.Builder().url(url).build()

                val response = client.newCall(request).execute()
                // The body is read as one string; a null or empty body leads to the no-response
                // dialog.
                val result = response.body?.string()

                withContext(Dispatchers.Main) {

                    if (!result.isNullOrEmpty()) {
                        // A parse or missing-key exception here propagates out of withContext to
                        // the outer catch and shows the connection-error dialog.
                        val json = JSONObject(result)
                        if (json.getString("status") == "success") {
                            txtLoja.text = json.getString("loja")

                        } else {
                            showError(json.getString("message"))
                        }
                    } else {
                        showError("Sem resposta do servidor")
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
     * The dialog cannot be dismissed by tapping outside; only OK closes it, and the button does
     * nothing more.
     */
    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> }
            .show()
    }
}
