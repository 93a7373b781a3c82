/*
 * Validates event tickets by reading a code either from a text field that an external scanner
 * types into or from the camera barcode view, then sending it with the session's event id to the
 * API. On start it needs a logged-in session and a nonzero stored event id, otherwise it leaves.
 * Both input paths set processandoLeitura before calling validarBilhete, so later codes are
 * ignored until onResume or a failed call clears it. The API status picks which result activity
 * opens. The camera only decodes while cameraLigada is true, and it is paused and resumed with the
 * activity lifecycle.
 */
import android.Manifest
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.mz.etickets.R
import co.mz.etickets.accesscontrol.AccessControlHomeActivity
import co.mz.etickets.accesscontrol.ApiClient
import co.mz.etickets.accesscontrol.BilheteInvalidoActivity
import co.mz.etickets.accesscontrol.BilheteUsadoActivity
import co.mz.etickets.accesscontrol.BilheteValidoActivity
import co.mz.etickets.accesscontrol.ValidateRequest
import co.mz.etickets.login.LoginActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupDigitalizarActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var txtScanner: EditText
    lateinit var barcodeView: DecoratedBarcodeView

    private var flashLigado = false
    var cameraLigada = false
    /**
     * Guard shared by both input paths. It is true from the moment a code is accepted until
     * onResume or a failed API call resets it, so repeated frames or keystrokes don't send
     * duplicate requests.
     */
    var processandoLeitura = false

    private var eventId: Int = 0

    /**
     * Built during construction on the main thread, so posted runnables run on the UI thread,
     * where the text field and barcode view can be touched.
     */
    private val handler = Handler()
    /**
     * Pending debounce task for the text field, kept so each new change can cancel the previous
     * one.
     */
    private var runnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ---------------- LOGIN ----------------
        prefs = getSharedPreferences("user_session_etickets", MODE_PRIVATE)
        val isLogged = prefs.getBoolean("isLogged", false)

        // Without a saved session the user is sent to login and the rest of setup is skipped, so
        // no view is bound.
        if (!isLogged) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // ---------------- XML ----------------
        setContentView(R.layout.activity_digitalizar)

        txtScanner = findViewById(R.id.txtScanner)
        barcodeView = findViewById(R.id.barcodeScanner)
        // The camera view stays hidden until the camera button turns it on.
        barcodeView.visibility = View.GONE

        val btnCamera: ImageView = findViewById(R.id.btnCamera)
        val btnFlash: ImageView = findViewById(R.id.btnFlash)
        val btnVoltar: ImageView = findViewById(R.id.btnVoltar)

        barcodeView.setStatusText("")

        // ---------------- EVENT ID ----------------
        val eventIdStr = prefs.getString("event_id", "0")
        // A missing key yields "0" and so an eventId of 0, which the next check rejects.
        eventId = eventIdStr?.toInt() ?: 0

        if (eventId == 0) {
            Toast.makeText(this, "Evento inválido. Faça login novamente.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // ---------------- LEITOR VIA CAMPO DE TEXTO ----------------
        txtScanner.requestFocus()

        txtScanner.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {

                // Strips NUL, '?', line breaks and surrounding spaces; e.g. "AB12\r\n" becomes
                // "AB12".
                val data = s.toString()
                    .replace("\u0000", "")
                    .replace("?", "")
                    .replace("\n", "")
                    .replace("\r", "")
                    .trim()

                // This early return also ignores the change caused by setText("") inside the
                // runnable below, so clearing the field never schedules a validation.
                if (data.isEmpty()) return

                // Each change cancels the pending task and posts a new one 250 ms out. Only the
                // text present after 250 ms without further input is validated, so a code typed as
                // 10 characters 20 ms apart fires once with all 10.
                runnable?.let { handler.removeCallbacks(it) }

                // Aguarda o fim da entrada antes de validar
                runnable = Runnable {
                    // Checked when the task runs, not when it is posted, so input that arrives
                    // while a request is in flight is dropped.
                    if (!processandoLeitura) {
                        processandoLeitura = true
                        txtScanner.setText("")
                        validarBilhete(data)
                    }
                }

                handler.postDelayed(runnable!!, 250)
            }
        })

        // ---------------- BOTÃO CAMERA ----------------
        btnCamera.setOnClickListener {
            // Turning the camera off pauses decoding and gives focus back to the text field, so
            // the external scanner keeps working.
            if (cameraLigada) {
                barcodeView.pause()
                barcodeView.visibility = View.GONE
                cameraLigada = false

                txtScanner.requestFocus()

                Toast.makeText(this, "Câmera desligada", Toast.LENGTH_SHORT).show()

            } else {
                barcodeView.visibility = View.VISIBLE
                // Must be set before iniciarScanner, which returns early while cameraLigada is
                // false.
                cameraLigada = true
                iniciarScanner()

                Toast.makeText(this, "Câmera ligada", Toast.LENGTH_SHORT).show()
            }
        }

        // ---------------- BOTÃO FLASH ----------------
        btnFlash.setOnClickListener {
            // The torch can only be toggled while the camera is on.
            if (!cameraLigada) return@setOnClickListener

            flashLigado = !flashLigado

            if (flashLigado) {
                barcodeView.setTorchOn()
            } else {
                barcodeView.setTorchOff()
            }
        }

        // ---------------- BOTÃO VOLTAR ----------------
        btnVoltar.setOnClickListener {
            val i = Intent(this, AccessControlHomeActivity::class.java)
            // Clearing the task leaves the home screen as the only activity, so this screen cannot
            // be returned to with back.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i)
            finish()
        }

        // ---------------- PERMISSÃO CAMERA ----------------
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {

            // Request code 100 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                100
            )
        }
    }

    // ================= INICIAR SCANNER =================
    private fun iniciarScanner() {
        if (!cameraLigada) return

        // Resumes the preview, then installs a continuous decode callback. The first non-null
        // result while idle sets the guard, pauses the view so no more frames are decoded, and
        // validates. The view stays paused until onResume or the error path resumes it.
        barcodeView.resume()

        barcodeView.decodeContinuous { result ->
            if (processandoLeitura) return@decodeContinuous

            result.text?.let { qr ->
                processandoLeitura = true
                barcodeView.pause()
                validarBilhete(qr)
            }
        }
    }

    // ================= VALIDAR QR =================
    private fun validarBilhete(qrCode: String) {
        // The network call runs on IO, and the code switches to Main for UI work. For "ok" or
        // "used" it opens the matching result screen with ticket fields from response.data. Absent
        // data passes nulls, except ticket_id, which falls back to 0. Any other status opens the
        // invalid screen with no extras. The guard is not cleared in these branches; onResume
        // clears it when this screen comes back to the front.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = ApiClient.api

                val response = api.validarBilhete(ValidateRequest(eventId, qrCode))

                withContext(Dispatchers.Main) {
                    when (response.status) {
                        "ok" -> {
                            val intent = Intent(this@BackupDigitalizarActivity, BilheteValidoActivity::class.java)
                            intent.putExtra("ticket_id", response.data?.ticket_id ?: 0)
                            intent.putExtra("codigo", response.data?.ticket_codigo)
                            intent.putExtra("comprador", response.data?.holder_name)
                            intent.putExtra("item", response.data?.item_nome)
                            intent.putExtra("preco", response.data?.item_preco)
                            startActivity(intent)
                        }
                        "used" -> {
                            val intent = Intent(this@BackupDigitalizarActivity, BilheteUsadoActivity::class.java)
                            intent.putExtra("comprador", response.data?.holder_name)
                            intent.putExtra("item", response.data?.item_nome)
                            intent.putExtra("codigo", response.data?.ticket_codigo)
                            intent.putExtra("preco", response.data?.item_preco)
                            intent.putExtra("scanned_by", response.data?.ticket_scanned_by_name)
                            intent.putExtra("scan_time", response.data?.scan_time)
                            startActivity(intent)
                        }
                        else -> {
                            val intent = Intent(this@BackupDigitalizarActivity, BilheteInvalidoActivity::class.java)
                            startActivity(intent)
                        }
                    }
                }

            } catch (e: Exception) {
                // Any exception from the call or from handling the response lands here. The guard
                // is reset and the camera resumed, so a code can be read again right away.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@BackupDigitalizarActivity, "Erro ao conectar com API", Toast.LENGTH_LONG).show()
                    processandoLeitura = false
                    if (cameraLigada) barcodeView.resume()
                }
            }
        }
    }

    // ================= PERMISSÃO =================
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only code 100, requested in onCreate, is handled. On grant, iniciarScanner does nothing
        // unless the camera was already switched on.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                iniciarScanner()
            } else {
                Toast.makeText(this, "Ative a câmera nas configurações", Toast.LENGTH_LONG).show()
                cameraLigada = false
                barcodeView.visibility = View.GONE
            }
        }
    }

    // ================= LIFECYCLE =================
    override fun onResume() {
        super.onResume()
        // This reset is what re-enables reading after a result activity closes and this screen
        // returns to the front.
        processandoLeitura = false
        txtScanner.requestFocus()

        if (cameraLigada) {
            barcodeView.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while another screen, such as a result screen, is in front.
        if (cameraLigada) {
            barcodeView.pause()
        }
    }
}
