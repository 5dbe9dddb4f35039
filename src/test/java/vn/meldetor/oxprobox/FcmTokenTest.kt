package vn.meldetor.oxprobox

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import stubs.BackendStub
import vn.meldetor.oxprobox.fcm.FcmTokenRegistrar
import vn.meldetor.oxprobox.fcm.MeldeTorFirebaseMessagingService
import vn.meldetor.oxprobox.network.DeviceApiClient

/** A new FCM token goes to the backend; an attempt the backend refused is made again by registerIfNeeded. */
@RunWith(AppRunner::class)
class FcmTokenTest {
    @Test
    fun tokenIsSentAndRefusedOneIsRetried() {
        // At start the token fetch failed (no Play services here).
        eventually { ShadowLog.getLogsForTag("FcmTokenRegistrar").isNotEmpty() }
        val service = Robolectric.buildService(MeldeTorFirebaseMessagingService::class.java).create().get()
        // Refused: the box is not registered on the backend yet.
        afterStandInLogged("/devices/$deviceId/fcm-token -> 404") { service.onNewToken("token-1") }
        runBlocking { DeviceApiClient.register(deviceId) }
        // The refused attempt does not count: registerIfNeeded fetches the token again and sends it.
        firebaseHasToken("token-1")
        FcmTokenRegistrar.registerIfNeeded(app)
        eventually { BackendStub.fcmToken(deviceId) == "token-1" }

        service.onNewToken("token-2")
        eventually { BackendStub.fcmToken(deviceId) == "token-2" }
    }

    /** Runs [action] and waits until the stand-in (in this JVM) logs a request line containing [text]. */
    private fun afterStandInLogged(text: String, action: () -> Unit) {
        val err = System.err
        val seen = CountDownLatch(1)
        System.setErr(object : PrintStream(err, true) {
            override fun println(x: String?) = super.println(x).also { if (x.orEmpty().contains(text)) seen.countDown() }
        })
        try {
            action()
            check(seen.await(10, TimeUnit.SECONDS)) { "stand-in never logged $text" }
        } finally {
            System.setErr(err)
        }
    }
}

/**
 * What Play services would give FirebaseMessaging: it finds [token] in its own token store, as after an
 * earlier fetch, so `FirebaseMessaging.getInstance().token` succeeds. (Internal to the library: reflection.)
 */
internal fun firebaseHasToken(token: String) {
    val store = FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java)
        .apply { isAccessible = true }.invoke(null, app)
    val sender = Class.forName("com.google.firebase.messaging.Metadata").getDeclaredMethod("getDefaultSenderId", FirebaseApp::class.java)
        .apply { isAccessible = true }.invoke(null, FirebaseApp.getInstance())
    @Suppress("DEPRECATION")
    val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
    store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(store, "", sender, token, version)
}
