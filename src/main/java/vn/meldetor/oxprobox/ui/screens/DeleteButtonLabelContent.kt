/*
 * Composable row content that shows a fixed label at 15 sp times scale, for example 22.5 sp at
 * scale 1.5.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.DeleteButtonLabelContent(
    scale: Float,
) {
    Text(
        text = "Xoá",
        fontSize = (15 * scale).sp,
    )
}
