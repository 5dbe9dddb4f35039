/*
 * Shows a full-screen, undimmed dialog for one step of a PIN flow. The dialog is a card split into
 * two parts: an info pane on the left with an icon, a title, an optional description and a
 * numbered step list, and a caller-supplied content column on the right. PinStepDialog composes
 * InfoPane, which draws one StepRow per step label, and currentStep decides which steps show as
 * completed, active or upcoming. Every size is multiplied by the caller's scale factor.
 * PinStepContent is a ready-made right-hand content with a heading, a six-box PinCodeField and an
 * error line.
 */
package vn.meldetor.oxprobox.ui.components

import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondaryStrong

/**
 * Dialog with an info pane (icon, title, description and steps) next to the
 * step's content. Tapping the dialog clears keyboard focus and hides the
 * keyboard.
 */
@Composable
fun PinStepDialog(
    @DrawableRes icon: Int,
    title: String,
    description: String?,
    scale: Float,
    onDismiss: () -> Unit,
    steps: List<String> = emptyList(),
    currentStep: Int = 0,
    content: @Composable ColumnScope.() -> Unit,
) {
    // remember keeps the same requester across recompositions, so each keyboard-dismiss call
    // targets one stable object.
    val dialogFocusRequester = remember { FocusRequester() }
    // dismissOnClickOutside is false, so a tap on the backdrop never closes the dialog and only
    // runs the keyboard handler; back presses still reach onDismiss. usePlatformDefaultWidth =
    // false lets the window grow past the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // In a Compose Dialog the content view's parent provides the window; the as? cast yields
        // null otherwise, and the LaunchedEffect below then changes nothing.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current
        // Builds the action that both pointer handlers call as dismissKeyboard(); this local name
        // shadows the top-level function of the same name.
        val dismissKeyboard = PinStepDialogDismissKeyboard(dialogFocusRequester, focusManager, keyboardController)
        // Let the dialog window fill the screen without dim or animation.
        LaunchedEffect(dialogWindow) {
            dialogWindow?.apply {
                // Zeroing the decor view's padding removes the inset around the content, so
                // MATCH_PARENT really reaches the screen edges.
                decorView.setPadding(0, 0, 0, 0)
                // The attributes are assigned back because window layout changes only take effect
                // when passed through setAttributes.
                attributes = attributes.apply {
                    dimAmount = 0f
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                    windowAnimations = 0
                }
            }
        }
        // imePadding shrinks this box while the keyboard is shown, so the centred card moves up
        // above it; this works together with decorFitsSystemWindows = false.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .padding(vertical = 15.dp * scale)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // The Final pass with requireUnconsumed = false sees a down even after a
                        // child, such as a text field or button, consumed it. Since this handler
                        // consumes nothing, children still get their taps. awaitEachGesture
                        // repeats this for every new gesture.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                        dismissKeyboard()
                    }
                },
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // Cap the card at 88% of the available height.
            val cappedHeight = (maxHeight * 0.88f).coerceAtMost(480.dp * scale)

            // Width is 90% of the available width but no more than 600dp × scale. Height follows
            // the cap above, with a second cap of 480dp × scale. For example, at scale 1 a
            // 500dp-tall space gives 440dp, while 700dp gives 616dp, which is capped to 480dp.
            Box(
                modifier = Modifier
                    .widthIn(max = 600.dp * scale)
                    .fillMaxWidth(0.90f)
                    .height(cappedHeight)
                    .clip(RoundedCornerShape(24.dp * scale))
                    .background(OxSurface)
                    .border(1.dp, OxBorder, RoundedCornerShape(24.dp * scale))
                    .pointerInput(Unit) {
                        // The card repeats the same non-consuming down listener, so taps anywhere
                        // on the card also drop focus and the keyboard.
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                            dismissKeyboard()
                        }
                    },
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The info pane has a fixed width, the divider takes 1dp, and the content
                        // column's weight(1f) takes all remaining width.
                        InfoPane(icon, title, description, steps, currentStep, scale)

                        Box(modifier = Modifier.fillMaxHeight().width(1.dp).background(OxBorder))

                        Column(
                            modifier = Modifier.fillMaxHeight().weight(1f).padding(horizontal = 35.dp * scale, vertical = 30.dp * scale),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // content runs in ColumnScope, so callers can use weight or align
                            // inside this padded, top-arranged column.
                            content()
                        }
                    }
                }

            }
        }
    }
}

