/*
 * Maps each Preferences snapshot to the boot music URI, using DEFAULT_BOOT_MUSIC_URI while none is
 * stored.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun bootMusicUriFlow(source: Flow<Preferences>): Flow<String> =
    source.map { it[BOOT_MUSIC_URI_KEY] ?: DEFAULT_BOOT_MUSIC_URI }
