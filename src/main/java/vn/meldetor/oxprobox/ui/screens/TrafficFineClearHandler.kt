/*
 * Clears the traffic fine lookup result by setting its nullable shared state back to null.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState
import vn.meldetor.oxprobox.ui.components.TrafficFineState

internal class TrafficFineClearHandler(
    private val trafficFineState: MutableState<TrafficFineState?>,
) : () -> Unit {
    override fun invoke() {
        trafficFineState.value = null
    }
}
