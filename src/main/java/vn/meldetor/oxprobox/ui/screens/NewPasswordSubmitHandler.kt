/*
 * Keeps the entered new password and moves the password-change dialog on to its ConfirmPassword
 * step.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class NewPasswordSubmitHandler(
    private val pendingNewPassword: MutableState<String>,
    private val passwordChangeDialog: MutableState<PasswordChangeDialog>,
) : (String) -> Unit {
    override fun invoke(newPassword: String) {
        pendingNewPassword.value = newPassword
        passwordChangeDialog.value = PasswordChangeDialog.ConfirmPassword
    }
}
