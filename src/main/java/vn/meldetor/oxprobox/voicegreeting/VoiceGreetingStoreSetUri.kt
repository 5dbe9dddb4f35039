/*
 * Stores one greeting kind's URI under the key uriKey derives from that kind.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUri(kind: GreetingKind, uri: String) {
    this[uriKey(kind)] = uri
}
