/*
 * Turns onSelect into a no-argument callback that passes the stored item's section.
 */
package vn.meldetor.oxprobox.ui.screens

internal class HomeMenuItemSelect(
    private val onSelect: (HomeSection) -> Unit,
    private val item: HomeMenuItem
) : () -> Unit {
    override fun invoke() = onSelect(item.section)
}
