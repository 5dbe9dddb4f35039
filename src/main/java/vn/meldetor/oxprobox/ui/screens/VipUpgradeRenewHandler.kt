/*
 * Stores the chosen VIP upgrade-or-renew flag in shared state when the user picks one.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class VipUpgradeRenewHandler(
    private val vipUpgradeRenew: MutableState<Boolean?>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        vipUpgradeRenew.value = value
    }
}
