package vn.meldetor.oxprobox.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import vn.meldetor.oxprobox.displaylink.DisplayLinkPayloadHandler
import vn.meldetor.oxprobox.filesharing.FileSharePayloadHandler

/**
 * Nhận FCM:
 * - onNewToken -> upload token lên server.
 * - onMessageReceived (data message) -> đẩy payload sang DisplayLinkPayloadHandler hoặc FileSharePayloadHandler.
 */
class MeldeTorFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Luôn cập nhật token FCM lên server để backend push được tới thiết bị này.
        FcmTokenRegistrar.registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        // A message with no data fields, such as a notification-only message, is dropped here.
        if (data.isEmpty()) return

        // FCM data values are strings, so every field in payload is a string.
        val payload = JSONObject().apply {
            for ((key, value) in data) put(key, value)
        }

        // Phân nhánh theo field "type": DISPLAY_LINK -> DisplayLinkPayloadHandler,
        // mọi type khác -> luồng file-sharing.
        if (payload.optString("type") == "DISPLAY_LINK") {
            DisplayLinkPayloadHandler.handle(applicationContext, payload)
        } else {
            // Any other type, including a missing one, goes to file-sharing.
            FileSharePayloadHandler.handle(applicationContext, payload)
        }
    }
}
