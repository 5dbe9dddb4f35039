/*
 * Sends the pending current and new passwords for this device to DeviceApiClient and returns
 * whether the change was accepted.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState
import vn.meldetor.oxprobox.network.DeviceApiClient

internal suspend fun submitPasswordChange(
    deviceId: String,
    pendingCurrentPassword: MutableState<String>,
    pendingNewPassword: MutableState<String>,
    passwordChangeDialog: MutableState<PasswordChangeDialog>,
    passwordChangeSuccess: MutableState<Boolean>,
): Boolean {
    // Suspends until the client answers; nothing here catches exceptions, so a thrown error
    // reaches the caller with the dialog left open.
    val success = DeviceApiClient.changePassword(
        deviceId,
        pendingCurrentPassword.value,
        pendingNewPassword.value,
    )
    // The dialog closes only when the server accepted the change
    if (success) {
        passwordChangeDialog.value = PasswordChangeDialog.None
        passwordChangeSuccess.value = true
    }
    // On false no state is touched, so the caller can use the result to show an error while the
    // user stays on the same step.
    return success
}
