/*
 * Confirms a completed top-up by showing the recharged amount and the new balance, both passed as
 * intent string extras and formatted as Mozambican currency, then plays a success sound. The
 * MediaPlayer created in onCreate is released in onDestroy, and the Sair button closes the screen.
 */
package co.mz.etickets.topup

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.mz.etickets.R
import java.text.NumberFormat
import java.util.Locale

class RecargaSucessoActivity : AppCompatActivity() {

    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recarga_sucesso)

        val txtValorRecarregado = findViewById<TextView>(R.id.txtValorRecarregado)
        val txtSaldoAtual = findViewById<TextView>(R.id.txtSaldoAtual)
        val icCheck = findViewById<ImageView>(R.id.icCheck) // Recupera o ícone

        // A missing extra falls back to "0", which shows as a zero amount.
        val valorRecarregado = intent.getStringExtra("valorRecarregado") ?: "0"
        val saldoAtual = intent.getStringExtra("saldoAtual") ?: "0"

        // Formatador de moeda para Português de Moçambique (Meticais)
        val format = NumberFormat.getCurrencyInstance(Locale("pt", "MZ"))

        val valorFormatado = try { format.format(valorRecarregado.toDouble()) } catch (e: Exception) { valorRecarregado }
        val saldoFormatado = try { format.format(saldoAtual.toDouble()) } catch (e: Exception) { saldoAtual }

        txtValorRecarregado.text = "Recarregado: $valorFormatado"
        txtSaldoAtual.text = "Saldo Atual: $saldoFormatado"

        // Toca o som
        mediaPlayer = MediaPlayer.create(this, R.raw.success_sound)
        // MediaPlayer.create returns null when the sound cannot be prepared, so the ?. call skips
        // playback.
        mediaPlayer?.start()

        // Botão Sair
        findViewById<Button>(R.id.btnSair).setOnClickListener {
            // Fecha a activity e volta para a anterior na hierarquia
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // É muito importante liberar o player para não consumir memória do dispositivo
        mediaPlayer?.release()
        // Clearing the field stops a second release of the same player.
        mediaPlayer = null
    }
}
