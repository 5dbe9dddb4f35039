package vn.meldetor.oxprobox.filesharing

/**
 * File nhận được qua file-sharing: tên file và đường dẫn nơi đã lưu (FileShareHost báo trong popup).
 */
internal data class DownloadedFile(val fileName: String, val path: String)
