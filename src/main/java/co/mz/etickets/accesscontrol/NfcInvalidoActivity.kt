/*
 * Signals an invalid card by showing its layout, playing the error sound once and vibrating in two
 * short pulses.
 */
package co.mz.etickets.accesscontrol

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.appcompat.app.AppCompatActivity
import co.mz.etickets.R

class NfcInvalidoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_invalido)

        val mp = MediaPlayer.create(this, R.raw.error_sound)
        mp.start()
        // Releasing the player once playback completes frees it without keeping a reference to it.
        mp.setOnCompletionListener { it.release() }

        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The timings wait 0 ms, vibrate for 200 ms, pause for 100 ms and vibrate for 300 ms;
            // -1 means the pattern does not repeat. API 26 and later need VibrationEffect.
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 200, 100, 300), -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(longArrayOf(0, 200, 100, 300), -1)
        }
    }
}
