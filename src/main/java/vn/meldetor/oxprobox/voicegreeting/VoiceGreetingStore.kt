package vn.meldetor.oxprobox.voicegreeting

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists three voice-greeting kinds (Incoming, Long, No Answer) in a single
 * DataStore Preferences file. Each kind owns its own URI + overlay coords +
 * overlay-enabled flag so the three can be tuned independently.
 */
enum class GreetingKind(
    val prefix: String,
    val title: String,
    val defaultUri: String,
    val defaultOverlayXPx: Int,
    val defaultOverlayYPx: Int,
    val overlayDefault: Boolean,
) {
    INCOMING("incoming", "Incoming", DefaultGreetingUris.INCOMING, 0, 220, true),
    LONG("long", "Long", DefaultGreetingUris.LONG, 0, 220, true),
    NO_ANSWER("no_answer", "No Answer", DefaultGreetingUris.NO_ANSWER, 0, 220, true),
}

/**
 * Delegating at top level keeps one DataStore instance per process for this file name, which
 * DataStore requires.
 */
private val Context.voiceGreetingDataStore by preferencesDataStore(name = "voice_greeting")

private val BUTTON_SIZE_KEY = intPreferencesKey("overlay_button_size_dp")
private val BOOT_MUSIC_URI_KEY = stringPreferencesKey("boot_music_uri")
private val BOOT_MUSIC_ENABLED_KEY = booleanPreferencesKey("boot_music_enabled")

/**
 * Stored key names come from the kind's prefix, so changing a prefix leaves the earlier saved
 * values unread.
 */
private fun uriKey(kind: GreetingKind) = stringPreferencesKey("${kind.prefix}_uri")
private fun overlayXKey(kind: GreetingKind) = intPreferencesKey("${kind.prefix}_overlay_x")
private fun overlayYKey(kind: GreetingKind) = intPreferencesKey("${kind.prefix}_overlay_y")
private fun overlayEnabledKey(kind: GreetingKind) = booleanPreferencesKey("${kind.prefix}_overlay_enabled")

/**
 * Floating overlay button diameter range.
 * Valid range is enforced when reading/writing [VoiceGreetingStore.buttonSizeDpFlow].
 */
const val MIN_BUTTON_SIZE_DP = 56
const val MAX_BUTTON_SIZE_DP = 140
const val DEFAULT_BUTTON_SIZE_DP = 96

/** Cap on the number of user-created buttons. */
const val MAX_CUSTOM_GREETING_BUTTONS = 8

/** Default hex color for a freshly-created button. */
const val DEFAULT_CUSTOM_BUTTON_COLOR_HEX = "#FF1976D2"

private val CUSTOM_BUTTONS_KEY = stringPreferencesKey("custom_greeting_buttons_json")

/**
 * Custom position keys are scoped by button id, so they must be removed when the button is
 * deleted, as deleteCustomButton does.
 */
private fun customOverlayXKey(id: String) = intPreferencesKey("custom_${id}_overlay_x")
private fun customOverlayYKey(id: String) = intPreferencesKey("custom_${id}_overlay_y")

class VoiceGreetingStore(private val context: Context) {

    // The range is applied on read as well as on write, so any stored value outside it is clamped.
    // For example, 200 reads as 140 and 30 reads as 56.
    val buttonSizeDpFlow: Flow<Int> = context.voiceGreetingDataStore.data.map { prefs ->
        (prefs[BUTTON_SIZE_KEY] ?: DEFAULT_BUTTON_SIZE_DP)
            .coerceIn(MIN_BUTTON_SIZE_DP, MAX_BUTTON_SIZE_DP)
    }

    val bootUriFlow: Flow<String> = context.voiceGreetingDataStore.data.map { prefs ->
        prefs[BOOT_MUSIC_URI_KEY] ?: DefaultMusicUris.BOOT
    }

    val bootEnabledFlow: Flow<Boolean> = context.voiceGreetingDataStore.data.map { prefs ->
        prefs[BOOT_MUSIC_ENABLED_KEY] ?: false
    }

    fun uriFlow(kind: GreetingKind): Flow<String> =
        context.voiceGreetingDataStore.data.map { prefs -> prefs[uriKey(kind)] ?: kind.defaultUri }

    fun overlayXFlow(kind: GreetingKind): Flow<Int> =
        context.voiceGreetingDataStore.data.map { prefs -> prefs[overlayXKey(kind)] ?: kind.defaultOverlayXPx }

    fun overlayYFlow(kind: GreetingKind): Flow<Int> =
        context.voiceGreetingDataStore.data.map { prefs -> prefs[overlayYKey(kind)] ?: kind.defaultOverlayYPx }

    fun overlayEnabledFlow(kind: GreetingKind): Flow<Boolean> =
        context.voiceGreetingDataStore.data.map { prefs -> prefs[overlayEnabledKey(kind)] ?: kind.overlayDefault }

    /** Preference key for the saved touchpoint X of a custom button. */
    fun customOverlayXKeyFor(id: String) = customOverlayXKey(id)

    /** Preference key for the saved touchpoint Y of a custom button. */
    fun customOverlayYKeyFor(id: String) = customOverlayYKey(id)

    suspend fun setOverlayButtonSizeDp(dp: Int) {
        val clamped = dp.coerceIn(MIN_BUTTON_SIZE_DP, MAX_BUTTON_SIZE_DP)
        context.voiceGreetingDataStore.edit { it[BUTTON_SIZE_KEY] = clamped }
    }

