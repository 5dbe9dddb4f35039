package vn.meldetor.oxprobox

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import vn.meldetor.oxprobox.filesharing.FileShareActionReceiver
import vn.meldetor.oxprobox.filesharing.FileShareEvent
import vn.meldetor.oxprobox.filesharing.FileShareEventBus
import vn.meldetor.oxprobox.filesharing.FileSharePayloadHandler
import vn.meldetor.oxprobox.filesharing.PendingFileShareRequest
import vn.meldetor.oxprobox.network.DeviceApiClient

/** "Từ chối" on the request notification; and the payload rules of FileSharePayloadHandler. */
@RunWith(AppRunner::class)
class FileSharePushTest {
    @Before
    fun notificationsAllowedNothingPending() {
        // The request notification, which requestNotification looks up, is posted with this
        // permission granted.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FileShareEventBus.setPendingRequest(null) // the bus outlives each test's app
    }

    @Test
    fun declineFromNotificationClearsRequestAndIsSent() {
        // A new box id after start, which the app's MQTT client does not listen for: the request comes by FCM only.
        app.getSharedPreferences("device_config", Context.MODE_PRIVATE).edit().clear().commit()
        runBlocking { DeviceApiClient.register(deviceId) }
        val id = BackendStub.offerFile(deviceId, "huong-dan-su-dung.txt")
        deliverFcm("type" to "FILE_SHARE_REQUEST", "requestId" to id, "expiresInSeconds" to "60")

        // The notification's only action titled "Từ chối" is sent as a user tap would send it; the
        // !! fails the test if no notification was posted.
        requestNotification()!!.actions.single { it.title == "Từ chối" }.actionIntent.send()
        // Running the main looper delivers the broadcast to the receiver before the asserts read
        // its effects.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(FileShareEventBus.pendingRequest.value)
        assertNull(requestNotification())
        eventually { BackendStub.shareState(id) == "DECLINED" }

        // A late decline of that request leaves a newer one pending.
        deliverFcm("type" to "FILE_SHARE_REQUEST", "requestId" to "newer", "expiresInSeconds" to "60")
        // This is an explicit broadcast carrying the old requestId. Its id differs from the
        // pending "newer", so the pending request must survive it.
        app.sendBroadcast(Intent("vn.meldetor.oxprobox.filesharing.ACTION_DECLINE").setClass(app, FileShareActionReceiver::class.java).putExtra("requestId", id))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("newer", FileShareEventBus.pendingRequest.value?.requestId)
    }

    @Test
    fun incompleteOrUnknownPayloadsAreDropped() {
        val events = mutableListOf<FileShareEvent>()
        // With Dispatchers.Unconfined, the collector appends each event on the emitting thread at
        // once, so the list is complete as soon as handle returns.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { FileShareEventBus.events.collect { events += it } }
        // Each payload breaks one rule: no expiresInSeconds; non-numeric seconds; a blank
        // requestId; READY without fileName; READY without fileId; CANCELLED without requestId; an
        // unknown type; and no type at all.
        listOf(
            """{"type":"FILE_SHARE_REQUEST","requestId":"a"}""",
            """{"type":"FILE_SHARE_REQUEST","requestId":"a","expiresInSeconds":"soon"}""",
            """{"type":"FILE_SHARE_REQUEST","requestId":" ","expiresInSeconds":"30"}""",
            """{"type":"FILE_SHARE_READY","requestId":"a","fileId":"f"}""",
            """{"type":"FILE_SHARE_READY","requestId":"a","fileName":"x.txt"}""",
            """{"type":"FILE_SHARE_CANCELLED"}""",
            """{"type":"FILE_SHARE_OFFER","requestId":"a","expiresInSeconds":"30"}""",
            """{"requestId":"a","expiresInSeconds":"30"}""",
        ).forEach { FileSharePayloadHandler.handle(app, JSONObject(it)) }
        // None of the eight payloads emitted an event, set a pending request or posted a
        // notification.
        assertEquals(emptyList<FileShareEvent>(), events)
        assertNull(FileShareEventBus.pendingRequest.value)
        assertNull(requestNotification())

        // MQTT's JSON may carry the seconds as a number.
        FileSharePayloadHandler.handle(app, JSONObject("""{"type":"FILE_SHARE_REQUEST","requestId":"a","expiresInSeconds":30}"""))
        // A numeric 30 gives Request("a", 30), which is the first and only event collected.
        assertEquals(listOf(FileShareEvent.Request("a", 30)), events)
        assertEquals(PendingFileShareRequest("a", 30), FileShareEventBus.pendingRequest.value)
        collector.cancel()
    }
}
