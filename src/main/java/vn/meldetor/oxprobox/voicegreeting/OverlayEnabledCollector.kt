/*
 * Forwards each preferences snapshot to a Boolean collector as the overlay-enabled flag for one
 * greeting kind.
 */
package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class OverlayEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val kind: GreetingKind,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits false.
        collector.emit(value[overlayEnabledKey(kind)] ?: false)
    }
}
