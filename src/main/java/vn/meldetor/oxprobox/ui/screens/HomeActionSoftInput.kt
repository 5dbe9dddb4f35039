/*
 * Sets the dialog window to resize when the soft keyboard opens; with no window it does nothing.
 */
package vn.meldetor.oxprobox.ui.screens

import kotlinx.coroutines.CoroutineScope

internal class HomeActionSoftInput(
    private val dialogWindow: android.view.Window?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dialogWindow?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
