package vn.meldetor.oxprobox.voicegreeting

private const val ASSET_URI_PREFIX = "asset:///"

/**
 * The app's bundled preset greeting sounds under `assets/sounds/`.
 */
val PRESET_SOUNDS: List<PresetSound> = listOf(
    PresetSound(
        assetPath = "sounds/MeldeTor xin chào cậu chủ.mp3",
        displayName = "MELDETOR xin chào cậu chủ.mp3",
    ),
    PresetSound(
        assetPath = "sounds/MeldeTor xin chào bà chủ.mp3",
        displayName = "MELDETOR xin chào bà chủ.mp3",
    ),
    PresetSound(
        assetPath = "sounds/MeldeTor xin chào.mp3",
        displayName = "MELDETOR xin chào.mp3",
    ),
    PresetSound(
        assetPath = "sounds/MeldeTor xin chào - tiếng Anh.mp3",
        displayName = "MELDETOR xin chào - tiếng Anh.mp3",
    ),
    PresetSound(
        assetPath = "sounds/MeldeTor tạm biệt.mp3",
        displayName = "MELDETOR tạm biệt.mp3",
    ),
    PresetSound(
        assetPath = "sounds/MeldeTor tạm biệt - tiếng Anh.mp3",
        displayName = "MELDETOR tạm biệt - tiếng Anh.mp3",
    ),
    PresetSound(
        assetPath = "sounds/MeldeTor tạm biệt - 5 sao.mp3",
        displayName = "MELDETOR tạm biệt - 5 sao.mp3",
    ),
)

/**
 * The [PRESET_SOUNDS] entry used as the boot-music default — "MELDETOR xin chào cậu chủ.mp3".
 */
val DEFAULT_BOOT_MUSIC_URI: String = PRESET_SOUNDS[0].uri

/**
 * The [PRESET_SOUNDS] entry used as the default hello greeting — "MELDETOR xin chào.mp3".
 */
val DEFAULT_HELLO_URI: String = PRESET_SOUNDS[2].uri

/**
 * The [PRESET_SOUNDS] entry used as the default goodbye greeting — "MELDETOR tạm biệt.mp3".
 */
val DEFAULT_GOODBYE_URI: String = PRESET_SOUNDS[4].uri

/**
 * The bundled-asset path encoded by an `asset:///`-prefixed [uriString], or null if [uriString]
 * isn't a preset pseudo-URI (i.e. it's a real, user-picked content URI).
 */
fun assetPathFromUri(uriString: String): String? =
    if (uriString.startsWith(ASSET_URI_PREFIX)) uriString.removePrefix(ASSET_URI_PREFIX) else null
