package vn.meldetor.oxprobox.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once at file level. Roles not set here keep the lightColorScheme defaults.
 */
private val OxColorScheme =
    lightColorScheme(
        primary = OxRed,
        onPrimary = OxSurface,
        secondary = OxRedLight,
        onSecondary = OxRedDark,
        background = OxBackground,
        onBackground = OxTextPrimary,
        surface = OxSurface,
        onSurface = OxTextPrimary,
        outline = OxBorder,
    )

/**
 * Applies the same light scheme whatever the system dark-mode setting, together with OxTypography,
 * to everything inside content.
 */
@Composable
fun MeldeTorBoxTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = OxColorScheme,
        typography = OxTypography,
        content = content,
    )
}
