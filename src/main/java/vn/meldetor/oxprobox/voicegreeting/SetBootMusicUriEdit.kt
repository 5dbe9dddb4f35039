/*
 * Writes the URI string as given under BOOT_MUSIC_URI_KEY.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setBootMusicUriEdit(uri: String) {
    set(BOOT_MUSIC_URI_KEY, uri)
}
