/*
 * Ends the password-change flow from any step by resetting its dialog state to
 * PasswordChangeDialog.None.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordChangeDismissHandler(
    private val passwordChangeDialog: MutableState<PasswordChangeDialog>,
) : () -> Unit {
    override fun invoke() {
        passwordChangeDialog.value = PasswordChangeDialog.None
    }
}
