/*
 * Outcome of a lookup: the parsed data, or the failing code.
 */
package vn.meldetor.oxprobox.network

sealed interface TrafficFineResult {
    data class Success(val data: TrafficFineData) : TrafficFineResult
    data class Failed(val code: String) : TrafficFineResult
}
