/*
 * Draws a fixed label whose font size scales from a 19 sp base.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ChooseFileLabel(scale: Float) {
    // For example, scale 1.5 gives 28.5 sp.
    Text("Chọn file", fontSize = (19 * scale).sp)
}
