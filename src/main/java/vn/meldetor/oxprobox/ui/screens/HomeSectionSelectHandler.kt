/*
 * Routes a tap on a home section: a locked section only raises a toast, and any other section goes
 * to selectSection along with the shared dialog flags, triggers, scope and device id. The handler
 * keeps no state of its own. Plain values such as activated, serviceExpired and deviceId are fixed
 * when it is built, while the MutableState fields stay live and any writes to them reach every
 * reader.
 */
package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.ui.TopToast
import vn.meldetor.oxprobox.ui.components.TrafficFineState

internal class HomeSectionSelectHandler(
    private val lockedSections: Set<HomeSection>,
    private val context: Context,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val view: View?,
    private val connectDialog: MutableState<ConnectDialog>,
    private val activated: Boolean,
    private val serviceExpired: Boolean,
    private val blinkTrigger: MutableState<Int>,
    private val showActivationDialog: MutableState<Boolean>,
    private val showDeviceInfoDialog: MutableState<Boolean>,
    private val deviceInfoRefreshTrigger: MutableState<Int>,
    private val passwordChangeDialog: MutableState<PasswordChangeDialog>,
    private val showAccessibilityDialog: MutableState<Boolean>,
    private val selectedSection: MutableState<HomeSection>,
    private val activationScope: CoroutineScope,
    private val trafficFineState: MutableState<TrafficFineState?>,
    private val deviceId: String,
) : (HomeSection) -> Unit {
    override fun invoke(section: HomeSection) {
        // Sections locked behind VIP only show a toast instead of opening
        if (section in lockedSections) {
            TopToast.show(context, "Vui lòng nâng cấp VIP để sử dụng tính năng")
        } else {
            // Every remaining field is forwarded unchanged, including a null keyboardController or
            // view, so any handling of those nulls happens inside selectSection.
            selectSection(
                focusManager = focusManager,
                keyboardController = keyboardController,
                view = view,
                connectDialog = connectDialog,
                activated = activated,
                serviceExpired = serviceExpired,
                blinkTrigger = blinkTrigger,
                showActivationDialog = showActivationDialog,
                showDeviceInfoDialog = showDeviceInfoDialog,
                deviceInfoRefreshTrigger = deviceInfoRefreshTrigger,
                passwordChangeDialog = passwordChangeDialog,
                showAccessibilityDialog = showAccessibilityDialog,
                selectedSection = selectedSection,
                activationScope = activationScope,
                trafficFineState = trafficFineState,
                deviceId = deviceId,
                section = section,
            )
        }
    }
}
