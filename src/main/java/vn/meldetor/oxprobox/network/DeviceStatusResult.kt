/*
 * Carries a device's id and status, plus optional pairing, product, plate, warranty and service
 * details.
 */
package vn.meldetor.oxprobox.network

import vn.meldetor.oxprobox.data.ServiceInfo

data class DeviceStatusResult(
    val deviceId: String,
    val status: String,
    val pairingCode: String?,
    val productName: String?,
    val licensePlate: String?,
    val purchasedAtMeldetor: Boolean?,
    val warrantyExpiresAt: String?,
    val service: ServiceInfo?,
)
