/*
 * Stores each digit change in the shared input state and passes the digits to onNewPasswordEntered
 * only once exactly six are present.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class ChangePasswordDigitsListener(
    private val onNewPasswordEntered: (String) -> Unit,
    private val input: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(digits: String) {
        ChangePasswordStepState.setPasswordInputValue(input, digits)
        // A complete password has 6 digits
        if (digits.length == 6) {
            onNewPasswordEntered(digits)
        }
    }
}
