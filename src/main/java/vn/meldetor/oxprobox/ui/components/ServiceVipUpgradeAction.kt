/*
 * Turns onUpgradeVip into a no-argument action.
 */
package vn.meldetor.oxprobox.ui.components

import vn.meldetor.oxprobox.data.ServiceInfo

internal class ServiceVipUpgradeAction(
    private val onUpgradeVip: (Boolean) -> Unit,
    private val serviceInfo: ServiceInfo?
) : () -> Unit {
    override fun invoke() {
        // True only with a VIP package name; a null serviceInfo or vip gives false.
        onUpgradeVip(serviceInfo?.vip?.packageName != null)
    }
}
