/*
 * Installs a tap detector on a pointer input scope that runs the shared dismissal helper on each
 * tap, passing it the focus requester, focus manager and nullable keyboard controller.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

internal suspend fun PointerInputScope.PinStepDialogTapEffect(
    dismissFocusRequester: FocusRequester,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    // detectTapGestures suspends until the pointer input is cancelled, so this call keeps
    // listening.
    detectTapGestures(onTap = {
        dismissKeyboard(dismissFocusRequester, focusManager, keyboardController)
    })
}
