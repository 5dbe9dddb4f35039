package vn.meldetor.oxprobox.filesharing

/** Lời mời file-sharing đang chờ người dùng chấp nhận/từ chối; hết hạn sau [expiresInSeconds] giây. */
data class PendingFileShareRequest(val requestId: String, val expiresInSeconds: Long)
