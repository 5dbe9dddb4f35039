/*
 * Adapts the phone-number submit callback to activateByPhone, passing on the entered phone
 * together with the scope, device id, store, context and shared dialog states.
 */
package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.data.ActivationStore

internal class PhoneActivationHandler(
    private val activationScope: CoroutineScope,
    private val deviceId: String,
    private val activationStore: ActivationStore,
    private val context: Context,
    private val isActivating: MutableState<Boolean>,
    private val activationError: MutableState<String?>,
    private val showActivationDialog: MutableState<Boolean>,
    private val showActivationSuccess: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        activateByPhone(
            activationScope = activationScope,
            deviceId = deviceId,
            activationStore = activationStore,
            context = context,
            isActivating = isActivating,
            activationError = activationError,
            showActivationDialog = showActivationDialog,
            showActivationSuccess = showActivationSuccess,
            phone = phone,
        )
    }
}
