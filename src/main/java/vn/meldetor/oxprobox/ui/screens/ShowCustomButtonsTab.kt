/*
 * A callback that sets the shared tab index to 1.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowCustomButtonsTab(private val tabIndex: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tabIndex.value = 1
    }
}
