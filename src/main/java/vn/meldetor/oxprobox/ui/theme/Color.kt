/*
 * The app's fixed color palette as ARGB constants: red brand tones, neutral surfaces, text grays
 * and an online green. The FF alpha byte makes each color fully opaque.
 */
package vn.meldetor.oxprobox.ui.theme

import androidx.compose.ui.graphics.Color

// Primary brand
val OxRed: Color = Color(0xFFD32F2F)
val OxRedDark: Color = Color(0xFFB71C1C)
val OxRedLight: Color = Color(0xFFFCE4E4)
val OxRedBorder: Color = Color(0xFFF3C6C6)

// Surfaces
val OxBackground: Color = Color(0xFFF4F5F7)
val OxSurface: Color = Color(0xFFFFFFFF)
val OxBorder: Color = Color(0xFFE7E7EA)

val OxTextPrimary: Color = Color(0xFF1B1B1F)
val OxTextSecondary: Color = Color(0xFF7A7A80)
val OxTextSecondaryStrong: Color = Color(0xFF3A3A40)

val OxGreenOnline: Color = Color(0xFF2E9E44)
