/*
 * The three states of a traffic fine lookup. Only Loaded carries fine data, and only Error carries
 * a message.
 */
package vn.meldetor.oxprobox.ui.components

import vn.meldetor.oxprobox.network.TrafficFineData

sealed interface TrafficFineState {
    data object Loading : TrafficFineState
    data class Loaded(val data: TrafficFineData) : TrafficFineState
    data class Error(val message: String) : TrafficFineState
}
