/*
 * Tests the device status read at start, activation by phone and the package purchase QR, by
 * driving MainActivity's Compose screens under Robolectric against BackendStub. Each test first
 * seeds the backend (an activated box or a phone recorded as paid), then launches home, taps
 * through the UI and waits on visible text. Finally it checks ActivationStore's flag,
 * ServiceInfoStore or the backend's device status.
 */
package vn.meldetor.oxprobox

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.BackendStub
import vn.meldetor.oxprobox.data.ActivationStore
import vn.meldetor.oxprobox.data.ServiceInfoStore
import vn.meldetor.oxprobox.network.RegistrationApiClient

/** The device status read at start, activation by phone, and buying a package in the activation dialog. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class ActivationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Blocks for the first value of the store's flow, so every read sees the flag as persisted at
     * that moment, not a cached copy.
     */
    private val activated get() = runBlocking { ActivationStore(app).isActivated.first() }

    @Before
    fun freshBackendAndStore() {
        // Clears phones and devices left by earlier tests, which share the one BackendStub.
        BackendStub.reset()
        // The activation DataStore is one per process and outlives each test's application.
        runBlocking { ActivationStore(app).setActivated(false) }
    }

    @Test
    fun statusFromBackendMarksActivatedBoxAndSavesService() {
        // The box is active on the backend before launch, so the start-up status call is what
        // marks it activated.
        activateOnBackend(PAID_PHONE)
        launchHome()
        // The label joins the state and the package name with " • ", so both must have come from
        // the status answer.
        waitForText("Đã kích hoạt • Cơ bản 12 tháng")
        assertTrue(activated)
        assertEquals("Cơ bản 12 tháng", ServiceInfoStore.state.value?.packageName)
    }

    @Test
    fun statusOfNewBoxRegistersItAndClearsStoredActivation() {
        // Starting from true shows that the start-up path for an unknown box actively writes
        // false, not just leaves it.
        runBlocking { ActivationStore(app).setActivated(true) }
        launchHome()
        // Both halves must hold: start-up registered the box, which the backend now reports as
        // INACTIVE, and the local flag was reset.
        compose.waitUntil(10_000) { BackendStub.deviceStatus(deviceId) == "INACTIVE" && !activated }
        waitForText("Chưa kích hoạt")
    }

    @Test
    fun paidPhoneActivatesWithSuccessPopup() {
        recordPaidPhone(PAID_PHONE)
        openActivationDialog()
        compose.onNode(hasSetTextAction()).performTextInput(PAID_PHONE)
        // The popup closes itself after 2.5 s: move the test clock a frame at a time to catch it.
        compose.mainClock.autoAdvance = false
        submitButton().performClick()
        // With autoAdvance off the clock only moves here, one frame per poll, so the popup is seen
        // before its 2.5 s self-close.
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText("Kích hoạt thành công")).fetchSemanticsNodes().isNotEmpty() }
        // Restored so the following waitForText lets recomposition and timers run on their own.
        compose.mainClock.autoAdvance = true
        assertTrue(activated)
        // The service is read again after the activation.
        waitForText("Đã kích hoạt • Cơ bản 12 tháng")
    }

    @Test
    fun blankPhoneCannotSubmitAndUnpaidPhoneShowsError() {
        openActivationDialog()
        // An empty field keeps the submit button disabled.
        submitButton().assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // Spaces alone still count as blank.
        submitButton().assertIsNotEnabled()
        // performTextInput appends, so the field now holds three spaces before FREE_PHONE; the
        // expected outcome is the backend refusal, not a local rejection.
        compose.onNode(hasSetTextAction()).performTextInput(FREE_PHONE)
        submitButton().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("mã lỗi 40402", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // A refused phone leaves the stored flag false.
        assertFalse(activated)
    }

    @Test
    fun registerTabShowsPaymentQrForFreePhoneAndRefusesPaidOne() {
        // USED_PHONE is recorded as paid so that the second half of the test is refused.
        recordPaidPhone(USED_PHONE)
        openActivationDialog()
        compose.onNodeWithText("Đăng ký").performClick()
        // Waiting for one package name means the list has loaded; the register tab lists these two
        // but not "VIP 6 tháng".
        waitForText("Tiêu chuẩn 24 tháng")
        compose.onNodeWithText("Cơ bản 12 tháng").assertExists()
        compose.onNodeWithText("VIP 6 tháng").assertDoesNotExist()
        compose.onNodeWithText("Tiêu chuẩn 24 tháng").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(FREE_PHONE)
        compose.onNodeWithText("Tạo mã QR").performClick()
        // The expected text comes from the same transferContent helper (phone, device id, package
        // name), so the test does not depend on its format.
        waitForText(RegistrationApiClient.transferContent(FREE_PHONE, deviceId, "Tiêu chuẩn 24 tháng"))
        compose.onNodeWithText("Vietcombank").assertExists()
        compose.onNodeWithText("1234567890").assertExists()
        compose.onNode(hasContentDescription("Mã QR chuyển khoản")).assertExists()

        // Closing the QR returns to the form; performTextReplacement then swaps the phone instead
        // of appending to it.
        compose.onNodeWithText("Đóng").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(USED_PHONE)
        compose.onNodeWithText("Tạo mã QR").performClick()
        waitForText("Số điện thoại này đã được đăng ký, vui lòng dùng số khác hoặc liên hệ hotline")
        // A refused phone shows only the message, no bank details.
        compose.onNodeWithText("Vietcombank").assertDoesNotExist()
    }

    /** Home of a box the backend doesn't know yet; a menu item opens the activation dialog. */
    private fun openActivationDialog() {
        launchHome()
        // Any status at all means the start-up call has run and registered the box.
        compose.waitUntil(10_000) { BackendStub.deviceStatus(deviceId) != null }
        // On a box that is not activated, "Thông tin" opens the activation dialog, whose "Đăng ký"
        // tab proves it is the right one.
        compose.onNodeWithText("Thông tin").performClick()
        compose.onNodeWithText("Đăng ký").assertExists()
    }

    // The tab and the button both read "Kích hoạt"; the button is the last one.
    private fun submitButton() = compose.onAllNodes(hasText("Kích hoạt") and hasClickAction()).onLast()

    /**
     * Matches the whole text, unlike the substring waits used for error codes.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
