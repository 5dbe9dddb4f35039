package vn.meldetor.oxprobox.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import vn.meldetor.oxprobox.DeviceConfig
import vn.meldetor.oxprobox.network.DeviceApiClient
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingOverlay

/**
 * Gói dịch vụ, tính năng và VIP lưu cục bộ trong SharedPreferences, được
 * cập nhật từ backend qua [refresh] và phát ra qua [state].
 */
object ServiceInfoStore {
    private const val PREFS = "service_info"
    private const val KEY = "info"

    private val _state = MutableStateFlow<ServiceInfo?>(null)
    val state: StateFlow<ServiceInfo?> = _state

    @Volatile private var loaded = false

    // Đọc một lần từ store đã lưu. null nếu chưa có gói nào được lưu hoặc không parse được.
    fun current(context: Context): ServiceInfo? {
        if (!loaded) {
            loaded = true
            _state.value = prefs(context).getString(KEY, null)
                ?.let { runCatching { ServiceInfo.fromJson(JSONObject(it)) }.getOrNull() }
        }
        return _state.value
    }

    // Tiện ích gating cho caller. true (cho phép) khi chưa có gói nào được lưu.
    fun allows(context: Context, feature: String): Boolean =
        current(context)?.allows(feature) ?: true

    // Ghi đè gói đã lưu và phát ra state. Ẩn overlay chào bằng giọng nói khi
    // VOICE_GREETING bị tắt, và đồng bộ lại khi nó được bật.
    fun save(context: Context, info: ServiceInfo?) {
        info ?: return
        val before = allows(context, Feature.VOICE_GREETING)
        prefs(context).edit().putString(KEY, info.toJson()).apply()
        _state.value = info
        val after = info.allows(Feature.VOICE_GREETING)
        if (before && !after) VoiceGreetingOverlay.hideAll()
        if (!before && after) VoiceGreetingOverlay.syncFromStore(context)
    }

    // Lấy gói từ backend và ghi đè store cục bộ khi thành công. Lỗi chỉ được
    // ghi log và gói đã lưu trước đó được giữ nguyên.
    suspend fun refresh(context: Context) {
        runCatching { DeviceApiClient.getStatus(DeviceConfig.deviceId(context)).service }
            .onSuccess { service -> save(context, service) }
            .onFailure { Log.w(TAG, "Không tải được gói dịch vụ", it) }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val TAG = "ServiceInfoStore"
}

// Chuỗi không parse được thì vẫn coi là còn hạn.
internal fun isFuture(isoDateTime: String?): Boolean {
    if (isoDateTime == null) return false
    return runCatching { LocalDateTime.parse(isoDateTime).isAfter(LocalDateTime.now()) }.getOrDefault(true)
}

internal fun JSONObject.optStringOrNull(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && it != "null" }

internal fun JSONObject.optStringSet(key: String): Set<String> =
    optJSONArray(key)?.let { arr -> List(arr.length()) { arr.getString(it) }.toSet() } ?: emptySet()
