/*
 * Points custom buttons at a new URI by decoding the stored list, editing it and writing it back.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCustomButtonUri(id: String, uri: String) {
    val all = decodeCustomButtons(this[CUSTOM_BUTTONS_KEY])
    // Every entry whose id matches gets uri, so duplicate ids all change; an unknown id rewrites
    // the list unchanged.
    this[CUSTOM_BUTTONS_KEY] = encodeCustomButtons(
        all.map { if (it.id == id) it.copy(uri = uri) else it },
    )
}
