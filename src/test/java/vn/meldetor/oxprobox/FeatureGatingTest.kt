package vn.meldetor.oxprobox

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub

/** Feature gating: sections the package lacks are locked; an expired service sends the user to the hotline. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class FeatureGatingTest {
    /**
     * An empty rule launches no activity; it only inspects whatever composition launchHome puts on
     * screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun freshBackend() = BackendStub.reset()

    @Test
    fun lockedSectionShowsBadgeAndUpgradeToast() {
        activateOnBackend(PAID_PHONE) // its package has neither feature
        launchHome()
        // Both gated sections must show their badge, so the count has to reach exactly 2 within 10
        // s.
        compose.waitUntil(10_000) { lockBadges() == 2 }
        compose.onNodeWithText("Phạt nguội").performClick()
        compose.waitForIdle()
        // The toast text must match exactly, and the lookup's progress text must be absent, which
        // shows the tap was refused.
        assertEquals("Vui lòng nâng cấp VIP để sử dụng tính năng", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Đang tra cứu...").assertDoesNotExist()
    }

    @Test
    fun expiredServiceShowsHotlineToastButStillOpensInfo() {
        activateOnBackend(EXPIRED_PHONE)
        launchHome()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Gói dịch vụ đã hết hạn")).fetchSemanticsNodes().isNotEmpty() }
        // An expired service locks nothing: the gating comes from the package, not from the
        // expiry.
        assertEquals(0, lockBadges())
        // The hotline is read just after the status: tap until the toast carries it.
        compose.waitUntil(10_000) {
            // waitUntil runs this block again on every poll, so each poll taps once more until the
            // toast text matches.
            compose.onNodeWithText("Kết nối").performClick()
            compose.waitForIdle()
            ShadowToast.getTextOfLatestToast() == "Vui lòng liên hệ hotline 0901234567 để gia hạn gói dịch vụ"
        }
        // While the service is expired, the password step never opens.
        compose.onNodeWithText("Nhập mật khẩu thiết bị").assertDoesNotExist()
        compose.onNodeWithText("Thông tin").performClick()
        // The match is by substring, because the expiry date follows this text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Đã hết hạn ngày", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches, so this yields 0 instead of
     * failing.
     */
    private fun lockBadges() = compose.onAllNodes(hasContentDescription("Chưa có trong gói")).fetchSemanticsNodes().size
}
