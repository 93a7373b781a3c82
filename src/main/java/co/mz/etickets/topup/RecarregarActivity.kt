/*
 * Lets a logged-in user type an amount on an on-screen keypad and then tap a MIFARE Classic card
 * to top up the wallet linked to the text stored on that card. The Pay button only arms the
 * screen. The next tag that NFC foreground dispatch delivers to onNewIntent is read by lerQRDoNFC.
 * If the read yields text, recarregarSaldo posts it with the typed amount and with the user and
 * event ids from the session preferences. A success response opens RecargaSucessoActivity, and any
 * other outcome is shown in txtValor. valorAtual and aguardandoCartao are the state that the
 * keypad, the button and the NFC handler share.
 */
package co.mz.etickets.topup

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import android.util.Log
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity
import com.google.android.material.button.MaterialButton
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RecarregarActivity : AppCompatActivity() {

    // Layout
   lateinit var txtValor: TextView

    // Dados
    private var valorAtual = ""

    // NFC
    private var nfcAdapter: NfcAdapter? = null
    /**
     * The PendingIntent relaunches this same activity with SINGLE_TOP, so a scanned tag arrives
     * through onNewIntent instead of creating a new instance. It and the filters must be set in
     * onCreate, before onResume enables dispatch.
     */
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFiltersArray: Array<IntentFilter>

    /**
     * Set only by the Pay button when an amount exists, and cleared only after a card yields text.
     * Taps before Pay are therefore ignored, and a failed read keeps waiting for another tap.
     */
    private var aguardandoCartao = false
    /**
     * Session store. It is read here for the login flag and later in recarregarSaldo for "id" and
     * "event_id".
     */
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // 🔐 Verificar sessão
        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        val isLogged = prefs.getBoolean("isLogged", false)

        // Without the session flag the activity hands over to login and returns before any view or
        // NFC field is set. nfcAdapter stays null, so the null-checked calls in onResume and
        // onPause do nothing.
        if (!isLogged) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_recarregar)

        // --- INICIALIZAÇÃO DE VIEWS ---
        txtValor = findViewById(R.id.txtValor)

        // Back clears the task and starts TopUpHomeActivity as its new root, which removes this
        // screen without an explicit finish.
        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            val intent = Intent(this, TopUpHomeActivity::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK

            startActivity(intent)

        }

        // --- BOTÃO PAGAR ---
        findViewById<MaterialButton>(R.id.btnPagar)
            .setOnClickListener {

                // An empty valorAtual, whether nothing was typed or every digit was deleted, only
                // shows a prompt. The screen does not start waiting for a card.
                if (valorAtual.isEmpty()) {

                    txtValor.text = "Digite um valor"

                } else {

                    aguardandoCartao = true

                    txtValor.text = "Encoste o cartão..."
                }
            }

        // --- NFC SETUP ---
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // FLAG_MUTABLE is needed because the system fills in the tag extra when it delivers the
        // dispatch intent.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            PendingIntent.FLAG_MUTABLE
        )

        // Only ACTION_TAG_DISCOVERED, the broadest NFC action, is filtered, so any tag type
        // reaches onNewIntent. lerQRDoNFC then rejects tags that are not MIFARE Classic.
        intentFiltersArray = arrayOf(
            IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        )

        // --- TECLADO ---
        configurarTeclado()
    }

    // =========================
    // TECLADO
    // =========================

    private fun configurarTeclado() {

        val containerTeclado =
            findViewById<GridLayout>(R.id.teclado)

        // Every child of the keypad grid gets the same handler, and the button's text decides the
        // action.
        for (i in 0 until containerTeclado.childCount) {

            containerTeclado.getChildAt(i)
                .setOnClickListener {

                    val botao =
                        it as? MaterialButton

                    val digito =
                        botao?.text.toString()

                    // The backspace label removes the last character, so "12" becomes "1". Any
                    // other label is appended: pressing "1", "0" and "5" builds "105", which is
                    // later sent to the server exactly as typed.
                    if (digito == "⌫") {

                        if (valorAtual.isNotEmpty()) {

                            valorAtual =
                                valorAtual.dropLast(1)
                        }

                    } else {

                        valorAtual += digito
                    }

                    atualizarTela()
                }
        }
    }

    /**
     * Shows "0" when nothing is typed, but valorAtual itself stays empty, so the Pay check still
     * sees no amount.
     */
    private fun atualizarTela() {

        val valorFinal =
            if (valorAtual.isEmpty())
                "0"
            else
                valorAtual

        txtValor.text = valorFinal
    }

    // =========================
    // NFC CICLO DE VIDA
    // =========================

    override fun onResume() {
        super.onResume()

        // Dispatch is enabled only while the activity is resumed and disabled in onPause, so tags
        // reach it only while visible. A null tech list means the intent filter alone decides.
        nfcAdapter?.enableForegroundDispatch(
            this,
            pendingIntent,
            intentFiltersArray,
            null
        )
    }

    override fun onPause() {
        super.onPause()

        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Tags that arrive before Pay is pressed are dropped without any message.
        if (aguardandoCartao) {

            val tag = intent.getParcelableExtra<Tag>(
                NfcAdapter.EXTRA_TAG
            )

            if (tag != null) {

                txtValor.text = "Processando..."

                txtValor.setTextColor(
                    Color.parseColor("#FFA500")
                )

                // Returns the card's stored text, or null after the attempts in lerQRDoNFC run
                // out.
                val qr = lerQRDoNFC(tag)

                Log.d(
                    "RECARGA",
                    "QR LIDO: $qr"
                )

                Log.d(
                    "RECARGA",
                    "VALOR DIGITADO: $valorAtual"
                )

                // Only a successful read clears the waiting flag. After the error message the user
                // can tap the card again without pressing Pay.
                if (qr != null) {

                    aguardandoCartao = false

                    recarregarSaldo(
                        qr,
                        valorAtual
                    )

                } else {

                    txtValor.text =
                        "Erro ao ler cartão"
                }
            }
        }
    }

    // =========================
    // LEITURA NFC MIFARE
    // =========================

    private fun lerQRDoNFC(tag: Tag): String? {

        // A tag that is not MIFARE Classic returns null at once, which shows the read error.
        val mifare =
            MifareClassic.get(tag) ?: return null

        // Each key is tried as key A and then as key B for sector 2.
        val chaves = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        // Up to three attempts (tentativa 0, 1, 2). Each one reconnects, because every path
        // through an attempt closes the connection.
        for (tentativa in 0..2) {

            try {

                mifare.connect()

                var autenticado = false

                for (key in chaves) {

                    if (mifare.authenticateSectorWithKeyA(
                            2,
                            key
                        ) ||
                        mifare.authenticateSectorWithKeyB(
                            2,
                            key
                        )
                    ) {

                        autenticado = true
                        break
                    }
                }

                // If every key fails to authenticate, all attempts end at once instead of
                // retrying.
                if (!autenticado) {

                    mifare.close()

                    return null
                }

                // QR is stored in the second block of sector 2
                val dados =
                    mifare.readBlock(
                        mifare.sectorToBlock(2) + 1
                    )

                mifare.close()

                // readBlock returns 16 bytes. They are decoded as UTF-8 and trimmed of spaces and
                // control characters at both ends, so "ABC" followed by 13 zero bytes yields
                // "ABC". A block of only padding gives "" and falls through to the next attempt.
                val qr = String(
                    dados,
                    Charsets.UTF_8
                ).trim { it <= ' ' }

                if (qr.isNotEmpty()) {

                    Log.d(
                        "NFC_DEBUG",
                        "Leitura OK tentativa $tentativa: $qr"
                    )

                    return qr
                }

            } catch (e: Exception) {

                Log.e(
                    "NFC_DEBUG",
                    "Erro leitura tentativa $tentativa: ${e.message}"
                )

                // The close in the catch is itself guarded, since closing a lost tag connection
                // can throw too.
                try {

                    mifare.close()

                } catch (_: Exception) {
                }
            }

            // A 100 ms pause separates attempts, including after a blank block.
            Thread.sleep(100)
        }

        Log.e(
            "NFC_DEBUG",
            "Falha total leitura NFC"
        )

        return null
    }

    // =========================
    // API RECARGA
    // =========================

    private fun recarregarSaldo(
        qr: String,
        valor: String
    ) {

        // Network work runs on the IO dispatcher inside lifecycleScope, so it is cancelled if the
        // activity is destroyed. UI updates switch back to Main.
        lifecycleScope.launch(Dispatchers.IO) {

            try {

                val url =
                    URL(
                        "https://www.tickets-host.example/api/etickets-pro/v1/carteira/recarregar-saldo.php"
                    )

                val conn =
                    url.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"

                conn.doOutput = true

                conn.doInput = true

                conn.connectTimeout = 15000

                conn.readTimeout = 15000

                conn.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded"
                )

                // Missing preferences fall back to "0". Unlike qr and valor, these two values are
                // not URL-encoded.
                val idUser =
                    prefs.getString(
                        "id",
                        "0"
                    ) ?: "0"

                val eventId =
                    prefs.getString(
                        "event_id",
                        "0"
                    ) ?: "0"

                // Example: qr "A B", valor "50", id "7" and event "3" give the body
                // qr=A+B&valor=50&id_user=7&eventId=3.
                val dados =

                    "qr=${URLEncoder.encode(qr, "UTF-8")}" +

                            "&valor=${URLEncoder.encode(valor, "UTF-8")}" +

                            "&id_user=$idUser" +

                            "&eventId=$eventId"

                conn.outputStream.write(
                    dados.toByteArray(
                        Charsets.UTF_8
                    )
                )

                conn.outputStream.flush()

                conn.outputStream.close()

                val responseCode =
                    conn.responseCode

                // Responses outside 2xx are read from errorStream, so the server's JSON message
                // can still be shown. A null stream or a body that is not JSON throws and lands in
                // the catch below.
                val stream =
                    if (
                        responseCode in 200..299
                    ) {

                        conn.inputStream

                    } else {

                        conn.errorStream
                    }

                val response =
                    stream.bufferedReader()
                        .use { it.readText() }

                Log.d(
                    "API_RESPONSE",
                    response
                )

                val json =
                    JSONObject(
                        response
                    )

                // This block runs inside the try. A missing "status", "saldoAtual" or "message"
                // key throws here and also ends in the generic error text.
                withContext(
                    Dispatchers.Main
                ) {

                    if (
                        json.getString(
                            "status"
                        ) == "success"
                    ) {

                        // getDouble accepts a JSON number or a numeric string, and toString turns
                        // 150 into "150.0".
                        val saldo =
                            json.getDouble(
                                "saldoAtual"
                            )
                                .toString()

                        val intent =
                            Intent(

                                this@RecarregarActivity,

                                RecargaSucessoActivity::class.java
                            )

                        // The amount is passed as the raw typed string, while the balance uses the
                        // Double formatting above.
                        intent.putExtra(
                            "valorRecarregado",
                            valor
                        )

                        intent.putExtra(
                            "saldoAtual",
                            saldo
                        )

                        startActivity(
                            intent
                        )

                        // finish removes this screen, so going back from the success screen does
                        // not return here.
                        finish()

                    } else {

                        // Any status other than "success" shows the server's message.
                        // aguardandoCartao is already false, so a retry needs Pay to be pressed
                        // again.
                        txtValor.text =
                            json.getString(
                                "message"
                            )
                    }
                }

            } catch (e: Exception) {

                // Network, parse and missing-key errors all end here with the same text.
                Log.e(
                    "RECARGA_ERROR",
                    e.toString()
                )

                withContext(
                    Dispatchers.Main
                ) {

                    txtValor.text =
                        "Erro de conexão"
                }
            }
        }
    }
}
