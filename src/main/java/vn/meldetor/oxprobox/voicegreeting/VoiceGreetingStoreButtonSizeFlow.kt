package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits DEFAULT_BUTTON_SIZE_DP until a button size has been stored.
 */
internal fun buttonSizeFlow(source: Flow<Preferences>): Flow<Int> =
    source.map { it[BUTTON_SIZE_KEY] ?: DEFAULT_BUTTON_SIZE_DP }
