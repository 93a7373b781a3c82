/*
 * Takes a basket of tickets passed in as a JSON string extra, lists it with a total, collects the
 * holder's name and email, and posts an offline sale to a remote endpoint on a background thread.
 * On success it keeps the returned sale data, which can be printed as one QR ticket per entry on a
 * SUNMI built-in printer. The flag processando blocks double submission and the back button while
 * a request runs. It is set in enviarVenda and cleared by mostrarSucesso or showError. Printer
 * state arrives asynchronously through printerCallback, and onDestroy clears pending posts, stops
 * the worker and unbinds the printer.
 */
package co.mz.etickets.boxoffice

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class CestaBilheteActivity : AppCompatActivity() {

    /**
     * Session store, read for the login flag, the operator id and a fallback event id.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var recycler: RecyclerView
    private lateinit var txtTotal: TextView
    private lateinit var edtHolderName: EditText
    private lateinit var edtHolderEmail: EditText
    private lateinit var btnOffline: Button
    private lateinit var btnPrintTickets: Button

    /**
     * Basket items, filled once by carregarCesta and handed to the adapter; showError also sums
     * them again to redraw the total.
     */
    private val lista = arrayListOf<Bilhete>()

    /**
     * A single worker thread, so sale requests run one at a time; it is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    private val API_URL =
        "https://ticketing.example/api/etickets-pro/v1/bilhete/vender-bilhete.php"

    /**
     * True from the moment a sale is sent until mostrarSucesso or showError runs on the main
     * thread.
     */
    private var processando = false

    // Impressora SUNMI
    private var printerService: SunmiPrinterService? = null
    private var impressoraConectada = false
    /**
     * Set when a print batch starts; it is reset only on the error path, because a successful
     * batch leaves the screen after two seconds.
     */
    private var impressaoEmCurso = false

    // Último resultado da venda, usado para imprimir depois do sucesso
    private var dadosVenda: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("user_session_etickets", Context.MODE_PRIVATE)

        // The session check runs before setContentView, and the early return leaves every lateinit
        // view unassigned.
        if (!prefs.getBoolean("isLogged", false)) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_cesta_bilhete)

        // The keyboard overlays the layout instead of resizing it.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )

        recycler = findViewById(R.id.recyclerCesta)
        txtTotal = findViewById(R.id.txtTotal)
        edtHolderName = findViewById(R.id.edtHolderName)
        edtHolderEmail = findViewById(R.id.edtHolderEmail)
        btnOffline = findViewById(R.id.btnOffline)
        btnPrintTickets = findViewById(R.id.btnPrintTickets)

        val btnVoltar = findViewById<ImageView>(R.id.btnVoltar)

        // The print button stays hidden and disabled until a sale succeeds and mostrarSucesso
        // reveals it.
        btnPrintTickets.visibility = View.GONE
        btnPrintTickets.isEnabled = false

        btnVoltar.setOnClickListener {
            // Leaving is ignored while a request is in flight, so its result always lands on a
            // live screen.
            if (processando) return@setOnClickListener
            finish()
        }

        recycler.layoutManager = LinearLayoutManager(this)

        carregarCesta()

        btnOffline.setOnClickListener {
            realizarVendaOffline()
        }

        btnPrintTickets.setOnClickListener {
            imprimirBilhetes()
        }

        // Binding starts after the views exist; the callback still checks btnPrintTickets before
        // touching it.
        iniciarImpressora()
    }

    private fun carregarCesta() {
        // Each array element must have id, nome, preco and quantidade, since the strict getters
        // throw on a missing key; for example, 150.0 × 2 plus 200.0 × 1 gives a total of 500.0.
        val jsonArray = intent.getStringExtra("cesta")
        var total = 0.0

        jsonArray?.let {
            val array = JSONArray(it)

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)

                val bilhete = Bilhete(
                    id = obj.getString("id"),
                    nome = obj.getString("nome"),
                    preco = obj.getDouble("preco"),
                    quantidade = obj.getInt("quantidade")
                )

                total += bilhete.preco * bilhete.quantidade
                lista.add(bilhete)
            }
        }

        recycler.adapter = BilheteAdapter(lista, false)
        atualizarTotal(total)

        // With an empty basket the sell button starts disabled.
        if (lista.isEmpty()) {
            btnOffline.isEnabled = false
        }
    }

    private fun atualizarTotal(total: Double) {
        // String.format uses the device locale, so the decimal separator here can differ from
        // formatarPreco's comma.
        txtTotal.text = "Total: ${String.format("%.2f", total)} MT"
    }

    /**
     * The checks run in order and the first failure marks its field and returns, so only one error
     * shows at a time.
     */
    private fun realizarVendaOffline() {
        if (processando) return

        if (lista.isEmpty()) {
            showError("A cesta está vazia.")
            return
        }

        val nomeTitular = edtHolderName.text.toString().trim()
        val emailTitular = edtHolderEmail.text.toString().trim()

        if (nomeTitular.isEmpty()) {
            edtHolderName.error = "Introduza o nome do titular"
            edtHolderName.requestFocus()
            return
        }

        if (nomeTitular.length > 45) {
            edtHolderName.error = "Máximo de 45 caracteres"
            return
        }

        if (emailTitular.isEmpty()) {
            edtHolderEmail.error = "Introduza o email do titular"
            edtHolderEmail.requestFocus()
            return
        }

        // The format check comes before the length check, so only a well-formed address can be
        // rejected for exceeding 100 characters.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailTitular).matches()) {
            edtHolderEmail.error = "Email inválido"
            edtHolderEmail.requestFocus()
            return
        }

        if (emailTitular.length > 100) {
            edtHolderEmail.error = "Email demasiado longo"
            return
        }

        // Reading through toString accepts an id stored either as a number or as a string; a
        // missing or non-numeric value becomes 0 and is rejected below.
        val userId = (prefs.all["id"]?.toString()?.toIntOrNull()) ?: 0

        if (userId <= 0) {
            showError("Não foi possível identificar o operador.")
            return
        }

        // The event id is taken from the first usable source: the string extra, then the int extra
        // if it is positive, then the prefs keys eventId and event_id, and finally 0. For example,
        // a string extra "abc" gives null, so the search falls through to the next source.
        val eventIdToUse = intent.getStringExtra("eventId")?.toIntOrNull()
            ?: intent.getIntExtra("eventId", 0).takeIf { it > 0 }
            ?: prefs.all["eventId"]?.toString()?.toIntOrNull()
            ?: prefs.all["event_id"]?.toString()?.toIntOrNull()
            ?: 0

        if (eventIdToUse <= 0) {
            showError("Não foi possível identificar o evento.")
            return
        }

        // The body sends operator, event, holder, and a list of ticket ids with their quantities;
        // prices are not sent.
        val payload = JSONObject()

        payload.put("id_user", userId)
        payload.put("eventId", eventIdToUse)
        payload.put("holder_name", nomeTitular)
        payload.put("holder_email", emailTitular)

        val bilhetesArray = JSONArray()

        lista.forEach { item ->
            val itemJson = JSONObject()

            // Ids are sent as integers, so each basket id has to be a numeric string.
            itemJson.put("id", item.id.toInt())
            itemJson.put("quantidade", item.quantidade)

            bilhetesArray.put(itemJson)
        }

        payload.put("bilhetes", bilhetesArray)

        enviarVenda(payload)
    }

    private fun enviarVenda(payload: JSONObject) {
        // The flag and button change before the worker starts, so a second tap cannot queue
        // another sale.
        processando = true

        btnOffline.isEnabled = false
        btnOffline.text = "A processar..."

        executor.execute {
            var connection: HttpURLConnection? = null

            try {
                val url = URL(API_URL)

                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // The connection gets 15 s to connect and 30 s to read; a timeout lands in the
                    // catch and is shown as an error.
                    connectTimeout = 15000
                    readTimeout = 30000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Accept", "application/json")
                }

                connection.outputStream.use { os ->
                    val input = payload.toString().toByteArray(Charsets.UTF_8)
                    os.write(input)
                    os.flush()
                }

                val statusCode = connection.responseCode

                // For non-2xx codes the error stream is read, so the server's own message can
                // still be shown.
                val inputStream =
                    if (statusCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }

                if (inputStream == null) {
                    throw Exception("Resposta vazia do servidor.")
                }

                val response = inputStream
                    .bufferedReader(Charsets.UTF_8)
                    .use { reader -> reader.readText() }

                // The body must be a JSON object; a parse failure goes to the catch, and its
                // message is shown.
                val json = JSONObject(response)

                val success = json.optBoolean("success", false)
                val message = json.optString("message", "Não foi possível concluir a venda.")

                // Both a success flag and a 2xx status are required, and the server's message
                // becomes the error text.
                if (!success || statusCode !in 200..299) {
                    throw Exception(message)
                }

                // A missing data object throws and takes the error path.
                val data = json.getJSONObject("data")

                // Results are posted to the main looper, and they are dropped if the activity is
                // already going away.
                handler.post {
                    if (isFinishing || isDestroyed) return@post

                    // The sell button stays disabled after success, so the same basket cannot be
                    // submitted again from this screen.
                    btnOffline.isEnabled = false
                    btnOffline.text = "Venda concluída"

                    mostrarSucesso(data)
                }

            } catch (e: Exception) {
                handler.post {
                    if (isFinishing || isDestroyed) return@post

                    showError(e.message ?: "Erro ao comunicar com o servidor.")
                }

            } finally {
                // The connection is closed on both the success path and the error path.
                connection?.disconnect()
            }
        }
    }

    /**
     * Stores the sale for imprimirBilhetes and reads the summary keys, falling back to empty
     * strings and zeros when a key is absent.
     */
    private fun mostrarSucesso(data: JSONObject) {
        processando = false
        dadosVenda = data

        val holderName = data.optString("holder_name")
        val holderEmail = data.optString("holder_email")
        val reference = data.optString("referencia")
        val total = data.optDouble("total", 0.0)
        val totalTickets = data.optInt("total_tickets", 0)

        btnPrintTickets.visibility = View.VISIBLE
        btnPrintTickets.text = "Imprimir bilhetes ($totalTickets)"
        // The button is enabled only if the printer is already connected; otherwise onConnected
        // can enable it later because dadosVenda is now set.
        btnPrintTickets.isEnabled = impressoraConectada

        // The dialog cannot be dismissed without a choice. Printing from it still goes through the
        // checks in imprimirBilhetes, which may only show a toast.
        AlertDialog.Builder(this)
            .setTitle("Venda realizada com sucesso!")
            .setMessage(
                """
                Titular: $holderName

                Email: $holderEmail

                Referência: $reference

                Bilhetes: $totalTickets

                Total: ${formatarPreco(total)} MT

                Pagamento: OFFLINE
                """.trimIndent()
            )
            .setCancelable(false)
            .setPositiveButton("Imprimir bilhetes") { _, _ ->
                imprimirBilhetes()
            }
            .setNegativeButton("Concluir") { _, _ ->
                voltarParaBoxOfficeHome()
            }
            .show()
    }

    /**
     * Runs four guards in order: a batch already running, no connected printer, no sale data, and
     * no tickets. Each guard returns before any state changes.
     */
    private fun imprimirBilhetes() {
        if (impressaoEmCurso) return

        val service = printerService

        if (service == null || !impressoraConectada) {
            Toast.makeText(
                this,
                "Impressora SUNMI não conectada.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val venda = dadosVenda

        if (venda == null) {
            Toast.makeText(
                this,
                "Dados da venda não encontrados.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Each entry is expected to have nome, codigo, preco and ticket_id; absent values fall
        // back to defaults.
        val bilhetes = venda.optJSONArray("bilhetes")

        if (bilhetes == null || bilhetes.length() == 0) {
            Toast.makeText(
                this,
                "Nenhum bilhete disponível para impressão.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The flag and button are locked before the first printer call, so repeated taps cannot
        // start a second batch.
        impressaoEmCurso = true

        btnPrintTickets.isEnabled = false
        btnPrintTickets.text = "A imprimir..."

        try {
            val eventName = venda.optString("event_name", "Evento")
            val reference = venda.optString("referencia", "")
            val holderName = venda.optString("holder_name", "")
            val holderEmail = venda.optString("holder_email", "")

            val totalBilhetes = bilhetes.length()
            var impressos = 0

            // Resets the printer's formatting before the batch.
            service.printerInit(null)

            for (i in 0 until totalBilhetes) {
                val item = bilhetes.getJSONObject(i)

                val ticketName = item.optString("nome", "Bilhete")
                val ticketCode = item.optString("codigo", "")
                val ticketPrice = item.optDouble("preco", 0.0)
                val ticketId = item.optInt("ticket_id", 0)

                // Entries without a code are skipped and not counted; for example, three entries
                // with one blank code report 2.
                if (ticketCode.isBlank()) {
                    continue
                }

                // Separador inicial
                service.setAlignment(1, null)
                service.printText("\n$eventName\n", null)
                service.printText("================================\n", null)
                service.printText("BILHETE DE ENTRADA\n", null)
                service.printText("--------------------------------\n", null)

                // QR Code grande
                service.setAlignment(1, null)
                // The ticket code is encoded as a QR code with module size 8 and error-correction
                // level 3, the SUNMI printQRCode parameters.
                service.printQRCode(
                    ticketCode,
                    8,
                    3,
                    null
                )

                service.printText("\n", null)

                // Informação principal do bilhete
                service.setAlignment(0, null)

                // The details block is left-aligned (0), between a centred (1) header and a
                // centred footer.
                service.printText("Bilhete: $ticketName\n", null)
                service.printText("Titular: $holderName\n", null)
                service.printText("Email: $holderEmail\n", null)
                service.printText("Ticket ID: $ticketId\n", null)
                service.printText("Referencia: $reference\n", null)
                service.printText("Codigo: $ticketCode\n", null)
                service.printText("Preco: ${formatarPreco(ticketPrice)} MT\n", null)

                service.printText("--------------------------------\n", null)

                // Centring is restored for the closing lines.
                service.setAlignment(1, null)
                service.printText("Apresente este bilhete na entrada.\n", null)
                service.printText("Obrigado!\n", null)

                // Separador final grande
                service.printText("================================\n\n", null)
                impressos++
            }

            // Feeds four extra lines after the last ticket.
            service.lineWrap(4, null)

            // Reports how many tickets were sent to the service; with null callbacks no print
            // result is awaited.
            Toast.makeText(
                this,
                "$impressos bilhete(s) enviado(s) para impressão.",
                Toast.LENGTH_LONG
            ).show()

            // Returns home after two seconds unless the screen is already finishing; onDestroy
            // removes this pending post.
            handler.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    voltarParaBoxOfficeHome()
                }
            }, 2000)

        } catch (e: Exception) {
            // On failure the flag and button are restored, so the operator can retry once the
            // printer is available.
            e.printStackTrace()

            impressaoEmCurso = false

            btnPrintTickets.isEnabled = impressoraConectada
            btnPrintTickets.text = "Imprimir bilhetes"

            Toast.makeText(
                this,
                "Erro na impressão: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP pops any screens above an existing home instance and reuses it,
     * and finish closes this screen.
     */
    private fun voltarParaBoxOfficeHome() {
        if (isFinishing || isDestroyed) return

        val intent = Intent(this, BoxOfficeHomeActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP

        startActivity(intent)
        finish()
    }

    /**
     * Uses a dot for grouping and a comma for decimals, so 1234.5 becomes "1.234,50".
     */
    private fun formatarPreco(valor: Double): String {
        val symbols = DecimalFormatSymbols(Locale("en", "US"))
        symbols.groupingSeparator = '.'
        symbols.decimalSeparator = ','

        val decimalFormat = DecimalFormat("#,##0.00", symbols)

        return decimalFormat.format(valor)
    }

    /**
     * Releases the in-flight flag and restores the sell button before showing the message, so the
     * operator can correct the input and resend.
     */
    private fun showError(msg: String) {
        processando = false

        var total = 0.0

        // The total is recomputed from lista; two items at 150.0 × 2 give 300.0.
        lista.forEach { item ->
            total += item.preco * item.quantidade
        }

        // The guard lets this run even when the views have not been bound.
        if (::btnOffline.isInitialized) {
            btnOffline.isEnabled = lista.isNotEmpty()
            btnOffline.text = "Vender offline"
        }

        // State is already reset above, and only the dialog and total redraw are skipped when the
        // screen is closing.
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle("Não foi possível realizar a venda")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("OK", null)
            .show()

        atualizarTotal(total)
    }

    /**
     * Matches "sunmi" anywhere in the manufacturer or brand, ignoring case; any exception counts
     * as a non-SUNMI device.
     */
    private fun isSunmiDevice(): Boolean {
        return try {
            val m = Build.MANUFACTURER.lowercase(Locale.ROOT)
            val b = Build.BRAND.lowercase(Locale.ROOT)

            m.contains("sunmi") || b.contains("sunmi")
        } catch (e: Exception) {
            false
        }
    }

    private fun iniciarImpressora() {
        if (!isSunmiDevice()) {
            Toast.makeText(
                this,
                "Este dispositivo não é SUNMI.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        try {
            // A false return means the service could not be bound; a successful connection is
            // reported later through printerCallback.
            val bound = InnerPrinterManager.getInstance().bindService(
                this,
                printerCallback
            )

            if (!bound) {
                Toast.makeText(
                    this,
                    "Serviço SUNMI não encontrado.",
                    Toast.LENGTH_LONG
                ).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()

            Toast.makeText(
                this,
                "Erro ao conectar impressora.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Both callbacks switch to the main thread before changing printer state or the button.
     */
    private val printerCallback = object : InnerPrinterCallback() {

        override fun onConnected(service: SunmiPrinterService?) {
            runOnUiThread {
                printerService = service
                impressoraConectada = service != null

                if (::btnPrintTickets.isInitialized) {
                    // Printing needs both a connected printer and a completed sale.
                    btnPrintTickets.isEnabled =
                        impressoraConectada && dadosVenda != null
                }

                if (impressoraConectada) {
                    Toast.makeText(
                        this@CestaBilheteActivity,
                        "Impressora conectada",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        override fun onDisconnected() {
            runOnUiThread {
                printerService = null
                impressoraConectada = false

                if (::btnPrintTickets.isInitialized) {
                    btnPrintTickets.isEnabled = false
                }

                Toast.makeText(
                    this@CestaBilheteActivity,
                    "Impressora desconectada",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Pending posts are removed first, so no delayed navigation or result runs afterwards;
     * shutdownNow interrupts a running request, and unbind errors are only logged.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()

        try {
            InnerPrinterManager.getInstance().unBindService(
                this,
                printerCallback
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        printerService = null
        impressoraConectada = false

        super.onDestroy()
    }
}
