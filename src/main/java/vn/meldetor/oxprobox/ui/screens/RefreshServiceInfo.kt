/*
 * A suspending wrapper that hands the refresh of service info to the shared store.
 */
package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import vn.meldetor.oxprobox.data.ServiceInfoStore

internal suspend fun refreshServiceInfo(context: Context) {
    ServiceInfoStore.refresh(context)
}
