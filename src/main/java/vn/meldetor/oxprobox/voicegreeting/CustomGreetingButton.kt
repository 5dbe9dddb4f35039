package vn.meldetor.oxprobox.voicegreeting

/**
 * A user-defined greeting button: its [label], [colorHex] color and the sound [uri] it plays
 * (null if none is set). [overlayEnabled] tells whether it is shown as a floating overlay button.
 */
data class CustomGreetingButton(
    val id: String,
    val label: String,
    val colorHex: String,
    val uri: String? = null,
    val overlayEnabled: Boolean = false,
)
