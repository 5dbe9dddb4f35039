/*
 * A callback that sets the shared picker target to boot music, so observers of that state
 * recompose.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class PickBootMusic(private val pickerDialogTarget: MutableState<SoundPickerTarget?>) : () -> Unit {
    override fun invoke() {
        pickerDialogTarget.value = SoundPickerTarget.BOOT_MUSIC
    }
}
