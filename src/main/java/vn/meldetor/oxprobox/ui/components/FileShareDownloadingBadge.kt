/*
 * Draws a pill-shaped row holding an indeterminate spinner and a fixed status message in theme
 * colors. The caller's modifier comes first in the chain, so any size or placement it sets applies
 * outside the clipping, border and padding added here.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary

/**
 * Huy hiệu nhỏ hiển thị khi đang nhận file từ điện thoại.
 */
@Composable
fun FileShareDownloadingBadge(modifier: Modifier = Modifier) {
    // Clip comes before background so the fill follows the 24dp corners. The border reuses the
    // same shape. Padding comes last so it insets the content inside the border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(OxSurface)
            .border(BorderStroke(1.dp, OxBorder), RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no progress value passed, the indicator spins without end rather than showing a
        // percentage.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = OxRed,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(10.dp))
        // The message is a fixed string, so the badge shows no file name or progress amount.
        Text(
            text = "Đang nhận file từ điện thoại...",
            color = OxTextPrimary,
            fontSize = 13.sp
        )
    }
}
