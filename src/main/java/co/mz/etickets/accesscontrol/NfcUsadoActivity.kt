/*
 * Signals a card that was already used, with the same sound and vibration as the invalid-card
 * screen. It then fills six text views with ticket details taken from string extras of the intent
 * that launched it.
 */
package co.mz.etickets.accesscontrol

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.mz.etickets.R

class NfcUsadoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_usado)

        // Som de erro
        val mp = MediaPlayer.create(this, R.raw.error_sound)
        mp.start()
        // The player releases itself after playback, so nothing else has to hold or free it.
        mp.setOnCompletionListener { it.release() }

        // Vibração
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Waits 0 ms, vibrates for 200 ms, pauses for 100 ms and vibrates for 300 ms, without
            // repeating; older APIs take the same pattern through the deprecated call.
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 200, 100, 300), -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(longArrayOf(0, 200, 100, 300), -1)
        }

        val txtComprador = findViewById<TextView>(R.id.txtComprador)
        val txtItem = findViewById<TextView>(R.id.txtItem)
        val txtCodigo = findViewById<TextView>(R.id.txtCodigo)
        val txtPreco = findViewById<TextView>(R.id.txtPreco)
        val txtScannedBy = findViewById<TextView>(R.id.txtScannedBy)
        val txtScanTime = findViewById<TextView>(R.id.txtScanTime)

        // A missing extra yields null, which the TextView shows as empty text, so the caller must
        // supply all six keys for a full screen.
        txtComprador.text = intent.getStringExtra("comprador")
        txtItem.text = intent.getStringExtra("item")
        txtCodigo.text = intent.getStringExtra("codigo")
        txtPreco.text = intent.getStringExtra("preco")
        txtScannedBy.text = intent.getStringExtra("scanned_by")
        txtScanTime.text = intent.getStringExtra("scan_time")
    }
}
