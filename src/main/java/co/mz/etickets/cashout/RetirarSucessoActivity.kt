/*
 * Shows the outcome of a completed withdrawal: client, QR value, amount withdrawn and remaining
 * balance, all received as string extras. Each amount is formatted as currency for the pt-MZ
 * locale when it parses as a number, and a success sound plays once. The player created in
 * onCreate is released in onDestroy.
 */
package co.mz.etickets.cashout

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.mz.etickets.R
import java.text.NumberFormat
import java.util.Locale

class RetirarSucessoActivity : AppCompatActivity() {

    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retirar_sucesso)

        val txtCliente = findViewById<TextView>(R.id.txtCliente)
        val txtQr = findViewById<TextView>(R.id.txtQr)
        val txtValorRetirado = findViewById<TextView>(R.id.txtValorRetirado)
        val txtValorRestante = findViewById<TextView>(R.id.txtValorRestante)

        // Recebe dados via Intent (passados pela tela anterior)
        var cliente = intent.getStringExtra("cliente") ?: "0"
        var qr = intent.getStringExtra("qr") ?: "0"
        var valorRetirado = intent.getStringExtra("valorRetirado") ?: "0"
        var valorRestante = intent.getStringExtra("valorRestante") ?: "0"

        // Formata valores (opcional, se vier em string numérica)
        val formatter = NumberFormat.getCurrencyInstance(Locale("pt", "MZ"))
        valorRetirado = try {
            formatter.format(valorRetirado.toDouble())
        } catch (e: Exception) {
            valorRetirado
        }
        valorRestante = try {
            formatter.format(valorRestante.toDouble())
        } catch (e: Exception) {
            valorRestante
        }

        // Atualiza UI com cliente, QR, valor retirado e saldo restante
        txtCliente.text = cliente
        txtQr.text = qr
        txtValorRetirado.text = "Retirado: $valorRetirado"
        txtValorRestante.text = "Saldo Atual: $valorRestante"

        // Som de sucesso
        mediaPlayer = MediaPlayer.create(this, R.raw.success_sound)
        mediaPlayer?.start()

        // Botão "Sair"
        val btnSair = findViewById<Button>(R.id.btnSair)
        btnSair.setOnClickListener {
            finish() // fecha a activity
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting the field to null after release keeps the released player from being used again.
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
