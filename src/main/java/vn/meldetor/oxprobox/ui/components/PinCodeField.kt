/*
 * Draws a numeric PIN entry as a row of rounded boxes on top of a text field that handles the
 * keyboard and holds the text. The caller owns both the value and the FocusRequester. The field
 * passes only cleaned-up input back through onValueChange. Its decoration box replaces the normal
 * text drawing: boxes up to the value's length are filled red. A locally tracked focus flag
 * decides whether the first empty box pulses as a cursor.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.text.take
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface

/**
 * Only shows the value it is given, so the caller must store what onValueChange reports and pass
 * it back, or typing has no visible effect.
 */
@Composable
fun PinCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    length: Int = 6,
    boxSize: Dp = 48.dp,
    gap: Dp = 12.dp,
) {
    // Updated by onFocusChanged below, so the pulsing cursor box appears only while the field
    // holds focus.
    var isFocused by remember { mutableStateOf(false) }

    // Input keeps only digits, cut to length, so "12-34ab567" becomes "123456". The real cursor is
    // made transparent, and the decoration box never calls its inner text field, so typed
    // characters are never rendered.
    BasicTextField(
        value = value,
        onValueChange = { next -> onValueChange(next.filter(Char::isDigit).take(length)) },
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = {
            val cursorAlpha by rememberInfiniteTransition(label = "pin-cursor").animateFloat(
                initialValue = 1f,
                targetValue = 0.15f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 550, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "pin-cursor-alpha",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // Draws one box per slot from 0 to length - 1, so a value of "123" fills boxes 0
                // to 2.
                repeat(length) { index ->
                    val filled = index < value.length
                    // The cursor sits on the first empty slot. Once the value reaches length, no
                    // index equals value.length, so no cursor box is shown.
                    val currentCursor = isFocused && index == value.length
                    // The cursor box gets a 3 dp border and every other box a 2 dp border.
                    Box(
                        modifier = Modifier
                            .size(boxSize)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (filled) OxRed else OxSurface)
                            .border(
                                BorderStroke(
                                    width = if (currentCursor) 3.dp else 2.dp,
                                    color = when {
                                        // Filled and cursor are never both true, because filled
                                        // needs index < value.length and cursor needs index ==
                                        // value.length.
                                        filled -> OxRed
                                        // The alpha fades from 1 to 0.15 over 550 ms and then back
                                        // again, which gives a 1.1 s blink.
                                        currentCursor -> OxRed.copy(alpha = cursorAlpha)
                                        else -> OxBorder
                                    },
                                ),
                                RoundedCornerShape(10.dp),
                            ),
                    )
                }
            }
        },
    )
}
