/*
 * Closes the connect dialog by resetting the shared dialog state to ConnectDialog.None.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class ConnectDialogDismissHandler(
    private val connectDialog: MutableState<ConnectDialog>,
) : () -> Unit {
    override fun invoke() {
        connectDialog.value = ConnectDialog.None
    }
}
