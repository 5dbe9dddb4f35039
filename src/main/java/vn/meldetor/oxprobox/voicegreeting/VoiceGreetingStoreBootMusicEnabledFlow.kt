/*
 * Maps each stored Preferences snapshot to the boot music flag, emitting false while unset.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun bootMusicEnabledFlow(source: Flow<Preferences>): Flow<Boolean> =
    source.map { it[BOOT_MUSIC_ENABLED_KEY] ?: false }
