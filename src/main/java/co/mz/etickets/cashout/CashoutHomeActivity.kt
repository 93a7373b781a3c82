/*
 * Shows a cashout home screen for a logged-in session and reads a MIFARE Classic card over NFC to
 * look up and display the holder's wallet balance. onCreate checks the session stored in
 * SharedPreferences, fills the header from stored values, starts NomeLoja to fetch the store name,
 * and prepares the NFC pending intent and filter, which onResume and onPause switch on and off. A
 * tapped card arrives through onNewIntent, lerQRDoNFC pulls a text code from sector 2, and
 * consultarSaldo queries the balance on the IO dispatcher and posts results back on Main. resetJob
 * then clears the display after ten seconds.
 */
package co.mz.etickets.cashout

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
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class CashoutHomeActivity : AppCompatActivity() {

    /**
     * Holds the pending ten-second clear so that a new reading can cancel it; without the cancel,
     * an earlier timer could wipe a newer balance early.
     */
    private var resetJob: Job? = null

    private var nfcAdapter: NfcAdapter? = null
    /**
     * Set only after the login check in onCreate. A logged-out user returns before this is
     * assigned, but onResume reaches it only through nfcAdapter?., which is still null then, so it
     * is never read unset.
     */
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intentFiltersArray: Array<IntentFilter>
    private lateinit var prefs: SharedPreferences
    var txtDataAtual: TextView? = null
    lateinit var txtLoja: TextView

      var txtEventName: TextView? = null
      var txtUserName: TextView? = null
      var txtModoLeitura: TextView? = null

      override fun onCreate(savedInstanceState: Bundle?) {
          super.onCreate(savedInstanceState)
          prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)


          // 🔹 Verifica se o usuário está logado
          val isLogged = prefs.getBoolean("isLogged", false)
          // Returning before setContentView means no views exist and no NFC setup runs for a
          // logged-out user.
          if (!isLogged) {
              // Se não estiver logado, volta para LoginActivity
              val intent = Intent(this, LoginActivity::class.java)
              startActivity(intent)
              finish()
              return
          }

          setContentView(R.layout.activity_cashout_home)

          // 🔹 Referências da UI
          txtEventName = findViewById(R.id.txtEventName)
          txtUserName = findViewById(R.id.txtUserName)
          txtModoLeitura = findViewById(R.id.txtModoLeitura)

          // 🔹 Preenche com dados da sessão
          val accessMode = prefs.getString("access_mode", "Modo Leitura")!!
          val eventName = prefs.getString("event_name", "Evento")!!
          val userName = prefs.getString("nome", "Utilizador")!!

          txtModoLeitura!!.text = "Leitura: $accessMode"
          txtUserName!!.text = userName
          txtEventName!!.text = eventName
          txtDataAtual = findViewById(R.id.txtDataAtual)

          // Obter data e hora atual
          val agora = LocalDateTime.now()
          // Day/month/year, a hyphen, then 24-hour time; this is computed once at creation and is
          // not refreshed while the screen stays open.
          val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy - HH:mm")
          val dataFormatada = agora.format(formatter)

          // Aplicar ao textView
          txtDataAtual!!.text = dataFormatada

          txtLoja = findViewById(R.id.txtLoja)
          // txtLoja must be assigned before this call, because NomeLoja's Main-thread callback
          // writes to it.
          NomeLoja()

          // ✅ CASHOUT
          txtCliente = findViewById(R.id.txtCliente)
          txtSaldo = findViewById(R.id.txtSaldo)


          // A null adapter means the device has no NFC; the rest of the screen still works,
          // because every later NFC call goes through ?..
          nfcAdapter = NfcAdapter.getDefaultAdapter(this)
          if (nfcAdapter == null) {
              txtCliente?.text = "NFC não suportado"
          }

          // SINGLE_TOP sends the tag intent to this same instance through onNewIntent instead of
          // starting a new one. FLAG_MUTABLE lets the system add the tag extras.
          pendingIntent = PendingIntent.getActivity(
              this,
              0,
              Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
              PendingIntent.FLAG_MUTABLE
          )

          // Only ACTION_TAG_DISCOVERED is registered, and onNewIntent checks for that same action;
          // tech lists are passed as null.
          intentFiltersArray = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))

          // 🔹 Botões do menu
          findViewById<MaterialCardView>(R.id.btnRetirar).setOnClickListener {
              startActivity(Intent(this, RetirarActivity::class.java))
          }

          findViewById<MaterialCardView>(R.id.btnTotalRetirado).setOnClickListener {
              startActivity(Intent(this, TotalRetiradoActivity::class.java))
          }

          findViewById<MaterialCardView>(R.id.btnRetiradas).setOnClickListener {
              startActivity(Intent(this, RetiradasActivity::class.java))
          }

          // 🔴 TERMINAR SESSÃO
          findViewById<MaterialCardView>(R.id.btnTerminar).setOnClickListener {
              val dialog = AlertDialog.Builder(this)
                  .setTitle("Sair")
                  .setMessage("Deseja realmente sair do E-Tickets Pro?")
                  .setPositiveButton("Sim") { d, _ ->
                      prefs.edit().clear().apply()
                      val intent = Intent(this, LoginActivity::class.java)
                      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                      startActivity(intent)
                      d.dismiss()
                  }
                  .setNegativeButton("Não") { d, _ -> d.dismiss() }
                  .create()

              dialog.show()
          }


      }

    override fun onResume() {
        super.onResume()
        // Foreground dispatch only applies while this activity is in front, so it is enabled here
        // and released in onPause.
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
        if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
            val tag = intent.getParcelableExtra<Tag?>(NfcAdapter.EXTRA_TAG)
            if (tag != null) {
                // The card read runs synchronously on the calling thread, for up to three attempts
                // with 100 ms pauses, before the balance lookup starts.
                val qr = lerQRDoNFC(tag)
                if (!qr.isNullOrEmpty()) {
                    consultarSaldo(qr)
                } else {
                    txtCliente?.text = "Não foi possível ler o cartão"
                    txtSaldo?.text = "-"
                }
            }
        }
    }

    private var txtCliente: TextView? = null
    private var txtSaldo: TextView? = null

    /**
     * Returns null when the tag is not MIFARE Classic or no key opens the sector. Sector 2 starts
     * at block 8 on the small-sector layout, so the code read is block 9, trimmed.
     */
    private fun lerQRDoNFC(tag: Tag): String? {
        val mifare = MifareClassic.get(tag) ?: return null
        val sector = 2
        val keysToTry = arrayOf(
            MifareClassic.KEY_DEFAULT,
            MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
            MifareClassic.KEY_NFC_FORUM
        )

        // An exception or an empty authenticated block sleeps 100 ms and retries, at most three
        // times. A sector that no key opens returns null at once, without retrying.
        repeat(3) { attempt ->
            // bloco vazio ou erro: nova tentativa após a pausa
            run tentativa@{
                try {
                    mifare.connect()
                    for (key in keysToTry) {
                        // Each library key is tried as key A, then as key B; the first success is
                        // used.
                        if (mifare.authenticateSectorWithKeyA(sector, key) ||
                            mifare.authenticateSectorWithKeyB(sector, key)
                        ) {
                            val data = mifare.readBlock(mifare.sectorToBlock(sector) + 1)
                            mifare.close()
                            // Trimming every char at or below space strips NUL padding and blanks
                            // at both ends, so a 16-byte block yields at most 16 characters.
                            val result = String(data, Charsets.UTF_8).trim { it <= ' ' }
                            if (result.isNotEmpty()) {
                                Log.d("NFC_DEBUG", "Leitura OK tentativa $attempt: $result")
                                return result
                            }
                            // Leaves only the run block, so control falls through to the sleep and
                            // the next attempt.
                            return@tentativa
                        }
                    }
                    // nenhuma chave autenticou o setor
                    mifare.close()
                    return null
                } catch (e: Exception) {
                    Log.e("NFC_DEBUG", "Erro leitura tentativa $attempt: ${e.message}")
                    // The close has its own try because the tag may already be out of range.
                    try { mifare.close() } catch (_: Exception) {}
                }
            }
            Thread.sleep(100)
        }
        Log.e("NFC_DEBUG", "Falha total leitura NFC")
        return null
    }

    private fun consultarSaldo(qr: String) {

        lifecycleScope.launch(Dispatchers.IO) {

            try {

                // The event id is read at each lookup, so a changed session event applies to the
                // next card.
                val eventId = prefs.getString("event_id", null)

                val url = URL(
                    "https://www.ticketing-backend.example/api/etickets-pro/v1/carteira/consultar-saldo.php" +
                            "?qr=${URLEncoder.encode(qr, "UTF-8")}" +
                            "&event_id=$eventId"
                )

                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"

                // Reading inputStream throws on an HTTP error status, which lands in the outer
                // catch with the connection message.
                val response = connection.inputStream
                    .bufferedReader()
                    .use { it.readText() }

                // Parsing also happens on Main, inside its own try, so malformed JSON shows the
                // invalid-response message rather than the connection one.
                withContext(Dispatchers.Main) {

                    try {

                        val json = JSONObject(response)

                        val status = json.getString("status")

                        // Any status other than "success" shows the server's message. A missing
                        // field makes getString throw into the inner catch.
                        if (status != "success") {

                            txtCliente?.text = json.getString("message")

                        } else {

                            val nome = json.getString("cliente")

                            val saldoTexto = json.getString("saldo")

                            val qrLido = json.getString("qr") // 🔥 pega o QR retornado da API

                            // ✅ formatar como moeda
                            val formatter = NumberFormat.getCurrencyInstance(
                                Locale("pt", "MZ")
                            )

                            // With the pt-MZ currency format, a numeric saldo is formatted; text
                            // that does not parse is shown as received.
                            val saldoFormatado = try {
                                formatter.format(saldoTexto.toDouble())
                            } catch (e: Exception) {
                                saldoTexto // fallback: texto original
                            }

                            // 🎨 cor baseada no valor original
                            val valorNumerico = saldoTexto.toDoubleOrNull() ?: 0.0

                            // For example, "0" shows red, "45.5" shows orange and "100" shows
                            // green. Unparseable text counts as 0.0, so it shows red with the raw
                            // text.
                            when {
                                valorNumerico <= 0 -> {
                                    txtSaldo?.setTextColor(resources.getColor(android.R.color.holo_red_dark))
                                }
                                valorNumerico < 100 -> {
                                    txtSaldo?.setTextColor(resources.getColor(android.R.color.holo_orange_dark))
                                }
                                else -> {
                                    txtSaldo?.setTextColor(resources.getColor(android.R.color.holo_green_dark))
                                }
                            }

                            // ✅ mostra o nome e o QR devolvido
                            txtCliente?.text = "$nome - $qrLido"
                            txtSaldo?.text = saldoFormatado
                        }

                    } catch (e: Exception) {

                        // This error path still falls through to the reset timer below.
                        txtCliente?.text = "Resposta inválida do servidor"
                    }

                    // 🔄 limpar após 10 segundos
                    resetJob?.cancel()
                    // Runs on lifecycleScope's main dispatcher. After 10000 ms it restores the
                    // placeholder text and colour, and it ends with the activity.
                    resetJob = lifecycleScope.launch {

                        delay(10000)

                        txtCliente?.text = "Nome do Cliente"
                        txtSaldo?.text = "0,00 MTn"
                        txtSaldo?.setTextColor(resources.getColor(android.R.color.holo_red_light))
                    }
                }

            } catch (e: Exception) {

                withContext(Dispatchers.Main) {

                    // Covers network and read failures. No reset timer is scheduled here, so this
                    // message stays until the next tap.
                    txtCliente?.text = "Cartão inválido ou sem conexão"
                }
            }
        }
    }

    private fun NomeLoja() {

        // The "0" default stands in when no user id is stored.
        val userId = prefs.getString("id", "0") ?: "0"
        val eventId = prefs.getString("event_id", "0") ?: "0"

        lifecycleScope.launch(Dispatchers.IO) {

            try {

                val client = OkHttpClient()

                val url =
                    "https://www.ticketing-backend.example/api/etickets-pro/v1/venda/total-vendido.php?" +
                            "id_user=$userId&event_id=$eventId"

                val request = Request.Builder()
                    .url(url)
                    .build()

                // execute blocks until the reply arrives, which is why this whole block runs on
                // Dispatchers.IO; the body is parsed whatever the HTTP status.
                val response = client.newCall(request).execute()

                val body = response.body?.string()

                withContext(Dispatchers.Main) {

                    // return@withContext leaves only the Main block, skipping the parsing.
                    if (body.isNullOrEmpty()) {
                        showError("Sem resposta do servidor")
                        return@withContext
                    }

                    // A JSON error thrown here propagates out of withContext to the outer catch,
                    // so it shows "Erro de conexão".
                    val json = JSONObject(body)

                    when (json.getString("status")) {

                        "success" -> {
                            // Only the "loja" field of this response is used.
                            txtLoja.text = json.getString("loja")
                        }

                        else -> {
                            showError(json.getString("message"))
                        }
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
     * The dialog cannot be dismissed by tapping outside or pressing back; the OK button only
     * closes it.
     */
    fun showError(msg: String) {

        AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
            }
            .show()
    }

}
