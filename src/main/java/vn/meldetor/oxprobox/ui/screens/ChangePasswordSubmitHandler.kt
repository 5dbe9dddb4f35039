/*
 * Handles a second six-digit entry that must match pendingNewPassword. Each change clears the
 * error and stores the digits. At six digits, a match runs onConfirmSuccess in coroutineScope,
 * while a mismatch or a failed save sets an error message and empties the input so the user can
 * retype.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChangePasswordSubmitHandler(
    private val pendingNewPassword: String,
    private val coroutineScope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val input: MutableState<String>,
    private val onConfirmSuccess: suspend () -> Boolean
) : Function1<String, Unit> {
    override fun invoke(digits: String) {
        // The error is cleared first, so an earlier error disappears as soon as the user types
        // again.
        ChangePasswordStepState.setErrorMessage(errorMessage, null)
        ChangePasswordStepState.setPasswordInputValue(input, digits)
        // Check only once all 6 digits are entered
        if (digits.length == 6) {
            if (digits == pendingNewPassword) {
                coroutineScope.launch {
                    // An exception from onConfirmSuccess counts as failure, so the error message
                    // and reset below still run and the coroutine does not fail.
                    val success = try {
                        onConfirmSuccess()
                    } catch (e: Exception) {
                        false
                    }
                    if (!success) {
                        ChangePasswordStepState.setErrorMessage(
                            errorMessage,
                            "Đổi mật khẩu thất bại, vui lòng thử lại"
                        )
                        ChangePasswordStepState.setPasswordInputValue(input, "")
                    }
                }
            } else {
                ChangePasswordStepState.setErrorMessage(errorMessage, "Mật khẩu xác nhận không khớp")
                ChangePasswordStepState.setPasswordInputValue(input, "")
            }
        }
    }
}
