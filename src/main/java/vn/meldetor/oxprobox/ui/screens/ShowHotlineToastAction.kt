/*
 * Shows a top toast asking the user to call the hotline to renew their plan. The number is read
 * through getSupportHotline on each call, so later changes to the state appear.
 */
package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import vn.meldetor.oxprobox.ui.TopToast

internal class ShowHotlineToastAction(
    private val context: Context,
    private val supportHotlineState: MutableState<String>
) : () -> Unit {
    override fun invoke() = TopToast.show(context, "Vui lòng liên hệ hotline ${getSupportHotline(supportHotlineState)} để gia hạn gói dịch vụ", true)
}
