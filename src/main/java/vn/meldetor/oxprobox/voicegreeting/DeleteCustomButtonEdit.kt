/*
 * Deletes a custom button by id, then clears its saved overlay coordinates.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.deleteCustomButtonEdit(id: String) {
    // An unknown id leaves the list unchanged.
    val list = decodeCustomButtons(get(CUSTOM_BUTTONS_KEY)).filterNot { it.id == id }
    set(CUSTOM_BUTTONS_KEY, encodeCustomButtons(list))
    remove(customOverlayXKey(id))
    remove(customOverlayYKey(id))
}
