package vn.meldetor.oxprobox.ui.screens

/**
 * The password-change dialog steps, with None meaning no dialog is shown.
 */
internal enum class PasswordChangeDialog { None, VerifyPassword, NewPassword, ConfirmPassword, Success }
