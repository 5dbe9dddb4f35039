package vn.meldetor.oxprobox.ui.theme

import androidx.compose.material3.Typography

/**
 * Material's default text styles; the screens set their own sizes, scaled from the screen height.
 */
val OxTypography = Typography()
