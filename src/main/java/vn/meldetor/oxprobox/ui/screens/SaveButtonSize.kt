/*
 * Saves the slider's current float value to the store as an integer dp button size.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableFloatState
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal suspend fun saveButtonSize(store: VoiceGreetingStore, sliderButtonSize: MutableFloatState) {
    // Truncates toward zero, so 63.9 is saved as 63.
    store.setButtonSizeDp(sliderButtonSize.floatValue.toInt())
}
