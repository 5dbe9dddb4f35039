package vn.meldetor.oxprobox.network

sealed interface ActivateByPhoneResult {
    data object Success : ActivateByPhoneResult
    /**
     * Holds the API code, or the HTTP status when the body has none.
     */
    data class Failed(val code: String) : ActivateByPhoneResult
}
