/*
 * Persists settings for the voice greeting overlay buttons and for boot music in one Preferences
 * DataStore. Each value is available as a Flow that re-emits on every change, and as a one-shot
 * suspend read taken with first(). Built-in buttons are addressed by GreetingKind, whose prefix
 * builds the key names for each kind. User-created buttons live as one JSON array string under
 * CUSTOM_BUTTONS_KEY, while their overlay positions sit in separate keys named by id. Every change
 * to that list decodes, modifies and re-encodes it inside a single dataStore.edit block, so each
 * edit works on the latest stored list.
 */
package vn.meldetor.oxprobox.voicegreeting

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The delegate yields one DataStore for the "voice_greeting" file per process, and reaching it
 * through applicationContext in the constructor keeps every VoiceGreetingStore on that same
 * instance.
 */
private val Context.voiceGreetingDataStore by preferencesDataStore(name = "voice_greeting")

internal val BUTTON_SIZE_KEY = intPreferencesKey("overlay_button_size_dp")
internal val BOOT_MUSIC_URI_KEY = stringPreferencesKey("boot_music_uri")
internal val BOOT_MUSIC_ENABLED_KEY = booleanPreferencesKey("boot_music_enabled")

/**
 * Key names join the kind's prefix with a suffix, so a prefix "x" gives "x_uri"; two kinds with
 * the same prefix would read and write the same values.
 */
internal fun uriKey(kind: GreetingKind) = stringPreferencesKey("${kind.prefix}_uri")
internal fun overlayXKey(kind: GreetingKind) = intPreferencesKey("${kind.prefix}_overlay_x")
internal fun overlayYKey(kind: GreetingKind) = intPreferencesKey("${kind.prefix}_overlay_y")
internal fun overlayEnabledKey(kind: GreetingKind) = booleanPreferencesKey("${kind.prefix}_overlay_enabled")

/**
 * Floating overlay button diameter range.
 * Valid range is enforced when reading/writing [VoiceGreetingStore.buttonSizeDpFlow].
 */
const val MIN_BUTTON_SIZE_DP = 56
const val MAX_BUTTON_SIZE_DP = 140
/**
 * 96 lies inside 56..140, so the coerceIn in buttonSizeDpFlow leaves the default unchanged.
 */
const val DEFAULT_BUTTON_SIZE_DP = 96

/** Cap on the number of user-created buttons. */
const val MAX_CUSTOM_GREETING_BUTTONS = 8

/** Default hex color for a freshly-created button. */
const val DEFAULT_CUSTOM_BUTTON_COLOR_HEX = "#FF1976D2"

/**
 * Holds the whole custom list as one JSON array string written by encodeCustomButtons; a missing
 * or unparsable value reads as an empty list.
 */
internal val CUSTOM_BUTTONS_KEY = stringPreferencesKey("custom_greeting_buttons_json")

/**
 * These keys are built from the button id and live outside the JSON list, so removing a button
 * from the list does not clear them unless they are removed as deleteCustomButton does.
 */
internal fun customOverlayXKey(id: String) = intPreferencesKey("custom_${id}_overlay_x")
internal fun customOverlayYKey(id: String) = intPreferencesKey("custom_${id}_overlay_y")

/**
 * Lưu cấu hình tính năng Lời chào Tổng đài + Nhạc boot.
 *
 * Hỗ trợ các nút gốc theo [GreetingKind] + danh sách [CustomGreetingButton] tuỳ ý.
 */
class VoiceGreetingStore(context: Context) {
    private val dataStore: DataStore<Preferences> = context.applicationContext.voiceGreetingDataStore

    // Clamps on read as well as on write, so a stored 200 is emitted as 140 and a stored 30 as 56.
    val buttonSizeDpFlow: Flow<Int> = dataStore.data.map { prefs ->
        (prefs[BUTTON_SIZE_KEY] ?: DEFAULT_BUTTON_SIZE_DP)
            .coerceIn(MIN_BUTTON_SIZE_DP, MAX_BUTTON_SIZE_DP)
    }

