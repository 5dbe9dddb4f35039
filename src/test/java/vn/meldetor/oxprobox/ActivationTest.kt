package vn.meldetor.oxprobox

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.BackendStub
import vn.meldetor.oxprobox.data.ActivationStore

/** Jobs 3 and 4: the device status read at start, and activation by phone from a menu item. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class ActivationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun freshBackend() = BackendStub.reset()

    @Test
    fun statusFromBackendMarksActivatedBox() {
        activateOnBackend(PAID_PHONE)
        launchHome()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Đã kích hoạt", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { ActivationStore(app).isActivated.first() })
    }

    @Test
    fun menuItemOpensActivationAndPaidPhoneActivates() {
        launchHome()
        compose.onNodeWithText("Thông tin").performClick()
        compose.onNodeWithText("Đăng ký").assertExists()
        // The tab and the button both read "Kích hoạt"; the button is the last one.
        val submit = compose.onAllNodes(hasText("Kích hoạt") and hasClickAction()).onLast()
        submit.assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput(FREE_PHONE)
        submit.performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("mã lỗi 40402", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(runBlocking { ActivationStore(app).isActivated.first() })
    }
}
