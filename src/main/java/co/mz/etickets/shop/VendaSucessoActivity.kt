/*
 * Renders a finished sale passed in Intent extras and drives a Sunmi printer through two receipt
 * layouts. onCreate copies the extras into the views and, on a Sunmi device, binds the printer
 * service. printerCallback then stores the service in printerService, reveals the print button and
 * starts the automatic customer receipt when reciboImpresso allows it. Both print paths re-read
 * the same extras, rebuild the item lines and hand nine values to a printer method that returns
 * early while printerService is null. reciboImpresso is kept across recreation through the
 * saved-instance Bundle, and onDestroy releases the sound and unbinds the printer.
 */
package co.mz.etickets.shop

import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import co.mz.etickets.R
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONArray

/**
 * Shows a completed sale from Intent extras, plays a sound and, on Sunmi devices, prints a
 * customer receipt once, as soon as the printer service connects.
 */
class VendaSucessoActivity : AppCompatActivity() {

    /**
     * Created and started in onCreate and released in onDestroy; stays null when
     * MediaPlayer.create returns null, which is why every use is a safe call.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Non-null only between onConnected and onDisconnected; the click handler and both printing
     * methods read it to decide whether to print or show "Impressora não conectada".
     */
    private var printerService: SunmiPrinterService? = null
    /**
     * Assigned in onCreate before iniciarImpressora binds the service, so the callback can safely
     * touch it when it fires.
     */
    private lateinit var btnPrintReciboVenda: Button
    // The customer receipt prints once per sale, not again on a reconnect or a recreated screen.
    private var reciboImpresso = false

