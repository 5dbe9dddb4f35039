package vn.meldetor.oxprobox.filesharing

import android.content.Context
import android.util.Log
import org.json.JSONObject

private const val TAG = "FileSharePayloadHandler"

/**
 * Xử lý payload file-sharing (data của FCM hoặc tin MQTT): field "type" chọn loại [FileShareEvent],
 * các field còn lại là dữ liệu của sự kiện đó. Sự kiện được phát lên [FileShareEventBus], đồng thời
 * cập nhật lời mời đang chờ và notification lời mời.
 */
object FileSharePayloadHandler {

    /** Đổi payload thành sự kiện và xử lý; type lạ hoặc thiếu field thì ghi log rồi bỏ. */
    fun handle(context: Context, json: JSONObject) {
        val event = parse(json)
        if (event == null) {
            Log.w(TAG, "Bỏ qua payload file-sharing không rõ type hoặc thiếu field: $json")
            return
        }
        when (event) {
            is FileShareEvent.Request -> {
                FileShareEventBus.setPendingRequest(PendingFileShareRequest(event.requestId, event.expiresInSeconds))
                FileShareEventBus.emit(event)
                FileShareNotifier.notifyRequest(context, event.requestId)
            }
            is FileShareEvent.FileReady -> FileShareEventBus.emit(event)
            is FileShareEvent.Cancelled -> {
                FileShareEventBus.emit(event)
                // Chỉ bỏ pending request nếu đúng lời mời bị hủy, để không xóa một lời mời mới hơn.
                if (FileShareEventBus.pendingRequest.value?.requestId == event.requestId) {
                    FileShareEventBus.setPendingRequest(null)
                }
                FileShareNotifier.cancelRequestNotification(context)
            }
        }
    }

    // Dữ liệu FCM luôn là chuỗi nên mọi field đều đọc bằng optString (số trong JSON MQTT cũng đọc được).
    private fun parse(json: JSONObject): FileShareEvent? {
        val requestId = json.field("requestId") ?: return null
        return when (json.optString("type")) {
            "FILE_SHARE_REQUEST" ->
                json.field("expiresInSeconds")?.toLongOrNull()?.let { FileShareEvent.Request(requestId, it) }
            "FILE_SHARE_READY" -> {
                val fileId = json.field("fileId") ?: return null
                val fileName = json.field("fileName") ?: return null
                FileShareEvent.FileReady(requestId, fileId, fileName)
            }
            "FILE_SHARE_CANCELLED" -> FileShareEvent.Cancelled(requestId)
            else -> null
        }
    }

    private fun JSONObject.field(name: String): String? = optString(name).takeIf { it.isNotBlank() }
}
