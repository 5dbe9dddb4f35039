package vn.meldetor.oxprobox.ui.components

// ============ Success highlight data class ============
data class SuccessHighlight(
    val label: String,
    val value: String,
    val note: String? = null
)
