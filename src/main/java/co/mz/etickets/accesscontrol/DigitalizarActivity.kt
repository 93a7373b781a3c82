/*
 * Validates event tickets from two inputs: a hardware reader that types into a text field, and a
 * camera barcode view. Both inputs end in validarBilhete, which asks the API about the code and
 * opens a valid, used or invalid result screen. The processandoLeitura flag lets only one lookup
 * run at a time, and it is cleared on API error or when the activity resumes after a result
 * screen. The session preferences must hold isLogged and a nonzero event_id, or the activity
 * finishes before scanning starts. The cameraLigada flag decides whether onPause and onResume
 * pause and resume the barcode view.
 */
package co.mz.etickets.accesscontrol

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.mz.etickets.R
import co.mz.etickets.login.LoginActivity
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DigitalizarActivity : AppCompatActivity() {

    private lateinit var txtScanner: EditText
    lateinit var barcodeView: DecoratedBarcodeView

    var cameraLigada = false
    private var flashLigado = false

    /**
     * Set true by either input before a lookup starts. Only onResume and the API error branch set
     * it back to false; the result screens leave it set until this activity comes to the front
     * again.
     */
    var processandoLeitura = false

    /**
     * Created with the activity on the main thread, so posted runnables run there and can touch
     * txtScanner directly.
     */
    private val handler = Handler()
    /**
     * The pending debounce task, kept so the next text change can cancel it.
     */
    private var runnable: Runnable? = null
    private var eventId: Int = 0

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("user_session_etickets", Context.MODE_PRIVATE)
        val isLogged = prefs.getBoolean("isLogged", false)

        if (!isLogged) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_digitalizar)

        txtScanner = findViewById(R.id.txtScanner)
        barcodeView = findViewById(R.id.barcodeScanner)
        barcodeView.visibility = View.GONE

        val btnCamera = findViewById<ImageView>(R.id.btnCamera)
        val btnFlash = findViewById<ImageView>(R.id.btnFlash)
        val btnVoltar = findViewById<ImageView>(R.id.btnVoltar)

        barcodeView.setStatusText("")

        // A missing key falls back to "0", which becomes 0 and is rejected just below.
        eventId = prefs.getString("event_id", "0")?.toInt() ?: 0

        if (eventId == 0) {
            Toast.makeText(this, "Evento inválido. Faça login novamente.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        txtScanner.requestFocus()

        txtScanner.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {

                // Example: "ABC123\r\n" with a trailing NUL becomes "ABC123".
                val codigo = s.toString()
                    .replace("\u0000", "")   // remove char vazio
                    .replace("?", "")
                    .replace("\n", "")
                    .replace("\r", "")
                    .trim()

                // Clearing the field also lands here, so an empty field never schedules a lookup.
                if (codigo.isEmpty()) return

                // This is a debounce: each new character cancels the pending task, so a reader
                // typing "A", "B", "C" within 250 ms queues a single task that validates "ABC".
                runnable?.let { handler.removeCallbacks(it) }

                runnable = Runnable {

                    // This clears the field, also for a code dropped below, which fires
                    // afterTextChanged again. The empty text returns early, so no new runnable is
                    // queued.
                    txtScanner.setText("")   // limpa logo

                    // A code that arrives while a lookup is in flight is dropped, after the field
                    // has already been cleared.
                    if (processandoLeitura) return@Runnable

                    processandoLeitura = true

                    validarBilhete(codigo)

                }

                // The code is validated only after 250 ms pass with no further text change.
                handler.postDelayed(runnable!!, 250)
            }

        })

        // Turning the camera off pauses the preview and moves focus back to the field, so the
        // hardware reader keeps working.
        btnCamera.setOnClickListener {

            if (cameraLigada) {

                barcodeView.pause()
                barcodeView.visibility = View.GONE

                cameraLigada = false
                txtScanner.requestFocus()   // volta foco pro leitor

                Toast.makeText(this, "Câmera desligada", Toast.LENGTH_SHORT).show()

            } else {

                barcodeView.visibility = View.VISIBLE

                cameraLigada = true
                // The flag must be set before this call, because iniciarScanner returns early when
                // cameraLigada is false.
                iniciarScanner()

                Toast.makeText(this, "Câmera ligada", Toast.LENGTH_SHORT).show()
            }
        }

        btnFlash.setOnClickListener {

            // Presses are ignored while the preview is off.
            if (!cameraLigada) return@setOnClickListener

            flashLigado = !flashLigado

            if (flashLigado) {
                barcodeView.setTorchOn()
            } else {
                barcodeView.setTorchOff()
            }
        }

        btnVoltar.setOnClickListener {
            val intent = Intent(this, AccessControlHomeActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the back stack, so the home screen becomes the only
            // activity.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        // The permission is asked on every launch, whether or not the camera is turned on; request
        // code 100 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                100
            )
        }
    }

    private fun iniciarScanner() {

        if (!cameraLigada) return

        barcodeView.resume()

        // The callback fires for each decoded frame. The flag check makes repeated frames of the
        // same code during a lookup do nothing, and pausing stops further decoding until an error
        // or onResume resumes it.
        barcodeView.decodeContinuous { result: BarcodeResult ->

            if (processandoLeitura) return@decodeContinuous

            // A result without text is skipped and the flag stays false.
            val codigo = result.text ?: return@decodeContinuous

            processandoLeitura = true

            barcodeView.pause()

            validarBilhete(codigo)
        }
    }

    private fun validarBilhete(qrCode: String) {

        // The network call runs on IO, and each UI step switches to Main with withContext.
        lifecycleScope.launch(Dispatchers.IO) {

            try {

                val response = ApiClient.api.validarBilhete(
                    ValidateRequest(
                        eventId,
                        qrCode
                    )
                )

                withContext(Dispatchers.Main) {

                    // "ok" opens the valid screen with ticket details, "used" also passes who
                    // scanned it and when, and any other status opens the invalid screen without
                    // extras.
                    when (response.status) {

                        "ok" -> {

                            val intent = Intent(this@DigitalizarActivity, BilheteValidoActivity::class.java)
                            // When data is null, ticket_id falls back to 0 while the other extras
                            // go through as null.
                            intent.putExtra("ticket_id", response.data?.ticket_id ?: 0)
                            intent.putExtra("codigo", response.data?.ticket_codigo)
                            intent.putExtra("comprador", response.data?.holder_name)
                            intent.putExtra("item", response.data?.item_nome)
                            intent.putExtra("preco", response.data?.item_preco)
                            startActivity(intent)
                        }

                        "used" -> {
                            val intent = Intent(this@DigitalizarActivity, BilheteUsadoActivity::class.java)
                            intent.putExtra("comprador", response.data?.holder_name)
                            intent.putExtra("item", response.data?.item_nome)
                            intent.putExtra("codigo", response.data?.ticket_codigo)
                            intent.putExtra("preco", response.data?.item_preco)
                            intent.putExtra("scanned_by", response.data?.ticket_scanned_by_name)
                            intent.putExtra("scan_time", response.data?.scan_time)
                            startActivity(intent)
                        }

                        else -> {
                            val intent = Intent(this@DigitalizarActivity, BilheteInvalidoActivity::class.java)
                            startActivity(intent)
                        }
                    }
                }

            } catch (e: Exception) {

                // Any failure of the call or of building the screens shows a toast, then clears
                // the flag and resumes the camera so the next code is accepted.
                withContext(Dispatchers.Main) {

                    Toast.makeText(
                        this@DigitalizarActivity,
                        "Erro ao conectar com API",
                        Toast.LENGTH_LONG
                    ).show()

                    processandoLeitura = false

                    if (cameraLigada) barcodeView.resume()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 100) {

            // When the user grants permission at launch, the camera is usually still off, so
            // iniciarScanner returns without opening the preview.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                iniciarScanner()

            } else {

                Toast.makeText(
                    this,
                    "Ative a câmera nas configurações",
                    Toast.LENGTH_LONG
                ).show()

                // When permission is denied, the camera state is reset so the flash button and the
                // lifecycle callbacks leave the barcode view alone.
                cameraLigada = false
                barcodeView.visibility = View.GONE
            }
        }
    }

    override fun onResume() {

        super.onResume()

        // Coming back from a result screen lands here, which re-enables both inputs for the next
        // ticket.
        processandoLeitura = false

        txtScanner.requestFocus() // garante leitor ativo

        if (cameraLigada) {
            // This restarts a preview that onPause or a decode paused.
            barcodeView.resume()
        }
    }

    override fun onPause() {

        super.onPause()

        // The preview is paused while the activity is not in the foreground.
        if (cameraLigada) {
            barcodeView.pause()
        }
    }
}
