// Device stand-in for the camera's decoder: hands a decoded code to a DecoratedBarcodeView the way
// its decoder thread does (a zxing_decode_succeeded message to the view's result handler), so the
// screen's own callback runs. Shared by the tests and the console.
package co.mz.etickets.stubs

import android.os.Handler
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Each code arrives as a QR_CODE lacking the source frame a real decode carries.
 */
object Camera {
    fun decode(view: DecoratedBarcodeView, code: String) {
        val field = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }
        val handler = field.get(view.barcodeView) as Handler
        val result = BarcodeResult(Result(code, code.toByteArray(), null, BarcodeFormat.QR_CODE), null)
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget()
    }
}
