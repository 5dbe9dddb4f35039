/*
 * Draws a QR bitmap centered in a square box and overlays red L-shaped marks at the box's four
 * corners, on a canvas that fills the same box. The box side is the QR size plus twice
 * QrFrameInset, so the inset alone sets how far the marks sit from the image.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vn.meldetor.oxprobox.ui.theme.OxRed

/**
 * QR Code component với khung góc màu đỏ bao quanh
 */
@Composable
fun QrCodeWithFrame(
    qrBitmap: ImageBitmap,
    qrSize: Dp,
    modifier: Modifier = Modifier,
) {
    // With qrSize 200.dp and an inset of 0.dp the box is 200.dp square, so the image fills it and
    // the corner marks land on the image's edges.
    Box(
        modifier = modifier
            .size(qrSize + QrFrameInset * 2),
        contentAlignment = Alignment.Center
    ) {
        // QR Code
        Image(
            bitmap = qrBitmap,
            contentDescription = "Mã QR kết nối",
            modifier = Modifier.size(qrSize),
        )
        
        // Corner frame only
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Each line is stroked centered on its path, so half of the 4.dp width, plus the round
            // caps, extends past the box edges.
            val strokeWidth = 4.dp.toPx()
            val cornerLength = 20.dp.toPx()
            val w = size.width
            val h = size.height
            
            // Top-left corner
            drawLine(OxRed, Offset(0f, 0f), Offset(cornerLength, 0f), strokeWidth, cap = StrokeCap.Round)
            // Each corner is two lines meeting at the corner point, one along each edge, each
            // cornerLength long.
            drawLine(OxRed, Offset(0f, 0f), Offset(0f, cornerLength), strokeWidth, cap = StrokeCap.Round)
            
            // Top-right corner
            drawLine(OxRed, Offset(w - cornerLength, 0f), Offset(w, 0f), strokeWidth, cap = StrokeCap.Round)
            drawLine(OxRed, Offset(w, 0f), Offset(w, cornerLength), strokeWidth, cap = StrokeCap.Round)
            
            // Bottom-left corner
            drawLine(OxRed, Offset(0f, h - cornerLength), Offset(0f, h), strokeWidth, cap = StrokeCap.Round)
            drawLine(OxRed, Offset(0f, h), Offset(cornerLength, h), strokeWidth, cap = StrokeCap.Round)
            
            // Bottom-right corner
            drawLine(OxRed, Offset(w - cornerLength, h), Offset(w, h), strokeWidth, cap = StrokeCap.Round)
            drawLine(OxRed, Offset(w, h - cornerLength), Offset(w, h), strokeWidth, cap = StrokeCap.Round)
        }
    }
}

/**
 * Zero keeps the box the same size as the image; a positive value adds that margin on every side.
 */
private val QrFrameInset = 0.dp
