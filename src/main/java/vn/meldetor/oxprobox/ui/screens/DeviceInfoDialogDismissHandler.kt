/*
 * Hides the device info dialog by setting its shared visibility flag to false.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class DeviceInfoDialogDismissHandler(
    private val showDeviceInfoDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeviceInfoDialog.value = false
    }
}
