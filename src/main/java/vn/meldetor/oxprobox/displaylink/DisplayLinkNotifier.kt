/*
 * Posts a high-priority notification for a link sent from the phone, which opens the link when
 * tapped. notifyLink checks the permission, registers the channel, wraps the intent from
 * DisplayLinkPayloadHandler.resolveViewIntent in a PendingIntent, then posts it.
 */
package vn.meldetor.oxprobox.displaylink

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Đẩy notification khi có link mới từ điện thoại; chạm vào để mở link trên màn hình xe.
 */
object DisplayLinkNotifier {

    private const val CHANNEL_ID = "display_link"
    /**
     * One fixed ID, so each new link replaces the previous notification instead of adding another.
     */
    private const val NOTIFICATION_ID = 2002

    fun notifyLink(context: Context, uri: Uri) {
        // Without the permission nothing is posted and the channel is not created.
        if (!hasNotificationPermission(context)) return
        ensureChannel(context)
        // Tapping fires the same intent as the direct open in DisplayLinkPayloadHandler, so
        // YouTube links still go to the YouTube app when it is installed.
        val pending = PendingIntent.getActivity(
            context,
            0,
            DisplayLinkPayloadHandler.resolveViewIntent(context, uri),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Có nội dung mới từ điện thoại")
            .setContentText("Chạm để mở trên màn hình xe: $uri")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The permission can still be missing at this point, so a SecurityException is swallowed.
        try {
            ContextCompat.getSystemService(context, NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Không có quyền gửi notification thì bỏ qua.
        }
    }

    /** Also used by FileShareNotifier: notifications need POST_NOTIFICATIONS from Android 13 on. */
    internal fun hasNotificationPermission(context: Context): Boolean {
        // Below Android 13 there is no runtime permission to check, so posting is treated as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Called before every post; creating a channel whose ID already exists keeps the user's
     * settings for it.
     */
    private fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID, "Gửi link sang màn hình xe", NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Thông báo khi có điện thoại gửi link mới cần hiển thị lên màn hình xe" }
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
