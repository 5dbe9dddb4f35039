/*
 * A no-argument callback that sets the shared showAddButtonDialog state to true; calling it again
 * leaves it true.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class AddButtonDialogAction(
    private val showAddButtonDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddButtonDialog.value = true
    }
}
