/*
 * Changes the colour of custom buttons by decoding the stored list, editing it and writing it
 * back.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCustomButtonColor(id: String, colorHex: String) {
    val all = decodeCustomButtons(this[CUSTOM_BUTTONS_KEY])
    // Every entry whose id matches gets colorHex, so duplicate ids all change; with no match the
    // list is re-encoded unchanged.
    this[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(
        all.map { if (it.id == id) it.copy(colorHex = colorHex) else it },
    )
}
