/*
 * Closes the accessibility dialog by setting its shared visibility flag to false when invoked as a
 * callback.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class AccessibilityDialogDismissHandler(
    private val showAccessibilityDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAccessibilityDialog.value = false
    }
}
