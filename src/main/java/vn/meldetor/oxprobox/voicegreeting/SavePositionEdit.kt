/*
 * Stores x and y overlay coordinates keyed by greeting kind.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.savePositionEdit(kind: GreetingKind, x: Int, y: Int) {
    set(overlayXKey(kind), x)
    set(overlayYKey(kind), y)
}
