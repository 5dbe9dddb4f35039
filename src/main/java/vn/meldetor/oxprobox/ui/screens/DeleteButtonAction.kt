/*
 * A no-argument callback that puts its bound button into the shared deletingButton state,
 * replacing whichever button was there.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton

internal class DeleteButtonAction(
    private val button: CustomGreetingButton,
    private val deletingButton: MutableState<CustomGreetingButton?>
) : () -> Unit {
    override fun invoke() {
        deletingButton.value = button
    }
}
