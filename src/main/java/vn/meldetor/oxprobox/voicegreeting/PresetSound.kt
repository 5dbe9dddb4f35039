package vn.meldetor.oxprobox.voicegreeting

/**
 * One bundled preset greeting sound, shipped as an app asset rather than a user-picked file on
 * storage. [uri] is an `asset:///` pseudo-URI, not one a ContentResolver can resolve.
 */
data class PresetSound(
    /** Path relative to the APK's `assets/` root, e.g. `"sounds/MeldeTor xin chào.mp3"`. */
    val assetPath: String,
    /** Short display name for the preset picker list. */
    val displayName: String,
) {
    val uri: String get() = "asset:///$assetPath"
}
