/*
 * One violation's details; each field is null when the reply lacks it or leaves it blank.
 */
package vn.meldetor.oxprobox.network

data class TrafficViolation(
    val time: String?,
    val location: String?,
    val behavior: String?,
    val status: String?,
    val resolutionStatus: String?,
    val resolutionAgency: String?,
    val resolutionAddress: String?,
    val resolutionPhone: String?
)
