package vn.meldetor.oxprobox.filesharing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import vn.meldetor.oxprobox.MainActivity
import vn.meldetor.oxprobox.displaylink.DisplayLinkNotifier

/**
 * Notification lời mời file-sharing: chạm để mở app (dialog chấp nhận/từ chối),
 * nút "Từ chối" gửi ACTION_DECLINE tới [FileShareActionReceiver] mà không cần mở app.
 */
object FileShareNotifier {

    private const val CHANNEL_ID = "file_share"
    private const val NOTIFICATION_ID = 2001

    /** Đẩy notification cho lời mời [requestId]; không có quyền gửi notification thì bỏ qua. */
    fun notifyRequest(context: Context, requestId: String) {
        if (!DisplayLinkNotifier.hasNotificationPermission(context)) return
        ensureChannel(context)
        val openApp = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val open = PendingIntent.getActivity(
            context, 0, openApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Intent tường minh tới receiver (receiver không exported).
        val declineIntent = Intent("vn.meldetor.oxprobox.filesharing.ACTION_DECLINE")
            .setClass(context, FileShareActionReceiver::class.java)
            .putExtra("requestId", requestId)
        val decline = PendingIntent.getBroadcast(
            context, 0, declineIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Có yêu cầu gửi file từ điện thoại")
            .setContentText("Chạm để mở app và chấp nhận hoặc từ chối")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(open)
            .addAction(0, "Từ chối", decline)
            .build()
        try {
            ContextCompat.getSystemService(context, NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Không có quyền gửi notification thì bỏ qua.
        }
    }

    /** Gỡ notification lời mời (đã phản hồi, hết hạn hoặc bị hủy). */
    fun cancelRequestNotification(context: Context) {
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID, "Yêu cầu gửi file", NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Thông báo khi có điện thoại muốn gửi file sang màn hình xe" }
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
