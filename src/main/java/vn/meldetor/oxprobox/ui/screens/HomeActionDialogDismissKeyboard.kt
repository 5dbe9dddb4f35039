/*
 * Packs a focus requester, focus manager and optional keyboard controller into a no-argument
 * function object. Calling it runs the requester-based dismissKeyboard, so it fits wherever a ()
 * -> Unit callback is expected.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import vn.meldetor.oxprobox.ui.components.dismissKeyboard

internal class HomeActionDialogDismissKeyboard(
    private val dismissFocusRequester: FocusRequester,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() = dismissKeyboard(dismissFocusRequester, focusManager, keyboardController)
}
