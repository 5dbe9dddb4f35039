/*
 * Forwards each edited label string to setCustomGreetingLabel along with the shared label state.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class CustomGreetingLabelUpdater(
    private val label: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) = setCustomGreetingLabel(label, value)
}
