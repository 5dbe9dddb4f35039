package vn.meldetor.oxprobox.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Thông tin VIP.
 * @param packageName gói đăng ký hiện tại.
 * @param expiresAt hạn sử dụng dạng ISO local date-time.
 * @param active VIP còn hiệu lực hay không.
 * @param features tập tính năng mà gói cho phép.
 */
data class VipInfo(
    val packageName: String?,
    val expiresAt: String?,
    val active: Boolean,
    val features: Set<String>
) {
    /** VIP còn hiệu lực tính đến thời điểm hiện tại. */
    fun isActiveNow(): Boolean = active && isFuture(expiresAt)

    fun toJson(): JSONObject = JSONObject()
        .put("packageName", packageName)
        .put("expiresAt", expiresAt)
        .put("active", active)
        .put("features", JSONArray(features.toList()))

    companion object {
        fun fromJson(json: JSONObject) = VipInfo(
            packageName = json.optStringOrNull("packageName"),
            expiresAt = json.optStringOrNull("expiresAt"),
            active = json.optBoolean("active"),
            features = json.optStringSet("features")
        )
    }
}