    // Callback da impressora Sunmi
    private val printerCallback = object : InnerPrinterCallback() {
        // Every step runs inside runOnUiThread because it changes views and shows a Toast; the
        // service is stored first so that imprimirAutomatico, called at the end, finds it
        // non-null.
        override fun onConnected(service: SunmiPrinterService) {
            runOnUiThread {
                printerService = service
                btnPrintReciboVenda.visibility = View.VISIBLE
                btnPrintReciboVenda.isEnabled = true
                btnPrintReciboVenda.text = "Imprimir Recibo de Venda"
                Toast.makeText(this@VendaSucessoActivity, "Impressora conectada", Toast.LENGTH_SHORT).show()

                 // The flag is set before printing, so a second onConnected (for example after a
                 // reconnect) skips the automatic receipt even if the first attempt failed.
                 if (!reciboImpresso) {
                     reciboImpresso = true
                     imprimirAutomatico()
                 }
            }
        }

        // Clearing the service makes the button handler and the printing methods refuse to print
        // until onConnected fires again.
        override fun onDisconnected() {
            runOnUiThread {
                printerService = null
                btnPrintReciboVenda.visibility = View.GONE
                Toast.makeText(this@VendaSucessoActivity, "Impressora desconectada", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the flag under the same key that onSaveInstanceState writes, so a recreated
        // screen does not print the customer receipt a second time; a first launch starts from
        // false.
        reciboImpresso = savedInstanceState?.getBoolean("recibo_impresso") ?: false
        setContentView(R.layout.activity_venda_sucesso)

        // Views
        val txtReferencia = findViewById<TextView>(R.id.txtReferencia)
        val txtData = findViewById<TextView>(R.id.txtData)
        val txtMetodo = findViewById<TextView>(R.id.txtMetodo)
        val txtTotal = findViewById<TextView>(R.id.txtTotal)
        val txtRecibo = findViewById<TextView>(R.id.txtRecibo)
        btnPrintReciboVenda = findViewById(R.id.btnPrintReciboVenda)

        // Ocultar botão por padrão
        btnPrintReciboVenda.visibility = View.GONE

        // Recuperar dados da Intent
        val saleId = intent.getStringExtra("sale_id")
        val created = intent.getStringExtra("created")
        val metodo = intent.getStringExtra("metodo")
        // A missing "total" extra is shown as 0,00 MT.
        val total = intent.getDoubleExtra("total", 0.0)
        val jsonItens = intent.getStringExtra("itens")

        // Formatar valores
        val formatter = DecimalFormatSymbols(Locale.US).apply {
            groupingSeparator = '.'
            decimalSeparator = ','
        }
        // The pattern always gives two decimals and groups thousands, so 0.5 becomes "0,50" and
        // 1234567.0 becomes "1.234.567,00".
        val decimalFormat = DecimalFormat("#,##0.00", formatter)
        val formattedTotal = decimalFormat.format(total)

        // Preencher UI
        txtReferencia.text = saleId
        txtData.text = created
        txtMetodo.text = metodo
        txtTotal.text = "$formattedTotal MT"

        // Preencher Recibo Formatado
        val reciboBuilder = StringBuilder()
        // Expects a JSON array of objects with "nome", "preco" and "quantidade"; a missing key
        // makes getString/getDouble/getInt throw. With no "itens" extra the receipt text stays
        // empty.
        if (jsonItens != null) {
            val jsonArray = JSONArray(jsonItens)
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val nome = item.getString("nome")
                val preco = decimalFormat.format(item.getDouble("preco"))
                val qtd = item.getInt("quantidade")
                // Example: {"nome":"Agua","preco":25,"quantidade":2} gives "2x Agua - 25,00 MT";
                // the price is printed as given and is not multiplied by the quantity.
                reciboBuilder.append("${qtd}x $nome - $preco MT\n")
            }
        }
        txtRecibo.text = reciboBuilder.toString()

        // Tocar som
        mediaPlayer = MediaPlayer.create(this, R.raw.success_sound)
        mediaPlayer?.start()

        // Inicializar impressora Sunmi (se dispositivo Sunmi)
        if (isSunmiDevice()) {
            iniciarImpressora()
        }

        // Listener para imprimir recibo de venda
        btnPrintReciboVenda.setOnClickListener {
            if (printerService == null) {
                Toast.makeText(this, "Impressora não conectada", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            imprimirReciboVenda()
        }

        // Voltar ao VenderActivity ao pressionar back
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val intent = Intent(this@VendaSucessoActivity, VenderActivity::class.java)
                // Clearing the task puts a fresh VenderActivity at its root, so Back cannot return
                // to this screen or to the screens before it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        })
    }

    /**
     * Re-reads the extras itself rather than reusing values from onCreate, builds the same item
     * lines and sends them to imprimirRecibo, which ends with the thank-you footer.
     */
    private fun  imprimirAutomatico(){

        // === Recuperar dados extras ===
        val saleId = intent.getStringExtra("sale_id") ?: ""
        val created = intent.getStringExtra("created") ?: ""
        val metodo = intent.getStringExtra("metodo") ?: ""
        // Missing shop name, holder and QR extras fall back to defaults or an empty string, so the
        // printed lines never show "null".
        val nomeShop = intent.getStringExtra("nome_shop") ?: "ETickets Shop"
        val holderName = intent.getStringExtra("holder_name") ?: "Cliente"
        // Without a "saldo_atual" extra the remaining balance prints as 0,00 MT.
        val saldoAtual = intent.getDoubleExtra("saldo_atual", 0.0)
        val ticketQr = intent.getStringExtra("ticket_qr") ?: ""

        val total = intent.getDoubleExtra("total", 0.0)
        val jsonItens = intent.getStringExtra("itens")

        // Monta o conteúdo do recibo (itens)
        val reciboBuilder = StringBuilder()


        val formatter = DecimalFormatSymbols(Locale.US).apply {
            groupingSeparator = '.'
            decimalSeparator = ','
        }

        val decimalFormat = DecimalFormat("#,##0.00", formatter)


        if (jsonItens != null) {
            val jsonArray = JSONArray(jsonItens)
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val nome = item.getString("nome")
                val preco = decimalFormat.format(item.getDouble("preco"))
                val qtd = item.getInt("quantidade")
                reciboBuilder.append("${qtd}x $nome - $preco MT\n")
            }
        }

        val conteudo = reciboBuilder.toString()

        // Chama função para imprimir com todos os dados
        imprimirRecibo(
            nomeShop, holderName, saleId, created, metodo, conteudo,
            total, saldoAtual, ticketQr
        )

    }

    /**
     * Collects the same data as imprimirAutomatico; Kotlin picks the nine-argument overload below,
     * whose footer is "COMPROVATIVO DE VENDA" instead of the thank-you lines.
     */
    private fun imprimirReciboVenda() {
        // === Recuperar dados extras ===
        val saleId = intent.getStringExtra("sale_id") ?: ""
        val created = intent.getStringExtra("created") ?: ""
        val metodo = intent.getStringExtra("metodo") ?: ""
        val nomeShop = intent.getStringExtra("nome_shop") ?: "ETickets Shop"
        val holderName = intent.getStringExtra("holder_name") ?: "Cliente"
        val saldoAtual = intent.getDoubleExtra("saldo_atual", 0.0)
        val ticketQr = intent.getStringExtra("ticket_qr") ?: ""

        val total = intent.getDoubleExtra("total", 0.0)
        val jsonItens = intent.getStringExtra("itens")

        // Monta o conteúdo do recibo (itens)
        val reciboBuilder = StringBuilder()


        val formatter = DecimalFormatSymbols(Locale.US).apply {
            groupingSeparator = '.'
            decimalSeparator = ','
        }

        val decimalFormat = DecimalFormat("#,##0.00", formatter)


        if (jsonItens != null) {
            val jsonArray = JSONArray(jsonItens)
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val nome = item.getString("nome")
                val preco = decimalFormat.format(item.getDouble("preco"))
                val qtd = item.getInt("quantidade")
                reciboBuilder.append("${qtd}x $nome - $preco MT\n")
            }
        }

        val conteudo = reciboBuilder.toString()

        // Chama função para imprimir com todos os dados
        imprimirReciboVenda(
            nomeShop, holderName, saleId, created, metodo, conteudo,
            total, saldoAtual, ticketQr
        )
    }

    private fun isSunmiDevice(): Boolean {
        return try {
            // Compares lowercase substrings of both fields, so "SUNMI" or "Sunmi" in either one
            // counts as a match; any exception counts as not Sunmi.
            val manufacturer = Build.MANUFACTURER.lowercase()
            val brand = Build.BRAND.lowercase()
            return manufacturer.contains("sunmi") || brand.contains("sunmi")
        } catch (e: Exception) {
            false
        }
    }

    private fun iniciarImpressora() {
        try {
            // Binding only starts the connection; the service arrives later through
            // printerCallback.onConnected, which is what shows the button.
            val bind = InnerPrinterManager.getInstance().bindService(this, printerCallback)
            // A false result leaves printerService null, so both printing paths refuse to print.
            if (!bind) {
                btnPrintReciboVenda.visibility = View.GONE
                Toast.makeText(this, "Serviço SUNMI não encontrado", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            btnPrintReciboVenda.visibility = View.GONE
            Toast.makeText(this, "Erro ao conectar impressora", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Prints the customer layout with the remaining balance and a thank-you footer; it relies on
     * printerService already being set by onConnected.
     */
    private fun imprimirRecibo(
        nomeShop: String,
        holderName: String,
        referencia: String,
        data: String,
        metodo: String,
        conteudo: String,
        total: Double,
        saldoAtual: Double,
        ticketQr: String
    ) {
        if (printerService == null) {
            Toast.makeText(this, "Impressora não conectada", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val formatter = DecimalFormatSymbols(Locale.US).apply {
                groupingSeparator = '.'
                decimalSeparator = ','
            }
            val dec = DecimalFormat("#,##0.00", formatter)

            val totalTxt = dec.format(total)
            val saldoTxt = dec.format(saldoAtual)

            // Inicializar impressora
            printerService?.printerInit(null)

            // Cabeçalho
            printerService?.setAlignment(1, null)
            printerService?.printText("$nomeShop\n", null)
            // The separators are 32 characters long and are repeated in the same way in the other
            // layout.
            printerService?.printText("================================\n", null)

            // Info da venda
            printerService?.setAlignment(0, null)
            printerService?.printText("Referencia: $referencia\n", null)
            printerService?.printText("Data: $data\n", null)
            printerService?.printText("Metodo: $metodo\n", null)
            printerService?.printText("Cliente: $holderName\n", null)
            printerService?.printText("QR Bilhete: $ticketQr\n", null)
            printerService?.printText("--------------------------------\n", null)

            // Itens
            printerService?.printText(conteudo, null)
            printerService?.printText("--------------------------------\n", null)

            // Rodapé
            printerService?.setAlignment(2, null)
            printerService?.printText("TOTAL: $totalTxt MT\n", null)
            printerService?.printText("--------------------------------\n", null)
            printerService?.printText("Saldo Remanescente: $saldoTxt MT\n", null)
            printerService?.printText("--------------------------------\n", null)

            printerService?.setAlignment(1, null)
            printerService?.printText("\nObrigado pela compra!\n", null)
            printerService?.printText("Volte sempre\n\n", null)

            // Avançar papel
            printerService?.lineWrap(4, null)

            Toast.makeText(this, "Recibo impresso", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Erro na impressão: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same guard, formatting and call order as imprimirRecibo; only the closing line differs, and
     * it has no thank-you lines.
     */
    private fun imprimirReciboVenda(
        nomeShop: String,
        holderName: String,
        referencia: String,
        data: String,
        metodo: String,
        conteudo: String,
        total: Double,
        saldoAtual: Double,
        ticketQr: String
    ) {
        if (printerService == null) {
            Toast.makeText(this, "Impressora não conectada", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val formatter = DecimalFormatSymbols(Locale.US).apply {
                groupingSeparator = '.'
                decimalSeparator = ','
            }
            val dec = DecimalFormat("#,##0.00", formatter)

            val totalTxt = dec.format(total)
            val saldoTxt = dec.format(saldoAtual)

            // Inicializar impressora
            printerService?.printerInit(null)

            // Cabeçalho
            printerService?.setAlignment(1, null)
            printerService?.printText("$nomeShop\n", null)
            printerService?.printText("================================\n", null)

            // Info da venda
            printerService?.setAlignment(0, null)
            printerService?.printText("Referencia: $referencia\n", null)
            printerService?.printText("Data: $data\n", null)
            printerService?.printText("Metodo: $metodo\n", null)
            printerService?.printText("Cliente: $holderName\n", null)
            printerService?.printText("QR Bilhete: $ticketQr\n", null)
            printerService?.printText("--------------------------------\n", null)

            // Itens
            printerService?.printText(conteudo, null)
            printerService?.printText("--------------------------------\n", null)

            // Rodapé
            printerService?.setAlignment(2, null)
            printerService?.printText("TOTAL: $totalTxt MT\n", null)
            printerService?.printText("--------------------------------\n", null)
            printerService?.printText("Saldo Remanescente: $saldoTxt MT\n", null)
            printerService?.printText("--------------------------------\n", null)

            printerService?.setAlignment(1, null)
            // This closing line is the only content that tells the manual receipt apart from the
            // automatic one.
            printerService?.printText("\nCOMPROVATIVO DE VENDA\n",  null)
            // Avançar papel
            printerService?.lineWrap(4, null)

            Toast.makeText(this, "Recibo impresso", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Erro na impressão: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the flag is what allows onCreate to skip the automatic receipt after a
        // configuration change.
        outState.putBoolean("recibo_impresso", reciboImpresso)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player created in onCreate; setting it to null prevents reuse of a released
        // instance.
        mediaPlayer?.release()
        mediaPlayer = null
        try {
            // Runs on every device, including ones where iniciarImpressora was never called; any
            // exception is only logged.
            InnerPrinterManager.getInstance().unBindService(this, printerCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
