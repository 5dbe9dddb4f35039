/*
 * A pointer-input handler that hides the keyboard on each tap by passing the given focus
 * requester, focus manager and keyboard controller to dismissKeyboard.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import vn.meldetor.oxprobox.ui.components.dismissKeyboard

internal class HomeActionTapGestures(
    private val dismissFocusRequester: FocusRequester,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // detectTapGestures suspends while the pointer input is active, so taps keep being handled
        // until the scope is cancelled.
        scope.detectTapGestures(onTap = {
            dismissKeyboard(dismissFocusRequester, focusManager, keyboardController)
        })
    }
}
