/*
 * Closes the activation dialog and clears its error message, so the next time it opens it shows no
 * leftover error.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class ActivationDialogDismissHandler(
    private val showActivationDialog: MutableState<Boolean>,
    private val activationError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        showActivationDialog.value = false
        activationError.value = null
    }
}
