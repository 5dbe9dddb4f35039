package vn.meldetor.oxprobox.filesharing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.meldetor.oxprobox.DeviceConfig
import vn.meldetor.oxprobox.network.DeviceApiClient

private const val TAG = "FileShareActionReceiver"

/**
 * Xử lý nút "Từ chối" trên notification lời mời file-sharing mà không cần mở app:
 * gỡ notification rồi gửi phản hồi từ chối lên server.
 */
class FileShareActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "vn.meldetor.oxprobox.filesharing.ACTION_DECLINE") return
        // Without a requestId, nothing is cleared or sent.
        val requestId = intent.getStringExtra("requestId") ?: return

        // Bỏ pending request khỏi UI ngay nếu đúng lời mời này.
        val current = FileShareEventBus.pendingRequest.value
        // Cleared only when it is this same invitation, so a newer pending request is not removed.
        if (current?.requestId == requestId) FileShareEventBus.setPendingRequest(null)
        // The notification is cancelled whether or not the pending request matched.
        FileShareNotifier.cancelRequestNotification(context)

        val appContext = context.applicationContext
        val deviceId = DeviceConfig.deviceId(appContext)
        // goAsync keeps the receiver alive past onReceive. finish runs in finally, so it is
        // released even if the request fails.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                DeviceApiClient.respondFileShare(deviceId, requestId, false)
            } catch (e: Exception) {
                Log.w(TAG, "Từ chối file-share từ notification thất bại", e)
            } finally {
                pending.finish()
            }
        }
    }
}
