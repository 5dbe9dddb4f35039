/*
 * A suspend block that requests focus for the field attached to focusRequester; the passed scope
 * is not used.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class PinStepFocusEffect(
    private val focusRequester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
