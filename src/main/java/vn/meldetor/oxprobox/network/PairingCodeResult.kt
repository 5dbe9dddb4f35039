/*
 * Couples a pairing code with a numeric expiresIn value.
 */
package vn.meldetor.oxprobox.network

data class PairingCodeResult(val pairingCode: String, val expiresIn: Long)
