/*
 * Writes the size in dp under BUTTON_SIZE_KEY, without range checks.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setButtonSizeDpEdit(sizeDp: Int) {
    set(BUTTON_SIZE_KEY, sizeDp)
}
