/*
 * A no-argument callback that hands the focus manager, optional keyboard controller, view and the
 * shared selected-section state to goHome. The state object itself is passed, so any write goHome
 * makes is seen by every reader of it.
 */
package vn.meldetor.oxprobox.ui.screens

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HomeScreenGoHomeAction(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val view: View,
    private val selectedSectionState: MutableState<HomeSection>
) : () -> Unit {
    override fun invoke() = goHome(focusManager, keyboardController, view, selectedSectionState)
}
