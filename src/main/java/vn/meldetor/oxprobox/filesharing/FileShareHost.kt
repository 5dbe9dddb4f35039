/*
 * Shows an approval dialog for the file-share request held in FileShareEventBus and sends the
 * user's choice to the server through DeviceApiClient. After an accepted approval, it waits for a
 * FileReady event with the same requestId and streams the file to storage. The
 * fileShareDownloading flag shows the badge and hides the dialog while that work runs.
 * successMessage and successFilePath are always set and cleared together to drive the success
 * popup. On Android Q and later the file goes through MediaStore into RECEIVED_FILES_DIR; on older
 * versions it goes to an app-specific folder.
 */
package vn.meldetor.oxprobox.filesharing

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.io.File
import java.io.OutputStream

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import vn.meldetor.oxprobox.network.DeviceApiClient
import vn.meldetor.oxprobox.ui.components.FileShareDownloadingBadge
import vn.meldetor.oxprobox.ui.components.FileShareRequestDialog
import vn.meldetor.oxprobox.ui.components.SuccessDialog

/**
 * Maximum wait for the server's FileReady or Cancelled event, which is 120 seconds; when it runs
 * out the download is skipped and no popup appears.
 */
private const val FILE_SHARE_DOWNLOAD_WAIT_MS = 120_000L

/** Đường dẫn tương đối trong Downloads nơi lưu file nhận được. */
val RECEIVED_FILES_DIR = "${Environment.DIRECTORY_DOWNLOADS}/MELDETOR"

/**
 * Hiển thị dialog chấp thuận yêu cầu file share đang chờ, tải file về sau khi chấp thuận
 * và báo thành công bằng popup.
 */
@Composable
fun FileShareHost(deviceId: String, activated: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var fileShareDownloading by remember { mutableStateOf(false) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    var successFilePath by remember { mutableStateOf<String?>(null) }
    val pendingRequest by FileShareEventBus.pendingRequest.collectAsState()

    Box(modifier = modifier) {
        if (fileShareDownloading) {
            FileShareDownloadingBadge(modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp))
        }
    }

    // The request and its notification are cleared before the network call, so the dialog closes
    // at once instead of staying open while the server answers.
    fun handleDecision(requestId: String, approved: Boolean) {
        FileShareEventBus.setPendingRequest(null)
        FileShareNotifier.cancelRequestNotification(context)
        coroutineScope.launch {
            // A thrown exception counts as not accepted, so a network failure ends the flow
            // quietly with no download and no message.
            val accepted = try {
                DeviceApiClient.respondFileShare(deviceId, requestId, approved)
            } catch (e: Exception) {
                false
            }
            // A download starts only when the server accepted and the user approved; a rejection
            // stops after reporting it.
            if (!accepted || !approved) return@launch
            fileShareDownloading = true
            val downloaded = awaitAndDownloadFileShareFile(context, deviceId, requestId)
            fileShareDownloading = false
            // A null result covers timeout, cancellation, a stream that failed to open and a
            // failed download; none of these shows an error.
            if (downloaded != null) {
                successMessage = "Đã nhận file: ${downloaded.fileName}"
                successFilePath = downloaded.path
            }
        }
    }

    // While a download runs, a newly pending request is not shown; it stays in the bus and appears
    // once the flag clears.
    if (activated && !fileShareDownloading) {
        pendingRequest?.let { request ->
            FileShareRequestDialog(
                request.expiresInSeconds,
                { approved -> handleDecision(request.requestId, approved) },
                {
                    // Dismissing only clears local state and the notification; it sends no
                    // decision to the server.
                    FileShareEventBus.setPendingRequest(null)
                    FileShareNotifier.cancelRequestNotification(context)
                }
            )
        }
    }

    successMessage?.let { message ->
        SuccessDialog(
            message = message,
            onDismiss = { successMessage = null; successFilePath = null },
            detail = successFilePath,
            autoDismissMillis = 3000L
        )
    }
}

/**
 * Chờ sự kiện FileReady (hoặc Cancelled) của [requestId] trong giới hạn thời gian, rồi tải file
 * về. Trả về null nếu hết giờ, bị huỷ hoặc tải thất bại.
 */
private suspend fun awaitAndDownloadFileShareFile(context: Context, deviceId: String, requestId: String): DownloadedFile? {
    // Only events for this requestId pass the filter. A Cancelled event fails the FileReady cast,
    // so timeout and cancellation both return null.
    val outcome = withTimeoutOrNull(FILE_SHARE_DOWNLOAD_WAIT_MS) {
        FileShareEventBus.events
            .filter { (it is FileShareEvent.FileReady && it.requestId == requestId) || (it is FileShareEvent.Cancelled && it.requestId == requestId) }
            .first()
    } as? FileShareEvent.FileReady ?: return null

    // This is set only inside the callback when a stream really opens, so a missing path yields
    // null even if the download reports success.
    var resolvedPath: String? = null
    val ok = try {
        DeviceApiClient.downloadFileShareFile(deviceId, requestId) {
            openDownloadsOutputStream(context, outcome.fileName)?.let { (stream, path) ->
                resolvedPath = path
                stream
            }
        }
    } catch (e: Exception) {
        false
    }
    return resolvedPath?.takeIf { ok }?.let { DownloadedFile(outcome.fileName, it) }
}

private fun openDownloadsOutputStream(context: Context, fileName: String): Pair<OutputStream, String>? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver
        // For example, "Report.PDF" becomes "pdf", and a name with no dot gives "".
        val extension = fileName.substringAfterLast('.', "").lowercase()
        // Không suy ra được mime từ đuôi file thì dùng application/octet-stream.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, RECEIVED_FILES_DIR)
        }
        // If the insert fails, the callback returns null and the download has no stream to write
        // to.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        // The returned path is the relative Downloads path shown to the user, not a filesystem
        // path.
        return resolver.openOutputStream(uri)?.let { it to "$RECEIVED_FILES_DIR/$fileName" }
    }

    // Android 9 trở xuống: chưa có MediaStore.Downloads, ghi vào thư mục riêng của ứng dụng.
    val baseDir = context.getExternalFilesDir("received_files")
    val target = File(baseDir, fileName)
    val basePath = (baseDir ?: File("")).canonicalPath
    // A name such as "../x" resolves outside baseDir, fails the prefix check and is refused.
    if (!target.canonicalPath.startsWith(basePath + File.separator)) return null
    target.parentFile?.mkdirs()
    return target.outputStream() to target.absolutePath
}
