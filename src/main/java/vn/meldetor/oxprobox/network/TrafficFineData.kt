/*
 * Parsed fine summary for one plate; counts default to zero when absent.
 */
package vn.meldetor.oxprobox.network

data class TrafficFineData(
    val displayPlate: String?,
    val violationCount: Int,
    val processedCount: Int,
    val unprocessedCount: Int,
    val violations: List<TrafficViolation>,
    val checkedAt: String?
)
