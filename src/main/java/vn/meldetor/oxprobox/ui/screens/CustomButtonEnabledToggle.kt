/*
 * A (Boolean) -> Unit callback bound to one custom button. Each call passes the new enabled value,
 * along with the captured context, scope, store and button list, to setCustomButtonEnabled.
 */
package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal class CustomButtonEnabledToggle(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val voiceGreetingStore: VoiceGreetingStore,
    private val customButtons: State<List<CustomGreetingButton>>,
    private val button: CustomGreetingButton
) : (Boolean) -> Unit {
    /**
     * Every call is forwarded, and nothing here skips a repeated value.
     */
    override fun invoke(enabled: Boolean) {
        context.setCustomButtonEnabled(coroutineScope, voiceGreetingStore, customButtons, button, enabled)
    }
}
