/*
 * Handles a confirmed delete of a custom greeting button. It turns the button's overlay off at
 * once, then launches the store deletion in the given scope without waiting for it.
 */
package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingOverlay
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal class DeleteButtonClickAction(
    private val context: Context,
    private val button: CustomGreetingButton,
    private val coroutineScope: CoroutineScope,
    private val voiceGreetingStore: VoiceGreetingStore,
    private val deletingButton: MutableState<CustomGreetingButton?>,
) : () -> Unit {
    // Hides the button's overlay, deletes it from the store and closes the dialog.
    override fun invoke() {
        VoiceGreetingOverlay.setCustomEnabled(
            context,
            button,
            false,
        )
        // launch returns at once, so the deletion may still be running when the dialog state is
        // cleared on the next line.
        coroutineScope.launch(block = DeleteCustomButtonAction(voiceGreetingStore, button))
        deletingButton.value = null
    }
}
