package vn.meldetor.oxprobox.data

import java.time.LocalDateTime
import org.json.JSONObject

// Chuỗi không parse được thì vẫn coi là còn hạn.
internal fun isFuture(isoDateTime: String?): Boolean {
    if (isoDateTime == null) return false
    return runCatching { LocalDateTime.parse(isoDateTime).isAfter(LocalDateTime.now()) }.getOrDefault(true)
}

internal fun JSONObject.optStringOrNull(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && it != "null" }

internal fun JSONObject.optStringSet(key: String): Set<String> =
    optJSONArray(key)?.let { arr -> List(arr.length()) { arr.getString(it) }.toSet() } ?: emptySet()
