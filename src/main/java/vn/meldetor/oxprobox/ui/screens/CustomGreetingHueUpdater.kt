/*
 * Forwards each new hue value to setCustomGreetingHue along with the shared hue state.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableFloatState

internal class CustomGreetingHueUpdater(
    private val hue: MutableFloatState
) : Function1<Float, Unit> {
    override fun invoke(value: Float) = setCustomGreetingHue(hue, value)
}
