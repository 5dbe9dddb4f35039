/*
 * Each state pairs a display label with a text color and a background color; all three share
 * OxSurface as text color and differ only in background.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.ui.graphics.Color
import vn.meldetor.oxprobox.ui.theme.OxGreenOnline
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextSecondary

// ============ Status enum ============
internal enum class Status(val text: String, val color: Color, val background: Color) {
    ACTIVE("Còn hạn", OxSurface, OxGreenOnline),
    EXPIRED("Hết hạn", OxSurface, OxRed),
    UNKNOWN("Chưa có", OxSurface, OxTextSecondary)
}
