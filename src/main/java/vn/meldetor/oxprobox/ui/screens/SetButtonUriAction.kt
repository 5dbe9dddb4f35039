/*
 * Suspend block for launch that gives the custom button whose id is targetId the uri of a preset
 * sound.
 */
package vn.meldetor.oxprobox.ui.screens

import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.voicegreeting.PresetSound
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal class SetButtonUriAction(
    private val voiceGreetingStore: VoiceGreetingStore,
    private val targetId: String,
    private val sound: PresetSound,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the sound's uri is stored; the scope is unused.
        voiceGreetingStore.setCustomButtonUri(
            this.targetId,
            this.sound.uri,
        )
    }
}
