/*
 * A suspend block taking a CoroutineScope that moves focus to the field attached to
 * focusRequester; the scope argument is ignored.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class ConfirmPasswordFocusEffect(
    private val focusRequester: FocusRequester
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
