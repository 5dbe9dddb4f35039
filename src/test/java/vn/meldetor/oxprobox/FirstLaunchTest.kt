/*
 * Starts MainActivity through ActivityScenario and checks the first-launch path. The first run
 * shows the permission intro, and by then a network callback has been registered. Pressing "Tiếp
 * tục" stores the intro as shown and requests three permissions in one batch, then goes home. A
 * later launch skips the intro and opens home directly. The tests run in name order, so the
 * start-up check sees the first launch in the process.
 */
package vn.meldetor.oxprobox

import android.Manifest
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vn.meldetor.oxprobox.data.PermissionIntroStore

/** The first launch of the launcher activity, its permission intro, and the launches after it. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
// The network monitor starts once per process, so the start-up check runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FirstLaunchTest {
    /**
     * An empty rule reads whatever composition the ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstLaunchShowsPermissionIntroAfterStartUpWiring() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Cấp quyền cho MELDETOR").assertExists()
        compose.onNodeWithText("Tiếp tục").assertExists()
        // Application.onCreate started the network monitor: it listens for the default network.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty())
    }

    @Test
    fun introContinueMarksShownAsksPermissionsAndLeadsHome() {
        val first = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Tiếp tục").performClick()
        compose.waitForIdle()
        // The shown flag is persisted, which is what lets the next launch skip the intro.
        assertTrue(PermissionIntroStore.isShown(app))
        first.onActivity {
            // assertArrayEquals checks order as well as content: fine location, then coarse
            // location, then notifications, all in a single request.
            assertArrayEquals(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
                shadowOf(it).lastRequestedPermission.requestedPermissions,
            )
        }
        compose.onNodeWithText("Mã thiết bị: $deviceId").assertExists()
        // Closing this scenario makes the next launch a new activity, which has only the stored
        // flag to decide whether the intro shows.
        first.close()

        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Mã thiết bị: $deviceId").assertExists()
        // On this second launch the intro's button is gone and home shows straight away.
        compose.onNodeWithText("Tiếp tục").assertDoesNotExist()
    }
}
