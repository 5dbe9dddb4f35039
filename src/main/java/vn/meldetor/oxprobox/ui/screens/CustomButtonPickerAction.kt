/*
 * A no-argument callback that writes the bound button's id into the shared
 * customSoundPickerTargetId state, replacing any earlier id.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton

internal class CustomButtonPickerAction(
    private val button: CustomGreetingButton,
    private val customSoundPickerTargetId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        customSoundPickerTargetId.value = button.id
    }
}