    val bootUriFlow: Flow<String> = dataStore.data.map { prefs ->
        prefs[BOOT_MUSIC_URI_KEY] ?: DEFAULT_BOOT_MUSIC_URI
    }

    // Boot music counts as off until a value has been stored.
    val bootEnabledFlow: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[BOOT_MUSIC_ENABLED_KEY] ?: false
    }

    /**
     * Falls back to DEFAULT_BUTTON_SIZE_DP while no size is stored, as buttonSizeOnce does.
     */
    val buttonSizeDp: Flow<Int> = dataStore.data.map { prefs ->
        prefs[BUTTON_SIZE_KEY] ?: DEFAULT_BUTTON_SIZE_DP
    }

    // Reads the same key with the same fallback as bootUriFlow, so writes through setBootUri or
    // setBootMusicUri show up in both flows.
    val bootMusicUri: Flow<String> = dataStore.data.map { prefs ->
        prefs[BOOT_MUSIC_URI_KEY] ?: DEFAULT_BOOT_MUSIC_URI
    }
    // Reads the same key as bootEnabledFlow, so setBootEnabled and setBootMusicEnabled both change
    // what this emits.
    val bootMusicEnabled: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[BOOT_MUSIC_ENABLED_KEY] ?: false
    }

    /** Flow danh sách custom button. */
    val customButtonsFlow: Flow<List<CustomGreetingButton>> =
        dataStore.data.map { prefs -> decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]) }

    /**
     * Flow URI của một nút gốc.
     * Custom buttons đọc riêng qua [customButtonsFlow].
     */
    fun uriFlow(kind: GreetingKind): Flow<String> = dataStore.data.map { prefs ->
        prefs[uriKey(kind)] ?: kind.defaultUri
    }

    // Built-in overlay buttons are off until enabled, while custom buttons keep their own flag
    // inside the JSON list instead of a separate key.
    fun overlayEnabledFlow(kind: GreetingKind): Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[overlayEnabledKey(kind)] ?: false
    }

    /** Preference key for the saved touchpoint X of a custom button. */
    fun customOverlayXKeyFor(id: String) = customOverlayXKey(id)

    /** Preference key for the saved touchpoint Y of a custom button. */
    fun customOverlayYKeyFor(id: String) = customOverlayYKey(id)

    suspend fun setOverlayButtonSizeDp(dp: Int) {
        // For example, 40 is stored as 56 and 200 as 140, and values in range are stored
        // unchanged.
        val clamped = dp.coerceIn(MIN_BUTTON_SIZE_DP, MAX_BUTTON_SIZE_DP)
        dataStore.edit { it[BUTTON_SIZE_KEY] = clamped }
    }

    suspend fun setUri(kind: GreetingKind, uri: String) {
        dataStore.edit { it[uriKey(kind)] = uri }
    }

    suspend fun setOverlayEnabled(kind: GreetingKind, enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[overlayEnabledKey(kind)] = enabled
        }
    }

    // Both coordinates are written in one edit transaction, so collectors never see a new X paired
    // with an old Y.
    suspend fun setOverlayPosition(kind: GreetingKind, xPx: Int, yPx: Int) {
        dataStore.edit { prefs ->
            prefs[overlayXKey(kind)] = xPx
            prefs[overlayYKey(kind)] = yPx
        }
    }

    // Passing null removes the key, so bootUriFlow falls back to DEFAULT_BOOT_MUSIC_URI.
    suspend fun setBootUri(uri: String?) {
        dataStore.edit { prefs ->
            if (uri == null) prefs.remove(BOOT_MUSIC_URI_KEY) else prefs[BOOT_MUSIC_URI_KEY] = uri
        }
    }

    suspend fun setBootEnabled(enabled: Boolean) {
        dataStore.edit { it[BOOT_MUSIC_ENABLED_KEY] = enabled }
    }

    // ---- Custom user-defined greeting buttons (JSON-encoded list) ----------------

    /** Raw saved overlay position of a built-in button, or null if none was saved. */
    fun overlayXFlowInitial(kind: GreetingKind): Flow<Int?> =
        dataStore.data.map { it[overlayXKey(kind)] }

    // This emits null when nothing was saved, letting callers tell "never placed" apart from the
    // default coordinate.
    fun overlayYFlowInitial(kind: GreetingKind): Flow<Int?> =
        dataStore.data.map { it[overlayYKey(kind)] }

    /** A custom button's last-saved overlay position, or null if none was saved. */
    fun customOverlayXFlow(id: String): Flow<Int?> =
        dataStore.data.map { it[customOverlayXKey(id)] }

    // dataStore.data emits on any preference change, so this can repeat the same Y when unrelated
    // keys are edited.
    fun customOverlayYFlow(id: String): Flow<Int?> =
        dataStore.data.map { it[customOverlayYKey(id)] }

    // Writes the same id-based keys as saveCustomPosition, so the two are interchangeable.
    suspend fun setCustomOverlayPosition(id: String, xPx: Int, yPx: Int) {
        dataStore.edit { prefs ->
            prefs[customOverlayXKey(id)] = xPx
            prefs[customOverlayYKey(id)] = yPx
        }
    }

    suspend fun upsertCustomButton(button: CustomGreetingButton) {
        dataStore.edit { prefs ->
            val current = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).toMutableList()
            // Replace a button with the same id; otherwise append only while under the cap,
            // and leave the list unchanged once the cap is reached.
            val existing = current.indexOfFirst { it.id == button.id }
            when {
                existing >= 0 -> current[existing] = button
                current.size < MAX_CUSTOM_GREETING_BUTTONS -> current += button
                else -> return@edit
            }
            // Re-encoding the full list keeps its order: a replaced button stays at its index and
            // a new one goes last.
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(current)
        }
    }

    suspend fun overlayEnabledOnce(kind: GreetingKind): Boolean {
        // first() takes the current snapshot and stops collecting, so this returns one value
        // instead of following later changes.
        val prefs = dataStore.data.first()
        return prefs[overlayEnabledKey(kind)] ?: false
    }

    suspend fun setButtonSizeDp(sizeDp: Int) {
        dataStore.edit { it[BUTTON_SIZE_KEY] = sizeDp }
    }

    suspend fun buttonSizeOnce(): Int {
        val prefs = dataStore.data.first()
        return prefs[BUTTON_SIZE_KEY] ?: DEFAULT_BUTTON_SIZE_DP
    }

    // Writes the same keys as setOverlayPosition, so either one updates what loadPositionOnce and
    // the overlay X/Y flows read.
    suspend fun savePosition(kind: GreetingKind, x: Int, y: Int) {
        dataStore.edit {
            it[overlayXKey(kind)] = x
            it[overlayYKey(kind)] = y
        }
    }

    suspend fun loadPositionOnce(kind: GreetingKind): Pair<Int, Int>? {
        val prefs = dataStore.data.first()
        // A position counts as saved only when both coordinates exist; if either is missing the
        // result is null, never a half-filled pair.
        val x = prefs[overlayXKey(kind)] ?: return null
        val y = prefs[overlayYKey(kind)] ?: return null
        return x to y
    }

    suspend fun uriOnce(kind: GreetingKind): String {
        val prefs = dataStore.data.first()
        // Falls back to the kind's own defaultUri, the same default that uriFlow uses.
        return prefs[uriKey(kind)] ?: kind.defaultUri
    }

    suspend fun setBootMusicUri(uri: String) {
        dataStore.edit { it[BOOT_MUSIC_URI_KEY] = uri }
    }

    suspend fun setBootMusicEnabled(enabled: Boolean) {
        dataStore.edit { it[BOOT_MUSIC_ENABLED_KEY] = enabled }
    }

    suspend fun bootMusicEnabledOnce(): Boolean {
        val prefs = dataStore.data.first()
        return prefs[BOOT_MUSIC_ENABLED_KEY] ?: false
    }

    suspend fun bootMusicUriOnce(): String {
        val prefs = dataStore.data.first()
        return prefs[BOOT_MUSIC_URI_KEY] ?: DEFAULT_BOOT_MUSIC_URI
    }

    // -----------------------------------------------------------------------
    // Custom buttons
    // -----------------------------------------------------------------------

    suspend fun customButtonsOnce(): List<CustomGreetingButton> {
        val prefs = dataStore.data.first()
        return decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY])
    }

    /** Lookup URI custom theo id. Trả null nếu id không tồn tại. */
    suspend fun customUriOnce(id: String): String? =
        customButtonsOnce().firstOrNull { it.id == id }?.uri

    // The id is a random UUID string, and the created button is returned so the caller can use
    // that id for later renames, colors or positions.
    suspend fun addCustomButton(label: String, colorHex: String): CustomGreetingButton {
        val created = CustomGreetingButton(
            id = UUID.randomUUID().toString(),
            label = label,
            colorHex = colorHex,
        )
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).toMutableList()
            // The new button is appended after the entries already stored, read inside the same
            // edit.
            list.add(created)
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(list)
        }
        return created
    }

    suspend fun renameCustomButton(id: String, newLabel: String) {
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).map {
                // The label is trimmed first, so "  Hi " is stored as "Hi". An unknown id leaves
                // every entry as it was, but the list is still re-encoded and written.
                if (it.id == id) it.copy(label = newLabel.trim()) else it
            }
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(list)
        }
    }

    suspend fun setCustomButtonColor(id: String, colorHex: String) {
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).map {
                if (it.id == id) it.copy(colorHex = colorHex) else it
            }
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(list)
        }
    }

    suspend fun setCustomButtonUri(id: String, uri: String) {
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).map {
                if (it.id == id) it.copy(uri = uri) else it
            }
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(list)
        }
    }

    suspend fun setCustomButtonOverlayEnabled(id: String, enabled: Boolean) {
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).map {
                if (it.id == id) it.copy(overlayEnabled = enabled) else it
            }
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(list)
        }
    }

    suspend fun deleteCustomButton(id: String) {
        dataStore.edit { prefs ->
            // Nút bị xoá cũng xoá luôn vị trí overlay nếu có.
            prefs.remove(customOverlayXKey(id))
            prefs.remove(customOverlayYKey(id))
            // filterNot drops every entry with this id, and an unknown id leaves the list
            // unchanged apart from being re-encoded.
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).filterNot { it.id == id }
            prefs[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(list)
        }
    }

    suspend fun saveCustomPosition(id: String, x: Int, y: Int) {
        dataStore.edit {
            it[customOverlayXKey(id)] = x
            it[customOverlayYKey(id)] = y
        }
    }

    suspend fun loadCustomPositionOnce(id: String): Pair<Int, Int>? {
        val prefs = dataStore.data.first()
        // Reads the id-based keys that setCustomOverlayPosition and saveCustomPosition write, and
        // returns null unless both are present.
        val x = prefs[customOverlayXKey(id)] ?: return null
        val y = prefs[customOverlayYKey(id)] ?: return null
        return x to y
    }
}

/**
 * Each button becomes an object with keys id, label, colorHex, uri and overlayEnabled, in list
 * order; decodeCustomButtons reads the same names back.
 */
internal fun encodeCustomButtons(buttons: List<CustomGreetingButton>): String {
    val arr = JSONArray()
    buttons.forEach { b ->
        arr.put(
            JSONObject().apply {
                put("id", b.id)
                put("label", b.label)
                put("colorHex", b.colorHex)
                // A null uri is written as JSON null rather than left out, and decodeCustomButtons
                // turns it back into null with isNull.
                put("uri", b.uri ?: JSONObject.NULL)
                put("overlayEnabled", b.overlayEnabled)
            }
        )
    }
    return arr.toString()
}

internal fun decodeCustomButtons(json: String?): List<CustomGreetingButton> {
    // An absent key means no custom buttons have been saved yet.
    if (json == null) return emptyList()
    // runCatching turns any parse failure, such as malformed text or an entry without id, label or
    // colorHex, into an empty list instead of an exception, so one bad entry drops the whole list.
    return runCatching {
        val arr = JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // overlayEnabled is optional and defaults to false, so older entries without it
                // still decode, whereas getString throws for a missing id, label or colorHex.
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
