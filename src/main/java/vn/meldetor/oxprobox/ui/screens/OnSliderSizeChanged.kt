/*
 * A slider change handler that stores the new value and pushes it to the overlay straight away,
 * without saving it to the store.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableFloatState
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingOverlay

internal class OnSliderSizeChanged(private val sliderButtonSize: MutableFloatState) : (Float) -> Unit {
    override fun invoke(v: Float) {
        sliderButtonSize.floatValue = v
        // The fraction is truncated, so 47.8 becomes 47.
        VoiceGreetingOverlay.updateSize(v.toInt())
    }
}
