/*
 * Turns the overlay on or off for custom buttons by decoding the stored list, editing it and
 * writing it back.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCustomButtonOverlayEnabled(id: String, enabled: Boolean) {
    val all = decodeCustomButtons(this[CUSTOM_BUTTONS_KEY])
    // Every entry whose id matches is updated, so duplicate ids all change; order is kept because
    // map preserves it.
    this[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(
        all.map { if (it.id == id) it.copy(overlayEnabled = enabled) else it },
    )
}
