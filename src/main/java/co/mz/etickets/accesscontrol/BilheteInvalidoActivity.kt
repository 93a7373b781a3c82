/*
 * Gives feedback for an invalid ticket by playing an error sound and one vibration pattern, but
 * only after the session check passes. Otherwise it opens login and finishes before any sound or
 * vibration.
 */
package co.mz.etickets.accesscontrol

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.appcompat.app.AppCompatActivity
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity

class BilheteInvalidoActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)

        if (!prefs.getBoolean("isLogged", false)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_bilhete_invalido)
        // The completion listener releases the player once playback ends, freeing it without any
        // cleanup in onDestroy.
        val player = MediaPlayer.create(this, R.raw.error_sound)
        player.start()

        player.setOnCompletionListener {
            it.release()
        }

        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Values are in milliseconds: start after 0, vibrate 200, pause 100, vibrate 300, for 600
        // ms in total.
        val vibrationPattern = longArrayOf(
            0,     // inicial
            200,   // vibra
            100,   // pausa
            300    // vibra
        )

        // VibrationEffect exists from Android O on, and older versions use the deprecated
        // overload. A repeat index of -1 plays the pattern once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createWaveform(vibrationPattern, -1)
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(vibrationPattern, -1)
        }

    }
}
