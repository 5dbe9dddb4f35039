/*
 * Draws confirmLabel as text at 15 sp times scale, so a scale of 1.2 gives 18 sp; the RowScope
 * argument goes unused.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class CustomGreetingConfirmLabel(
    private val confirmLabel: String,
    private val scale: Float
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(confirmLabel, fontSize = (15 * scale).sp)
    }
}
