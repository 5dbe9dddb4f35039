/*
 * A callback that only passes true to setShowActivationDialog; it never clears the flag.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowActivationDialogAction(
    private val showActivationDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = setShowActivationDialog(showActivationDialogState, true)
}