/** Left info pane:
 * large icon, title, optional description, and steps. */
@Composable
private fun InfoPane(
    @DrawableRes icon: Int,
    title: String,
    description: String?,
    steps: List<String>,
    currentStep: Int,
    scale: Float,
) {
    // The pane width is INFO_PANE_WIDTH × scale. For example, at scale 0.8 it is 184dp, minus 20dp
    // padding on each side, leaving 144dp for the title, description and steps.
    Column(
        modifier = Modifier.width(INFO_PANE_WIDTH * scale).padding(horizontal = 25.dp * scale, vertical = 30.dp * scale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(90.dp * scale))
        Spacer(Modifier.height(18.dp * scale))
        Text(text = title, color = OxTextPrimary, fontSize = (22 * scale).sp, fontWeight = FontWeight.Bold)
        // A null description skips both its spacer and its text, so no empty gap is left under the
        // title.
        if (description != null) {
            Spacer(Modifier.height(5.dp * scale))
            Text(
                text = description,
                color = OxTextSecondaryStrong,
                fontSize = (14 * scale).sp,
                lineHeight = (20 * scale).sp,
            )
        }

        // With no steps, the 20dp spacer is left out too, so the pane ends at the title or
        // description.
        if (steps.isNotEmpty()) {
            Spacer(Modifier.height(20.dp * scale))
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp * scale),
                horizontalAlignment = Alignment.Start,
            ) {
                // Indexes are zero-based and are compared with currentStep unchanged.
                steps.forEachIndexed { index, stepLabel ->
                    StepRow(index, stepLabel, currentStep, scale)
                }
            }
        }
    }
}

/** One numbered step: a check for completed steps, a filled badge for the
 *  current one, and a dim outlined circle for upcoming ones. */
@Composable
private fun StepRow(index: Int, label: String, currentStep: Int, scale: Float,) {
    // Suppose there are three steps and currentStep = 1: index 0 is completed and shows a check,
    // index 1 is active and shows a filled "2" badge, and index 2 is upcoming and shows an
    // outlined "3". If currentStep is at or past the step count, every step shows as completed; if
    // it is negative, every step shows as upcoming.
    val completed = index < currentStep
    val active = index == currentStep
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(
            modifier = Modifier
                .size(28.dp * scale)
                .clip(CircleShape)
                .background(if (completed || active) OxRed else OxSurface)
                .border(1.5.dp, if (completed || active) OxRed else OxBorder, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (completed) {
                // The check is tinted with the surface colour so it stands out on the red fill.
                Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp * scale), tint = OxSurface)
            } else {
                // The badge shows a one-based number; its text is white-on-red only for the active
                // step.
                Text(
                    text = (index + 1).toString(),
                    color = if (active) OxSurface else OxTextSecondaryStrong,
                    fontSize = (15 * scale).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.width(10.dp * scale))
        // Completed and active labels use the primary colour, but only the active label is bold.
        Text(
            text = label,
            color = if (active || completed) OxTextPrimary else OxTextSecondaryStrong,
            fontSize = (16 * scale).sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Moves focus to the dialog's own target and hides the keyboard. force = true clears focus even when
 * the focused child would keep it; the keyboard controller may be null, and then only focus is
 * cleared.
 */
internal fun dismissKeyboard(
    dialogFocusRequester: FocusRequester,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    dialogFocusRequester.requestFocus()
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
}

/**
 * This is an unscaled width; InfoPane multiplies it by scale.
 */
internal val INFO_PANE_WIDTH = 230.dp

/**
 * Content of a PIN step: heading, 6-box PIN row and error line.
 */
@Composable
fun PinStepContent(heading: String, value: String, onValueChange: (String) -> Unit,focusRequester: FocusRequester, errorMessage: String?, scale: Float,) {

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,) {
        Text(text = heading, color = OxTextPrimary, fontSize = (19 * scale).sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp * scale))
        // The box size and gap are scaled here, while the length stays fixed at six.
        PinCodeField(
            value = value,
            onValueChange = onValueChange,
            focusRequester = focusRequester,
            length = 6,
            boxSize = 55.dp * scale,
            gap = 12.dp * scale,
        )
        Spacer(Modifier.height(15.dp * scale))
        // A null error renders as an empty string, so the line still takes up one text line of
        // height and the layout above doesn't shift when an error appears.
        Text(text = errorMessage ?: "", color = OxRed, fontSize = (17 * scale).sp, textAlign = TextAlign.Center)
    }
}
