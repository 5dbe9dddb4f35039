/*
 * A callback that, when invoked, launches a coroutine in the given scope to save the slider's
 * current value as the button size.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal class LaunchSaveButtonSize(
    private val coroutineScope: CoroutineScope,
    private val store: VoiceGreetingStore,
    private val sliderButtonSize: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the store write runs asynchronously.
        coroutineScope.launch {
            saveButtonSize(store, sliderButtonSize)
        }
    }
}
