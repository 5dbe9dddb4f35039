package vn.meldetor.oxprobox.voicegreeting

private const val TAG = "VoiceGreetingOverlay"

private const val STOP_ICON_SCALE = 1.6f
private const val STOP_SYMBOL = "■" // ■
private const val COLOR_HELLO = "#FF2E9E44"
private const val COLOR_GOODBYE = "#FFD32F2F"

/**
 * Tap-vs-drag threshold: movement up to this many pixels still counts as a tap rather than a drag.
 */
private const val TAP_MOVE_THRESHOLD_PX = 16

/**
 * 100 dp gives 15.6 sp. Diameters up to 64 dp clamp to 10 sp, and those above about 154 dp clamp
 * to 24 sp.
 */
private const val TEXT_SIZE_RATIO = 0.156f
private const val MIN_TEXT_SIZE_SP = 10f
private const val MAX_TEXT_SIZE_SP = 24f

/** Label text size in sp for a button of [diameterDp], clamped to the allowed range. */
internal fun textSizeForDiameter(diameterDp: Int): Float =
    (diameterDp * TEXT_SIZE_RATIO).coerceIn(MIN_TEXT_SIZE_SP, MAX_TEXT_SIZE_SP)
