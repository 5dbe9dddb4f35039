package vn.meldetor.oxprobox

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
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
import vn.meldetor.oxprobox.network.DeviceApiClient
import vn.meldetor.oxprobox.util.buildConnectQrPayload

/** Connecting a phone (password step, then the pairing QR) and changing the box's password. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class PhoneAndPasswordTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun activatedHome() {
        BackendStub.reset()
        activateOnBackend(PAID_PHONE)
        launchHome()
        waitFor("Đã kích hoạt")
    }

    @Test
    fun connectVerifiesPasswordThenShowsPairingQr() {
        compose.onNodeWithText("Kết nối").performClick()
        // A wrong PIN comes first, so the error message appears before the correct one is tried.
        pin("000000")
        waitFor("Mật khẩu xác nhận không đúng")
        pin(DEVICE_PASSWORD)
        waitFor("Mã hết hạn sau")
        val code = BackendStub.pairingCode(deviceId)
        assertEquals(buildConnectQrPayload(code), qrText())
    }

    @Test
    fun passwordChangeIsSentAndTheNewOneVerifies() {
        compose.onNodeWithText("Mật khẩu").performClick()
        pin(DEVICE_PASSWORD)
        waitFor("Nhập mật khẩu mới (6 số)")
        pin("654321")
        waitFor("Nhập lại mật khẩu mới")
        // The success popup closes itself after 2.5 s: frames are advanced by hand to catch it.
        compose.mainClock.autoAdvance = false
        pin("654321")
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodes(hasText("Đổi mật khẩu thành công")).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(runBlocking { DeviceApiClient.verifyPassword(deviceId, "654321") })
    }

    @Test
    fun mismatchAndServerRefusalShowTheirErrors() {
        compose.onNodeWithText("Mật khẩu").performClick()
        pin(DEVICE_PASSWORD)
        waitFor("Nhập mật khẩu mới (6 số)")
        pin("654321")
        waitFor("Nhập lại mật khẩu mới")
        pin("111111")
        // A confirmation that differs from the new PIN stops at the mismatch error, with nothing
        // sent.
        waitFor("Mật khẩu xác nhận không khớp")
        // The password changes elsewhere after it was verified here: the server refuses the change.
        assertTrue(runBlocking { DeviceApiClient.changePassword(deviceId, DEVICE_PASSWORD, "999999") })
        // Here the confirmation matches, but the old password was already changed to 999999, so
        // the server refuses.
        pin("654321")
        waitFor("Đổi mật khẩu thất bại, vui lòng thử lại")
        // The refused change left 654321 invalid.
        assertFalse(runBlocking { DeviceApiClient.verifyPassword(deviceId, "654321") })
    }

    /**
     * onNode requires exactly one node with a set-text action, so this fails if the screen holds
     * more than one text field.
     */
    private fun pin(digits: String) = compose.onNode(hasSetTextAction()).performTextInput(digits)

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Decodes the QR image on screen (the bitmap its painter draws). */
    private fun qrText(): String {
        val node = compose.onNodeWithContentDescription("Mã QR kết nối").fetchSemanticsNode()
        // The first modifier that declares a field named "painter" supplies the painter; its
        // private "image" field holds the bitmap.
        val painter = node.layoutInfo.getModifierInfo().firstNotNullOf { info ->
            info.modifier.javaClass.declaredFields.firstOrNull { it.name == "painter" }?.apply { isAccessible = true }?.get(info.modifier)
        }
        val image = painter.javaClass.getDeclaredField("image").apply { isAccessible = true }.get(painter) as ImageBitmap
        val bitmap = image.asAndroidBitmap()
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The ARGB pixels are copied row by row, with a stride equal to the width, into the
        // luminance source ZXing decodes.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }
}
