package vn.meldetor.oxprobox.ui.screens

/**
 * The three sounds the sound picker can choose a sound for.
 */
internal enum class SoundPickerTarget { BOOT_MUSIC, HELLO, GOODBYE }
