package vn.meldetor.oxprobox

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BackendStub
import vn.meldetor.oxprobox.data.ActivationStore
import vn.meldetor.oxprobox.filesharing.FileShareEventBus

/** File sharing over MQTT: request -> dialog + notification, "Đồng ý" -> file downloaded into Downloads/MELDETOR -> popup. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class FileShareMqttTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun freshBackend() = BackendStub.reset()

    @Test
    fun approvedRequestIsDownloadedIntoDownloads() {
        val media = FakeMediaStore.install()
        homeOfActivatedBox(compose)
        val requestId = offerUntilReceived()
        compose.waitForIdle()
        compose.onNodeWithText("Yêu cầu gửi file").assertExists()
        compose.onNodeWithText("Tự động từ chối sau", substring = true).assertExists()
        assertEquals("Từ chối", requestNotification()!!.actions.single().title)

        compose.onNodeWithText("Đồng ý").performClick()
        compose.waitFrameByFrame { compose.onAllNodes(hasText("Đã nhận file: huong-dan-su-dung.txt")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("APPROVED", BackendStub.shareState(requestId))
        assertNull(requestNotification())
        val row = media.rows.single()
        assertEquals("Download/MELDETOR", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("huong-dan-su-dung.txt", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertTrue(media.file(1).readText().startsWith("MELDETOR OX Pro Box"))
    }
}

// ---- shared by the file-share tests (FileShare*Test) ----

/** Activates this box on the stand-in, allows notifications and opens the home screen once it shows as activated. */
internal fun homeOfActivatedBox(compose: ComposeTestRule) {
    shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    activateOnBackend(PAID_PHONE)
    launchHome()
    compose.waitUntil(10_000) { runBlocking { ActivationStore(app).isActivated.first() } }
}

/**
 * Offers the stand-in's guide file to this box until its request reaches the app over MQTT (the app's client
 * subscribes in the background after start, and a message published before that is not kept). Returns its id.
 */
internal fun offerUntilReceived(): String {
    repeat(15) {
        val id = BackendStub.offerFile(deviceId, "huong-dan-su-dung.txt")
        if (runCatching { eventually(2_000) { FileShareEventBus.pendingRequest.value?.requestId == id } }.isSuccess) return id
    }
    error("no file-share request arrived over MQTT")
}

/** Waits with the clock stepped a frame at a time, so a popup that closes itself after 3 s is still seen. */
internal fun ComposeTestRule.waitFrameByFrame(condition: () -> Boolean) {
    mainClock.autoAdvance = false
    try {
        waitUntil(15_000) { mainClock.advanceTimeByFrame(); condition() }
    } finally {
        mainClock.autoAdvance = true
    }
}

/** The file-share request notification, if posted. */
internal fun requestNotification(): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { n -> n.actions?.any { it.title == "Từ chối" } == true }

/** The system's media store as a download uses it: each inserted row gets a file of its own, unless it [refuses]. */
class FakeMediaStore : ContentProvider() {
    val rows = mutableListOf<ContentValues>()
    var refuses = false

    fun file(id: Long) = File(context!!.cacheDir, "media-$id")

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (refuses) return null
        rows += ContentValues(values)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri) = null

    companion object {
        fun install(): FakeMediaStore = Robolectric.buildContentProvider(FakeMediaStore::class.java).create(MediaStore.AUTHORITY).get()
    }
}
