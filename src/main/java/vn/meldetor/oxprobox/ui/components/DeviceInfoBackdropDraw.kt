package vn.meldetor.oxprobox.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import vn.meldetor.oxprobox.ui.theme.OxBackground

/** Paints the background colour behind the QR pane, at its scaled width and over the full height. */
internal class DeviceInfoBackdropDraw(
    private val scale: Float
) : (DrawScope) -> Unit {
    /**
     * toPx needs the density from DrawScope. The width is QR_PANE_WIDTH times scale, and the
     * height covers the whole drawing area.
     */
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawRect(
            color = OxBackground,
            topLeft = Offset.Zero,
            size = Size(with(drawScope) { QR_PANE_WIDTH.toPx() } * scale, drawScope.size.height)
        )
    }
}
