/*
 * Makes the dialog window resize its content when the soft keyboard appears.
 */
package vn.meldetor.oxprobox.ui.components

import android.view.Window
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.PinStepDialogWindowEffect(dialogWindow: Window?) {
    // A null window makes this a no-op.
    dialogWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}
