/*
 * Suspend block for launch that saves a new label and colour for one button through two separate
 * store calls keyed by the button's id.
 */
package vn.meldetor.oxprobox.ui.screens

import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal class RenameAndRecolorButtonAction(
    private val voiceGreetingStore: VoiceGreetingStore,
    private val button: CustomGreetingButton,
    private val label: String,
    private val colorHex: String,
) : suspend (CoroutineScope) -> Unit {
    // Renames first, then applies the new colour.
    override suspend fun invoke(scope: CoroutineScope) {
        voiceGreetingStore.renameCustomButton(
            this.button.id,
            this.label,
        )
        // The two updates are not combined, so if the rename throws, this colour call is never
        // reached.
        voiceGreetingStore.setCustomButtonColor(
            this.button.id,
            this.colorHex,
        )
    }
}
