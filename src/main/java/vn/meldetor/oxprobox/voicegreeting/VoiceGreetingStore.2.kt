package vn.meldetor.oxprobox.voicegreeting

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Lưu cấu hình tính năng Lời chào Tổng đài + Nhạc boot.
 *
 * Hỗ trợ các nút gốc theo [GreetingKind] + danh sách [CustomGreetingButton] tuỳ ý.
 */
class VoiceGreetingStore(context: Context) {
    private val dataStore: DataStore<Preferences> = context.applicationContext.voiceGreetingDataStore

    /**
     * The default of 96 is repeated in buttonSizeOnce. Change both together, or the flow and the
     * one-shot read will disagree.
     */
    val buttonSizeDp: Flow<Int> = dataStore.data.map { prefs ->
        prefs[BUTTON_SIZE_KEY] ?: 96
    }

    val bootMusicUri: Flow<String> = dataStore.data.map { prefs ->
        prefs[BOOT_MUSIC_URI_KEY] ?: DEFAULT_BOOT_MUSIC_URI
    }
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

    /**
     * An unset flag counts as disabled, the same as overlayEnabledOnce.
     */
    fun overlayEnabledFlow(kind: GreetingKind): Flow<Boolean> = dataStore.data.map { prefs ->
        prefs[overlayEnabledKey(kind)] ?: false
    }

    suspend fun setUri(kind: GreetingKind, uri: String) {
        dataStore.edit { it[uriKey(kind)] = uri }
    }

    suspend fun setOverlayEnabled(kind: GreetingKind, enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[overlayEnabledKey(kind)] = enabled
        }
    }

    /**
     * This reads only the current snapshot via first(), so later changes are not observed. All
     * "Once" readers behave this way.
     */
    suspend fun overlayEnabledOnce(kind: GreetingKind): Boolean {
        val prefs = dataStore.data.first()
        return prefs[overlayEnabledKey(kind)] ?: false
    }

    suspend fun setButtonSizeDp(sizeDp: Int) {
        dataStore.edit { it[BUTTON_SIZE_KEY] = sizeDp }
    }

    suspend fun buttonSizeOnce(): Int {
        val prefs = dataStore.data.first()
        return prefs[BUTTON_SIZE_KEY] ?: 96
    }

    /**
     * x and y are written in one edit so they are always stored as a pair.
     */
    suspend fun savePosition(kind: GreetingKind, x: Int, y: Int) {
        dataStore.edit {
            it[overlayXKey(kind)] = x
            it[overlayYKey(kind)] = y
        }
    }

    /**
     * Returns null unless both coordinates are present, so the caller must fall back to its own
     * default position.
     */
    suspend fun loadPositionOnce(kind: GreetingKind): Pair<Int, Int>? {
        val prefs = dataStore.data.first()
        val x = prefs[overlayXKey(kind)] ?: return null
        val y = prefs[overlayYKey(kind)] ?: return null
        return x to y
    }

    suspend fun uriOnce(kind: GreetingKind): String {
        val prefs = dataStore.data.first()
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

    suspend fun addCustomButton(label: String, colorHex: String): CustomGreetingButton {
        // The id is a random UUID, so each added button gets a distinct id, and positions stored
        // under that id never carry over from a deleted button.
        val created = CustomGreetingButton(
            id = UUID.randomUUID().toString(),
            label = label,
            colorHex = colorHex,
        )
        // The decode, add and encode run inside one edit, so they see the latest stored list and
        // cannot lose a button added by a concurrent edit.
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).toMutableList()
            list.add(created)
            prefs[CUSTOM_BUTTONS_KEY] = list.encodeList()
        }
        return created
    }

    suspend fun renameCustomButton(id: String, newLabel: String) {
        // An unknown id matches nothing, so the list is written back unchanged. The other setters
        // by id behave the same.
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).map {
                // Only rename trims the label. addCustomButton stores it as given.
                if (it.id == id) it.copy(label = newLabel.trim()) else it
            }
            prefs[CUSTOM_BUTTONS_KEY] = list.encodeList()
        }
    }

    suspend fun setCustomButtonColor(id: String, colorHex: String) {
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).map {
                if (it.id == id) it.copy(colorHex = colorHex) else it
            }
            prefs[CUSTOM_BUTTONS_KEY] = list.encodeList()
        }
    }

    suspend fun setCustomButtonUri(id: String, uri: String) {
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).map {
                if (it.id == id) it.copy(uri = uri) else it
            }
            prefs[CUSTOM_BUTTONS_KEY] = list.encodeList()
        }
    }

    suspend fun setCustomButtonOverlayEnabled(id: String, enabled: Boolean) {
        dataStore.edit { prefs ->
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).map {
                if (it.id == id) it.copy(overlayEnabled = enabled) else it
            }
            prefs[CUSTOM_BUTTONS_KEY] = list.encodeList()
        }
    }

    suspend fun deleteCustomButton(id: String) {
        // Position keys and the list entry are removed in the same edit, so a deleted button
        // leaves no stored position behind.
        dataStore.edit { prefs ->
            // Nút bị xoá cũng xoá luôn vị trí overlay nếu có.
            prefs.remove(customOverlayXKey(id))
            prefs.remove(customOverlayYKey(id))
            val list = decodeCustomButtons(prefs[CUSTOM_BUTTONS_KEY]).filterNot { it.id == id }
            prefs[CUSTOM_BUTTONS_KEY] = list.encodeList()
        }
    }

    suspend fun saveCustomPosition(id: String, x: Int, y: Int) {
        dataStore.edit {
            it[customOverlayXKey(id)] = x
            it[customOverlayYKey(id)] = y
        }
    }

    /**
     * Same rule as loadPositionOnce. Both keys must exist, else null.
     */
    suspend fun loadCustomPositionOnce(id: String): Pair<Int, Int>? {
        val prefs = dataStore.data.first()
        val x = prefs[customOverlayXKey(id)] ?: return null
        val y = prefs[customOverlayYKey(id)] ?: return null
        return x to y
    }
}
