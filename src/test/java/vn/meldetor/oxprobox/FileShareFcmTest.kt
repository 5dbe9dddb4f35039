package vn.meldetor.oxprobox

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import stubs.BackendStub
import vn.meldetor.oxprobox.fcm.MeldeTorFirebaseMessagingService
import vn.meldetor.oxprobox.filesharing.FileShareEventBus

/** File sharing by FCM: the request dialog, decline, cancel, expiry, and a received file that cannot be saved. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class FileShareFcmTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun activatedBoxUnknownToMqtt() {
        BackendStub.reset()
        // A new box id after start: the app's MQTT client listens for the id it started with, so
        // requests for this one arrive by FCM only.
        app.getSharedPreferences("device_config", Context.MODE_PRIVATE).edit().clear().commit()
        homeOfActivatedBox(compose)
    }

    private fun request(id: String, seconds: String = "60") {
        deliverFcm("type" to "FILE_SHARE_REQUEST", "requestId" to id, "expiresInSeconds" to seconds)
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun requestByFcmShowsDialogAndDeclineIsSent() {
        val id = BackendStub.offerFile(deviceId, "huong-dan-su-dung.txt")
        request(id)
        assertTrue(shown("Yêu cầu gửi file"))
        assertNotNull(requestNotification())
        compose.onNodeWithText("Từ chối").performClick()
        eventually { BackendStub.shareState(id) == "DECLINED" }
        assertFalse(shown("Yêu cầu gửi file"))
        assertNull(requestNotification())
        // A declined request waits for no file.
        assertFalse(shown("Đang nhận file"))
    }

    @Test
    fun cancelOfThisRequestAndExpiryCloseTheDialog() {
        request("r1")
        deliverFcm("type" to "FILE_SHARE_CANCELLED", "requestId" to "r0")
        compose.waitForIdle()
        assertTrue(shown("Yêu cầu gửi file"))
        deliverFcm("type" to "FILE_SHARE_CANCELLED", "requestId" to "r1")
        compose.waitForIdle()
        assertFalse(shown("Yêu cầu gửi file"))
        assertNull(requestNotification())

        compose.mainClock.autoAdvance = false
        request("r2", "3")
        compose.mainClock.advanceTimeByFrame()
        assertTrue(shown("Tự động từ chối sau 3s"))
        compose.mainClock.advanceTimeBy(1_100)
        assertTrue(shown("Tự động từ chối sau 2s"))
        compose.mainClock.advanceTimeBy(2_100)
        assertFalse(shown("Yêu cầu gửi file"))
        assertNull(FileShareEventBus.pendingRequest.value)
        assertNull(requestNotification())
    }

    @Test
    fun fileReadyArrivingBeforeTheApprovalIsAnsweredIsStillDownloaded() {
        FakeMediaStore.install()
        val id = BackendStub.offerFile(deviceId, "huong-dan-su-dung.txt")
        request(id)
        compose.onNodeWithText("Đồng ý").performClick()
        // The phone's file is announced while the box's approval is still on its way back.
        deliverFcm("type" to "FILE_SHARE_READY", "requestId" to id, "fileId" to "file-guide", "fileName" to "huong-dan-su-dung.txt")
        compose.waitFrameByFrame { shown("Đã nhận file: huong-dan-su-dung.txt") }
    }

    @Test
    fun receivedFileThatCannotBeSavedShowsNoPopup() {
        // The media store refuses the new file (as when storage is unavailable).
        FakeMediaStore.install().refuses = true
        val id = BackendStub.offerFile(deviceId, "huong-dan-su-dung.txt")
        request(id)
        compose.onNodeWithText("Đồng ý").performClick()
        compose.waitFrameByFrame { shown("Đang nhận file") }
        assertEquals("APPROVED", BackendStub.shareState(id))
        deliverFcm("type" to "FILE_SHARE_READY", "requestId" to id, "fileId" to "file-guide", "fileName" to "huong-dan-su-dung.txt")
        var popup = false
        compose.waitFrameByFrame { popup = popup || shown("Đã nhận file"); !shown("Đang nhận file") }
        repeat(10) { compose.mainClock.advanceTimeByFrame(); popup = popup || shown("Đã nhận file") }
        assertFalse(popup)
    }
}

/** Hands a data message to the app's FCM service as the system would. */
internal fun deliverFcm(vararg data: Pair<String, String>) =
    Robolectric.buildService(MeldeTorFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())