    // Passing null removes the key, so uriFlow falls back to the kind's defaultUri instead of
    // storing an empty value.
    suspend fun setUri(kind: GreetingKind, uri: String?) {
        context.voiceGreetingDataStore.edit { prefs ->
            if (uri == null) prefs.remove(uriKey(kind)) else prefs[uriKey(kind)] = uri
        }
    }

    // Both coordinates are written in one edit, so a collector never sees a new X paired with an
    // old Y.
    suspend fun setOverlayPosition(kind: GreetingKind, xPx: Int, yPx: Int) {
        context.voiceGreetingDataStore.edit { prefs ->
            prefs[overlayXKey(kind)] = xPx
            prefs[overlayYKey(kind)] = yPx
        }
    }

    suspend fun setOverlayEnabled(kind: GreetingKind, enabled: Boolean) {
        context.voiceGreetingDataStore.edit { it[overlayEnabledKey(kind)] = enabled }
    }

    // Passing null removes the key, so bootUriFlow falls back to DefaultMusicUris.BOOT.
    suspend fun setBootUri(uri: String?) {
        context.voiceGreetingDataStore.edit { prefs ->
            if (uri == null) prefs.remove(BOOT_MUSIC_URI_KEY) else prefs[BOOT_MUSIC_URI_KEY] = uri
        }
    }

    suspend fun setBootEnabled(enabled: Boolean) {
        context.voiceGreetingDataStore.edit { it[BOOT_MUSIC_ENABLED_KEY] = enabled }
    }

    // ---- Custom user-defined greeting buttons (JSON-encoded list) ----------------

    /** Flow over the saved custom-button list, parsed once per emission. */
    val customButtonsFlow: Flow<List<CustomGreetingButton>> =
        context.voiceGreetingDataStore.data.map { prefs ->
            decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY])
        }

    /** Raw saved overlay position of a built-in button, or null if none was saved. */
    fun overlayXFlowInitial(kind: GreetingKind): Flow<Int?> =
        context.voiceGreetingDataStore.data.map { it[overlayXKey(kind)] }

    // Unlike overlayYFlow, this emits null when nothing was saved, letting callers tell "never
    // placed" apart from the default coordinate.
    fun overlayYFlowInitial(kind: GreetingKind): Flow<Int?> =
        context.voiceGreetingDataStore.data.map { it[overlayYKey(kind)] }

    /** A custom button's last-saved overlay position, or null if none was saved. */
    fun customOverlayXFlow(id: String): Flow<Int?> =
        context.voiceGreetingDataStore.data.map { it[customOverlayXKey(id)] }

    fun customOverlayYFlow(id: String): Flow<Int?> =
        context.voiceGreetingDataStore.data.map { it[customOverlayYKey(id)] }

    suspend fun setCustomOverlayPosition(id: String, xPx: Int, yPx: Int) {
        context.voiceGreetingDataStore.edit { prefs ->
            prefs[customOverlayXKey(id)] = xPx
            prefs[customOverlayYKey(id)] = yPx
        }
    }

    // The list is read and rewritten inside one edit, so concurrent upserts and deletes cannot
    // overwrite each other's changes.
    suspend fun upsertCustomButton(button: CustomGreetingButton) {
        context.voiceGreetingDataStore.edit { prefs ->
            val current = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).toMutableList()
            // Replace a button with the same id; otherwise append only while under the cap,
            // and leave the list unchanged once the cap is reached.
            val existing = current.indexOfFirst { it.id == button.id }
            when {
                // Replacing in place keeps the button's position in the list and does not count
                // against the cap.
                existing >= 0 -> current[existing] = button
                current.size < MAX_CUSTOM_GREETING_BUTTONS -> current += button
                else -> return@edit
            }
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(current)
        }
    }

    // The list is re-encoded even when no button has this id.
    suspend fun deleteCustomButton(id: String) {
        context.voiceGreetingDataStore.edit { prefs ->
            val current = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY])
                .filterNot { it.id == id }
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(current)
            // Also drop the saved overlay position of the removed button.
            prefs.remove(customOverlayXKey(id))
            prefs.remove(customOverlayYKey(id))
        }
    }
}

private fun encodeCustomButtons(buttons: List<CustomGreetingButton>): String {
    val arr = JSONArray()
    buttons.forEach { b ->
        arr.put(
            JSONObject().apply {
                put("id", b.id)
                put("label", b.label)
                put("colorHex", b.colorHex)
                // A null uri is stored as JSON null so the decoder's isNull check maps it back to
                // null rather than to a string.
                put("uri", b.uri ?: JSONObject.NULL)
                put("overlayEnabled", b.overlayEnabled)
            }
        )
    }
    return arr.toString()
}

/**
 * A null blob and any parse failure both yield an empty list, so one malformed entry hides every
 * saved button. The next upsert then writes a list holding only the new button.
 */
private fun decodeCustomButtons(json: String?): List<CustomGreetingButton> {
    if (json == null) return emptyList()
    return runCatching {
        val arr = JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                add(
                    CustomGreetingButton(
                        id = obj.getString("id"),
                        label = obj.getString("label"),
                        colorHex = obj.getString("colorHex"),
                        uri = if (obj.isNull("uri")) null else obj.optString("uri"),
                        overlayEnabled = obj.optBoolean("overlayEnabled", false),
                    )
                )
            }
        }
    }.getOrDefault(emptyList())
}
