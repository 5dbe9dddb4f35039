/*
 * Appends a custom greeting button to the encoded list stored under CUSTOM_BUTTONS_KEY.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.addCustomButtonEdit(newButton: CustomGreetingButton) {
    val list = decodeCustomButtons(get(CUSTOM_BUTTONS_KEY))
    set(CUSTOM_BUTTONS_KEY, encodeCustomButtons(list + newButton))
}
