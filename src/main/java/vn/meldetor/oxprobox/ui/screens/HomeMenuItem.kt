/*
 * One home menu entry. The feature field is optional and defaults to null.
 */
package vn.meldetor.oxprobox.ui.screens

internal data class HomeMenuItem(
    val iconRes: Int,
    val title: String,
    val section: HomeSection,
    val feature: String? = null,
)
