/*
 * Relabels the stored custom button matching the id, keeping list order and its other fields.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.renameCustomButtonEdit(id: String, newLabel: String) {
    val list = decodeCustomButtons(get(CUSTOM_BUTTONS_KEY))
        .map { btn -> if (btn.id == id) btn.copy(label = newLabel) else btn }
    set(CUSTOM_BUTTONS_KEY, encodeCustomButtons(list))
}
