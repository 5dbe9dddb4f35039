/*
 * Starts a traffic fine lookup for this device by passing the scope, the shared result state and
 * the device id to lookupTrafficFines; the handler itself holds no result.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.ui.components.TrafficFineState

internal class TrafficFineLookupHandler(
    private val activationScope: CoroutineScope,
    private val trafficFineState: MutableState<TrafficFineState?>,
    private val deviceId: String,
) : () -> Unit {
    override fun invoke() {
        lookupTrafficFines(
            activationScope = activationScope,
            trafficFineState = trafficFineState,
            deviceId = deviceId,
        )
    }
}
