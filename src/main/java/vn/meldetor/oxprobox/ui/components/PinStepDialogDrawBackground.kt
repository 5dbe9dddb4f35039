/*
 * Fills a rectangle from the draw origin in the theme background colour, as wide as the info pane
 * times the scale.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import vn.meldetor.oxprobox.ui.theme.OxBackground

// Paints the info pane area, scaled horizontally, over the full height.
internal class PinStepDialogDrawBackground(private val scale: Float) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawRect(
            color = OxBackground,
            size = Size(
                width = with(drawScope) { INFO_PANE_WIDTH.toPx() } * scale,
                height = drawScope.size.height,
            ),
        )
    }
}
