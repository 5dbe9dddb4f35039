package vn.meldetor.oxprobox.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Gói dịch vụ + tính năng bật/tắt. [expiresAt] được giữ nguyên dạng chuỗi;
 * được lưu cục bộ qua [ServiceInfoStore].
 */
data class ServiceInfo(
    val packageName: String?,
    val expiresAt: String?,
    val active: Boolean,
    val features: Set<String>,
    val vip: VipInfo?,
) {
    // Còn hạn khi cờ phía server là true VÀ expiresAt vẫn còn trong tương lai.
    fun isActiveNow(): Boolean = active && isFuture(expiresAt)

    // Một mã tính năng chỉ bật khi:
    //  • gói đang active VÀ mã đó nằm trong [features] của gói, VÀ
    //  • nếu mã đó cũng nằm trong [VipInfo.features] của khối [vip], khối đó
    //    phải đang active.
    fun allows(feature: String): Boolean {
        if (!isActiveNow() || feature !in features) return false
        val vipInfo = vip ?: return true
        return feature !in vipInfo.features || vipInfo.isActiveNow()
    }

    fun toJson(): String = JSONObject()
        .put("packageName", packageName)
        .put("expiresAt", expiresAt)
        .put("active", active)
        .put("features", JSONArray(features.toList()))
        .put("vip", vip?.toJson())
        .toString()

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): ServiceInfo = ServiceInfo(
            packageName = json.optStringOrNull("packageName"),
            expiresAt = json.optStringOrNull("expiresAt"),
            active = json.optBoolean("active"),
            features = json.optStringSet("features"),
            vip = json.optJSONObject("vip")?.let(VipInfo::fromJson),
        )
    }
}
