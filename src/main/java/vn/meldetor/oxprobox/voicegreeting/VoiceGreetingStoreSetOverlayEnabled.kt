/*
 * Stores one greeting kind's overlay flag under the key overlayEnabledKey derives from that kind.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setOverlayEnabled(kind: GreetingKind, enabled: Boolean) {
    this[overlayEnabledKey(kind)] = enabled
}
