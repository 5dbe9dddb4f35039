/*
 * Stores the password the user just verified and moves the password-change dialog on to its
 * NewPassword step, keeping the verified value for a later step.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class CurrentPasswordVerifiedHandler(
    private val pendingCurrentPassword: MutableState<String>,
    private val passwordChangeDialog: MutableState<PasswordChangeDialog>,
) : (String) -> Unit {
    override fun invoke(verified: String) {
        pendingCurrentPassword.value = verified
        passwordChangeDialog.value = PasswordChangeDialog.NewPassword
    }
}
