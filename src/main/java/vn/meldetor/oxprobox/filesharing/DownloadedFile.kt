package vn.meldetor.oxprobox.filesharing

/**
 * Private at top level, so visible only inside this file.
 */
private data class DownloadedFile(val fileName: String, val path: String)
