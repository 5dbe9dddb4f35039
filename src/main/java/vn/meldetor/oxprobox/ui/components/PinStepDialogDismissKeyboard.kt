/*
 * Wraps the shared keyboard dismissal helper as a no-argument function object, holding its three
 * inputs.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PinStepDialogDismissKeyboard(
    private val dismissFocusRequester: FocusRequester,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        // The three held values are passed through unchanged, and the controller may be null.
        dismissKeyboard(dismissFocusRequester, focusManager, keyboardController)
    }
}
