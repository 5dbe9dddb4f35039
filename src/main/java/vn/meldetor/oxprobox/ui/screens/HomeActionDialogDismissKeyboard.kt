package vn.meldetor.oxprobox.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Holds the focus and keyboard handles so keyboard dismissal can be passed wherever a () -> Unit
 * is expected.
 */
private class HomeActionDialogDismissKeyboard(
    private val dismissFocusRequester: FocusRequester,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() = HomeActionDialogHelpers.dismissKeyboard(dismissFocusRequester, focusManager, keyboardController)
}
