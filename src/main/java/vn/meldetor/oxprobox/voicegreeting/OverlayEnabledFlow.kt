package vn.meldetor.oxprobox.voicegreeting

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the overlay-enabled flag of the given kind (false when unset). */
internal class OverlayEnabledFlow(
    private val flow: Flow<Preferences>,
    private val kind: GreetingKind,
) : Flow<Boolean> {
    /**
     * Each collector starts its own collection of the upstream flow; nothing is cached or shared.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(OverlayEnabledCollector(collector, kind))
    }
}
