package vn.meldetor.oxprobox.fcm

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.meldetor.oxprobox.DeviceConfig
import vn.meldetor.oxprobox.network.DeviceApiClient

private const val TAG = "FcmTokenRegistrar"

object FcmTokenRegistrar {

    /**
     * Volatile because the flag is written on an IO thread and read on the caller's thread.
     */
    @Volatile
    private var registered = false

    // Chỉ lấy token từ FCM khi chưa đăng ký thành công lần nào.
    fun registerIfNeeded(context: Context) {
        // After one successful upload, later calls skip the FCM lookup entirely. onNewToken calls
        // registerToken directly, so rotated tokens are still sent.
        if (registered) return
        registerCurrentToken(context)
    }

    fun registerCurrentToken(context: Context) {
        // Lấy token hiện tại từ FCM rồi gửi lên server
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                registerToken(context, token)
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Không lấy được token FCM (có thể thiết bị không có Google Play Services)", e)
            }
    }

    /** Gửi token lên server; đánh dấu đã đăng ký khi thành công. */
    fun registerToken(context: Context, token: String) {
        val deviceId = DeviceConfig.deviceId(context)
        // Each call starts its own uncancelled coroutine, so overlapping calls can upload in
        // parallel.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Set only after the server accepts the token. On failure it stays false, so the
                // next registerIfNeeded retries.
                if (DeviceApiClient.registerFcmToken(deviceId, token)) registered = true
            } catch (e: Exception) {
                Log.w(TAG, "Đăng ký token FCM thất bại", e)
            }
        }
    }
}
