/*
 * Draws a dialog card inside a BoxWithConstraints. It first places a zero-size focusable box that
 * serves as the focus target for keyboard dismissal. It then draws a rounded, scrollable column
 * capped to the available space, holding a title row with a close icon, an optional description, a
 * spacer and the caller's content. Tapping the card background moves focus away and hides the
 * keyboard, while the close icon calls onDismiss. Every size is multiplied by scale.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.meldetor.oxprobox.ui.components.dismissKeyboard
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondary

/**
 * Box: canh + nền + padding + card action.
 */
internal class HomeActionDialogContent(
    private val dismissFocusRequester: FocusRequester,
    private val dialogMaxWidth: Dp,
    private val anchorToTop: Boolean,
    private val scale: Float,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val description: String?,
    private val contentSpacing: Float,
    private val content: @Composable ColumnScope.() -> Unit,
    private val title: String,
    private val onDismiss: () -> Unit
) {

    /**
     * Operator invoke lets the caller write content(this) inside BoxWithConstraints; maxWidth and
     * maxHeight come from that scope.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Gives dismissFocusRequester an invisible node to attach to, so focus can leave a text
        // field without a visible element. Compose throws if a requester is asked for focus while
        // it is not attached, so this box must stay composed.
        Box(
            modifier = Modifier
                .size(0.dp)
                .focusRequester(dismissFocusRequester)
                .focusable()
        )
        // The width is the smaller of 90% of the space and the cap. For example, with maxWidth
        // 400dp and dialogMaxWidth 320dp, 360dp vs 320dp gives 320dp.
        val dialogWidth = minOf(
            boxScope.maxWidth * 0.9f,
            dialogMaxWidth
        )
        // Modifier order matters here. The top padding comes before width, so it offsets the card
        // from outside. clip comes before background, so the corners are rounded. The inner
        // padding comes after verticalScroll, so it scrolls with the content. The height cap is
        // 85% of maxHeight, for example 680dp of 800dp, and anything taller scrolls.
        val dialogModifier = Modifier
            .padding(top = if (anchorToTop) (24.dp * scale) else 0.dp)
            .width(dialogWidth)
            .heightIn(max = boxScope.maxHeight * 0.85f)
            .clip(RoundedCornerShape(20.dp * scale))
            .background(OxSurface)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    dismissKeyboard(
                        dismissFocusRequester,
                        focusManager,
                        keyboardController
                    )
                }
            )
            .verticalScroll(rememberScrollState())
            .padding(28.dp * scale)

        Column(
            modifier = dialogModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title takes weight(1f), so a long title wraps instead of pushing the close icon
            // off the row's end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = title,
                    color = OxTextPrimary,
                    fontSize = (17 * scale).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The icon's own clickable consumes the tap, so only onDismiss runs and not the
                // card's keyboard-dismiss handler.
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "Đóng",
                    tint = OxTextSecondary,
                    modifier = Modifier
                        .size(22.dp * scale)
                        .clickable { onDismiss() }
                )
            }
            // The 6dp gap is added only when a description exists, so there is no stray space
            // without one.
            if (description != null) {
                Spacer(Modifier.height(6.dp * scale))
                Text(description, color = OxTextSecondary, fontSize = (13 * scale).sp)
            }
            // contentSpacing is a plain float, scaled and then converted to dp. For example, 16 ×
            // 1.25 gives 20dp.
            Spacer(Modifier.height((contentSpacing * scale).dp))
            // Runs in this Column's scope, so it inherits start alignment, the scrolling and the
            // height cap.
            content()
        }
    }
}
