/*
 * Lays out the QR payment dialog card inside the caller's BoxWithConstraintsScope, so its size
 * follows the space available. The card is capped at 85% of the width (at most 600dp) and 95% of
 * the height, and its content scrolls when taller than that. scale multiplies every padding,
 * spacer, icon size and font size. The QR pane's height cap is computed here and passed to
 * QrPaymentView, and the close icon runs onDismiss.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondaryStrong

/** Content of the QR payment dialog: a title row with a close button, the QR code and a note below it. */
private class QrPaymentBoxContent(
    private val scale: Float,
    private val result: QrResult,
    private val note: String,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Caps the QR pane at 60% of the available height and never above 260dp. For example, a
        // maxHeight of 300dp gives 180dp, while 600dp gives 260dp.
        val maxPaneHeight = minOf(scope.maxHeight * 0.6f, 260.dp)

        val widthModifier = Modifier
            .width(minOf(scope.maxWidth * 0.85f, 600.dp))
            .heightIn(max = scope.maxHeight * 0.95f)

        // Clip comes before background so the surface fills only the rounded shape. The height
        // limit sits before verticalScroll, so tall content scrolls inside the card instead of
        // overflowing. Padding after the scroll moves with the content.
        val cardModifier = widthModifier
            .clip(RoundedCornerShape(20.dp))
            .background(OxSurface)
            .verticalScroll(rememberScrollState())
            .padding(30.dp * scale)

        Column(
            modifier = cardModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) gives the title the remaining row width, so a long title wraps and
                // the close icon stays at the right edge.
                Text(
                    text = "Quét mã để thanh toán",
                    fontSize = (21 * scale).sp,
                    fontWeight = FontWeight.Bold,
                    color = OxTextPrimary,
                    modifier = Modifier.weight(1f)
                )

                // The whole icon, 28dp times scale, is the tap target.
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "Đóng",
                    tint = OxTextPrimary,
                    modifier = Modifier
                        .size(28.dp * scale)
                        .clickable(onClick = onDismiss)
                )
            }

            Spacer(modifier = Modifier.height(20.dp * scale))

            QrPaymentView(result, maxPaneHeight, scale)

            Spacer(modifier = Modifier.height(15.dp * scale))

            Text(
                text = note,
                fontSize = (16 * scale).sp,
                color = OxTextSecondaryStrong
            )
        }
    }
}
