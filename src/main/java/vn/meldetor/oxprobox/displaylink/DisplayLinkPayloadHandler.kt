package vn.meldetor.oxprobox.displaylink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import org.json.JSONObject

private const val TAG = "DisplayLinkPayloadHandler"

// Package của ứng dụng YouTube.
private const val YOUTUBE_PACKAGE = "com.google.android.youtube"

/**
 * Xử lý payload "display link" gửi từ điện thoại sang màn hình xe: thử mở link ngay,
 * đồng thời đẩy notification qua [DisplayLinkNotifier] để user chạm mở.
 */
object DisplayLinkPayloadHandler {

    fun handle(context: Context, json: JSONObject) {
        val url = json.optString("url").takeIf { it.isNotBlank() } ?: return
        val uri = Uri.parse(url)
        if (!isWebUri(uri)) {
            Log.w(TAG, "Bỏ qua link không phải http/https: ${uri.scheme}")
            return
        }
        tryDirectOpen(context, uri)
        DisplayLinkNotifier.notifyLink(context, uri)
    }

    /**
     * Tạo Intent ACTION_VIEW cho link. Link YouTube mở bằng app YouTube nếu đã cài,
     * còn lại để hệ thống chọn app xử lý.
     */
    fun resolveViewIntent(context: Context, uri: Uri): Intent {
        return if (isYoutubeUrl(uri) && isPackageInstalled(context, YOUTUBE_PACKAGE)) {
            Intent(Intent.ACTION_VIEW, uri)
                .setPackage(YOUTUBE_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            // FLAG_ACTIVITY_NEW_TASK bắt buộc vì ta không đứng trong task nào.
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun tryDirectOpen(context: Context, uri: Uri) {
        try {
            context.startActivity(resolveViewIntent(context, uri))
        } catch (e: Exception) {
            // Không crash; notification vẫn ở đó để user chạm tay.
            Log.i(TAG, "Không mở link trực tiếp được (có thể Box đang ở nền): ${e.message}")
        }
    }

    private fun isWebUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrEmpty()
    }

    private fun isYoutubeUrl(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
    }

    private fun isPackageInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
}
