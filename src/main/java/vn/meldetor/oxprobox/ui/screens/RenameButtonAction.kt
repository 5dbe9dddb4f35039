/*
 * A no-argument callback that puts its bound button into the shared renamingButton state,
 * replacing whichever button was there.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton

internal class RenameButtonAction(
    private val button: CustomGreetingButton,
    private val renamingButton: MutableState<CustomGreetingButton?>
) : () -> Unit {
    override fun invoke() {
        renamingButton.value = button
    }
}
