/*
 * Suspend block for launch that deletes one custom button from the store by its id; the scope is
 * unused.
 */
package vn.meldetor.oxprobox.ui.screens

import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal class DeleteCustomButtonAction(
    private val voiceGreetingStore: VoiceGreetingStore,
    private val button: CustomGreetingButton,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        voiceGreetingStore.deleteCustomButton(this.button.id)
    }
}
