/*
 * Writes the given flag to BOOT_MUSIC_ENABLED_KEY in the mutable preferences.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setBootMusicEnabledEdit(enabled: Boolean) {
    set(BOOT_MUSIC_ENABLED_KEY, enabled)
}
