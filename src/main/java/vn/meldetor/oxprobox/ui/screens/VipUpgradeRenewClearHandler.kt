/*
 * Resets the VIP upgrade-or-renew choice to null, so neither true nor false is selected.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.compose.runtime.MutableState

internal class VipUpgradeRenewClearHandler(
    private val vipUpgradeRenew: MutableState<Boolean?>,
) : () -> Unit {
    override fun invoke() {
        vipUpgradeRenew.value = null
    }
}
