package vn.meldetor.oxprobox

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import stubs.BackendStub
import vn.meldetor.oxprobox.data.ActivationStore
import vn.meldetor.oxprobox.network.DeviceApiClient

/** Access permissions and traffic fines on a box activated with the VIP phone (plate 51K12345). */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class AccessAndFinesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var home: ActivityScenario<MainActivity>

    @Before
    fun activatedHome() {
        BackendStub.reset()
        activateOnBackend(VIP_PHONE)
        // The activation DataStore outlives each test's application: stored false, "Đã kích hoạt" shows only once
        // the app's own start-up status has answered, so that answer can't come after a test changes the stand-in.
        runBlocking { ActivationStore(app).setActivated(false) }
        home = launchHome()
        waitFor("Đã kích hoạt")
    }

    @Test
    fun accessDialogCountsGrantsAndOpensTheSettingsScreens() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.onNodeWithText("Quyền truy cập").performClick()
        // Granted here: precise location, GPS and notifications (Robolectric's defaults for the last two).
        compose.onNodeWithText("Đã cấp 3/6 quyền").assertExists()
        listOf("Vị trí chính xác", "Vị trí khi chạy nền", "GPS / Độ chính xác vị trí", "Thông báo",
            "Hiển thị trên ứng dụng khác", "Trợ năng").forEach { compose.onNodeWithText(it).assertExists() }
        // One "Cấp quyền" per missing grant, in the dialog's order: background location, overlay, accessibility.
        val started = List(3) { i ->
            compose.onAllNodes(hasText("Cấp quyền"))[i].performScrollTo().performClick()
            shadowOf(app as Application).nextStartedActivity
        }
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_ACCESSIBILITY_SETTINGS), started.map { it.action })
        assertEquals("package:${app.packageName}", started[1].dataString)
        // Back from the settings screen with the overlay allowed: the dialog reads the grants again.
        ShadowSettings.setCanDrawOverlays(true)
        home.moveToState(Lifecycle.State.STARTED)
        home.moveToState(Lifecycle.State.RESUMED)
        waitFor("Đã cấp 4/6 quyền")
    }

    @Test
    fun finesShowLoadingThenSummaryAndViolations() {
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Phạt nguội").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Đang tra cứu...").assertExists()
        compose.mainClock.autoAdvance = true
        waitFor("Danh sách vi phạm")
        compose.onNodeWithText("51K-123.45").assertExists()
        compose.onNodeWithText("Tổng vi phạm").assertExists()
        compose.onNodeWithText("Điều khiển xe không đi đúng làn đường quy định").assertExists()
    }

    @Test
    fun refusedLookupShowsErrorAndRetryLoads() {
        // The backend has lost this box's activation (it knows the box, not active): the lookup is refused.
        BackendStub.reset()
        runBlocking { DeviceApiClient.register(deviceId) }
        compose.onNodeWithText("Phạt nguội").performClick()
        waitFor("mã lỗi 40301")
        activateOnBackend(VIP_PHONE)
        compose.onNodeWithText("Thử lại").performClick()
        waitFor("Danh sách vi phạm")
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}
