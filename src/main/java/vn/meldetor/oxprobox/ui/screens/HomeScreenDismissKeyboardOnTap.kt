/*
 * A tap handler that ignores the tap Offset. It calls the same-package dismissKeyboard that takes
 * a View, not the focus-requester version used by the dialog.
 */
package vn.meldetor.oxprobox.ui.screens

import android.view.View
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HomeScreenDismissKeyboardOnTap(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val view: View
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = dismissKeyboard(focusManager, keyboardController, view)
}
