package vn.meldetor.oxprobox.data

/**
 * Mã tính năng được kiểm tra trong [ServiceInfo.features].
 */
object Feature {
    const val VOICE_GREETING = "VOICE_GREETING"
    const val TRAFFIC_FINE = "TRAFFIC_FINE"
}
