/*
 * Stores x and y overlay coordinates for the custom button with the given id.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveCustomPositionEdit(id: String, x: Int, y: Int) {
    set(customOverlayXKey(id), x)
    set(customOverlayYKey(id), y)
}
