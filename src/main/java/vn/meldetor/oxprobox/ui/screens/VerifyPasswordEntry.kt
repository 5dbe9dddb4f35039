/*
 * Checks the entered digits with the server for one device, then either reports success or shows
 * an error and clears the input.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState
import vn.meldetor.oxprobox.network.DeviceApiClient

internal suspend fun verifyPasswordEntry(
    deviceId: String,
    digits: String,
    onVerified: (String) -> Unit,
    errorMessage: MutableState<String>,
    input: MutableState<String>
) {
    // Any exception from the call sets a connection error, clears the input and returns without
    // calling onVerified.
    val ok = try {
        DeviceApiClient.verifyPassword(deviceId, digits)
    } catch (e: Exception) {
        errorMessage.value = "Không kết nối được máy chủ để xác thực"
        input.value = ""
        return
    }
    // On success the digits are passed on, and the input is not cleared here.
    if (ok) {
        onVerified(digits)
    } else {
        errorMessage.value = "Mật khẩu xác nhận không đúng"
        input.value = ""
    }
}
