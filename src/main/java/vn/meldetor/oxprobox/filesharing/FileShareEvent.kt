package vn.meldetor.oxprobox.filesharing

/** Sự kiện luồng file-sharing phát sang UI. */
sealed interface FileShareEvent {
    /** Có lời mời chia sẻ file, cần người dùng chấp nhận/từ chối. */
    data class Request(val requestId: String, val expiresInSeconds: Long) : FileShareEvent

    /** File của lời mời đã sẵn sàng. */
    data class FileReady(val requestId: String, val fileId: String, val fileName: String) : FileShareEvent

    /** Lời mời đã bị hủy. */
    data class Cancelled(val requestId: String) : FileShareEvent
}
