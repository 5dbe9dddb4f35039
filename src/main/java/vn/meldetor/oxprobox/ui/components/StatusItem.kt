package vn.meldetor.oxprobox.ui.components

// ============ Status item data class ============
internal data class StatusItem(
    val icon: Int,
    val label: String,
    val value: String,
    val detail: String?,
    val status: Status,
    val action: String? = null
)
