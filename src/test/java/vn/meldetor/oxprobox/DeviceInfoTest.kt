/*
 * Tests the device info dialog opened from the home menu, the VIP upgrade and renewal screens it
 * leads to, and how the dialog formats the licence plate. Most tests activate a box on BackendStub
 * with a given phone, wait for the activated label, open "Thông tin" and wait until the status
 * answer fills the dialog. The plate test instead composes DeviceInfoDialog alone and drives its
 * plate through a state value.
 */
package vn.meldetor.oxprobox

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.BackendStub
import vn.meldetor.oxprobox.data.ServiceInfoStore
import vn.meldetor.oxprobox.network.RegistrationApiClient
import vn.meldetor.oxprobox.ui.components.DeviceInfoDialog

/** The device info dialog from the menu and the VIP upgrade / renewal it leads to; the plate formats. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class DeviceInfoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun freshBackend() = BackendStub.reset()

    @Test
    fun infoShowsProductPlateAndStatusCards() {
        openDeviceInfo(PAID_PHONE)
        compose.onNodeWithText("MELDETOR OX Pro Box").assertExists()
        compose.onNodeWithText("30E-345.67").assertExists()
        compose.onNodeWithText("Cơ bản 12 tháng").assertExists()
        // The expected date is rebuilt from whatever expiresAt the backend sent: parsed as an ISO
        // local date-time, then shown as dd/MM/yyyy.
        val expires = LocalDateTime.parse(ServiceInfoStore.state.value!!.expiresAt).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        compose.onNodeWithText("Hết hạn ngày $expires").assertExists()
        compose.onNodeWithText("Chưa đăng ký").assertExists()
        compose.onNodeWithText("Bảo hành điện tử").assertExists()
        // The remaining-day count depends on today's date, so only "Còn " and " ngày" are matched.
        compose.onNode(hasText("Còn ", substring = true) and hasText(" ngày", substring = true)).assertExists()
    }

    @Test
    fun upgradeVipListsVipPackagesAndShowsQrOfChosenOne() {
        openDeviceInfo(PAID_PHONE)
        compose.onNodeWithText("Nâng cấp VIP").performClick()
        // Waiting for one VIP package means the list has loaded; only VIP packages are listed, so
        // the 24-month standard package must be absent.
        waitForText("VIP 12 tháng")
        compose.onNodeWithText("Nâng cấp gói VIP").assertExists()
        compose.onNodeWithText("VIP 6 tháng").assertExists()
        compose.onNodeWithText("Tiêu chuẩn 24 tháng").assertDoesNotExist()
        compose.onNodeWithText("VIP 12 tháng").performClick()
        // The button waits for the bank account too.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Tạo mã QR") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Tạo mã QR").performClick()
        // The VIP transfer content is built from the device id and package only, with no phone.
        waitForText(RegistrationApiClient.vipTransferContent(deviceId, "VIP 12 tháng"))
    }

    @Test
    fun boxWithVipOffersRenewal() {
        // A box activated with VIP_PHONE already has VIP, so the button offers renewal instead of
        // upgrade.
        openDeviceInfo(VIP_PHONE)
        compose.onNodeWithText("Gia hạn VIP").performClick()
        waitForText("Gia hạn gói VIP")
    }

    @Test
    fun plateIsFormattedOnlyWhenItMatches() {
        // The dialog reads plate.value, so each assignment below recomposes it with a new plate.
        val plate = mutableStateOf<String?>(null)
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            // Composed straight into the activity, with no backend or home screen involved.
            it.setContent { DeviceInfoDialog("OXB1", null, null, false, plate.value, null, false, 1f, {}, {}) }
        }
        // "30A1234" becomes "30A-1234" and "30LD12345" becomes "30LD-123.45"; "10A12345" and an
        // already formatted plate are shown as given, and a blank plate shows the no-plate text.
        mapOf(
            "30A1234" to "30A-1234", "30LD12345" to "30LD-123.45", "10A12345" to "10A12345",
            "30E-345.67" to "30E-345.67", " " to "Chưa có biển số xe",
        ).forEach { (raw, shown) ->
            plate.value = raw
            // assertExists needs an exact match, so a raw plate left unformatted where a format
            // was expected would fail here.
            compose.onNodeWithText(shown).assertExists()
        }
    }

    private fun openDeviceInfo(phone: String) {
        activateOnBackend(phone)
        launchHome()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Đã kích hoạt", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Thông tin").performClick()
        // "Gói dịch vụ" appears only once the status call has answered.
        waitForText("Gói dịch vụ") // once the status call has answered
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
