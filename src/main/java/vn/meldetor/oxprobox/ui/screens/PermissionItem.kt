package vn.meldetor.oxprobox.ui.screens

/**
 * icon is an Int id, while title and reason are literal text.
 */
private data class PermissionItem(
    val icon: Int,
    val title: String,
    val reason: String,
)
