/*
 * Wraps adding a custom button with the given label and colour as a suspend block that can be
 * passed to launch.
 */
package vn.meldetor.oxprobox.ui.screens

import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal class AddCustomButtonAction(
    private val voiceGreetingStore: VoiceGreetingStore,
    private val label: String,
    private val colorHex: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; only the store call runs.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        voiceGreetingStore.addCustomButton(
            this.label,
            this.colorHex,
        )
    }
}
