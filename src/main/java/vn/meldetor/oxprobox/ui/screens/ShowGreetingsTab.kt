/*
 * A callback that sets the shared tab index to 0.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowGreetingsTab(private val tabIndex: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tabIndex.value = 0
    }
}
