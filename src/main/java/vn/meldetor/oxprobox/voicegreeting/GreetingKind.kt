package vn.meldetor.oxprobox.voicegreeting

enum class GreetingKind {
    HELLO,
    GOODBYE;

    /** Lowercase name of this kind, used as a key prefix. */
    val prefix: String get() = name.lowercase()

    /** Preset sound URI used by default for this kind. */
    val defaultUri: String
        get() = when (this) {
            // These defaults are fixed indexes into PRESET_SOUNDS, so reordering that list changes
            // them.
            HELLO -> DEFAULT_HELLO_URI
            GOODBYE -> DEFAULT_GOODBYE_URI
        }
}
