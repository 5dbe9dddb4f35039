package vn.meldetor.oxprobox.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

/** Payload for the pairing QR ("connect" with the pairing code). */
fun buildConnectQrPayload(pairingCode: String): String =
    JSONObject()
        .put("type", "connect")
        .put("code", pairingCode)
        .toString()

/** Payload for the device info QR ("info" with the device id). */
fun buildInfoQrPayload(deviceId: String): String =
    JSONObject()
        .put("type", "info")
        .put("deviceId", deviceId)
        .toString()

/** Renders [content] as a square ImageBitmap of [sizePx] pixels for Compose display. */
fun generateQrCodeImageBitmap(content: String, sizePx: Int = 512): ImageBitmap {
    // The writer scales the code to fill sizePx by sizePx, so each module spans several pixels and
    // the bitmap needs no further scaling.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx)
    // RGB_565 has no alpha channel, which is enough for black and white and uses half the memory
    // of ARGB_8888.
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
    for (x in 0 until sizePx) {
        for (y in 0 until sizePx) {
            // At 512 px this makes 262,144 setPixel calls.
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }
    return bitmap.asImageBitmap()
}
