/*
 * Shows the successful pairing screen, and its button returns to DigitalizarActivity and then
 * finishes this screen.
 */
package co.mz.etickets.accesscontrol

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import co.mz.etickets.R

class BilheteValidadoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bilhete_validado)

        val btn = findViewById<Button>(R.id.btnContinuar)

        btn.setOnClickListener {

            val intent = Intent(
                this,
                DigitalizarActivity::class.java
            )

            // CLEAR_TOP removes any activities above an existing DigitalizarActivity instead of
            // adding another copy.
            intent.flags =

                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP

            startActivity(intent)

            finish()
        }
    }
}
