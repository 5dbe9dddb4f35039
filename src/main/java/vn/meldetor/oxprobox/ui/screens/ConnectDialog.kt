package vn.meldetor.oxprobox.ui.screens

/**
 * The connect dialogs, with None meaning no dialog is shown.
 */
internal enum class ConnectDialog { None, Password, Qr }
