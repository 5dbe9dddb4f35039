/*
 * Stores the verified password and then moves the connect dialog on to its Qr step.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class VerifiedPasswordHandler(
    private val verifiedPassword: MutableState<String>,
    private val connectDialog: MutableState<ConnectDialog>,
) : (String) -> Unit {
    override fun invoke(password: String) {
        verifiedPassword.value = password
        connectDialog.value = ConnectDialog.Qr
    }
}
