/*
 * Tracks whether the default network offers Internet and notifies registered callbacks when it
 * returns. start seeds isOnline from the active network, then the default-network callback keeps
 * it current. Listeners fire only on an offline-to-online change, never on loss.
 */
package vn.meldetor.oxprobox.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object NetworkMonitor {
    private const val TAG = "NetworkMonitor"

    @Volatile var isOnline = false
        private set

    /**
     * Copy-on-write lets listeners be added or removed while the callback iterates them.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var started = false

    @Synchronized
    fun start(context: Context) {
        // With @Synchronized, repeated calls register only one callback.
        if (started) return
        started = true

        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)

        // Kiểm tra trạng thái hiện tại ngay khi bắt đầu
        val active = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(active)
        // A null network or null capabilities yields false, so start offline.
        isOnline = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                // The !isOnline check keeps repeated updates while online from re-firing
                // listeners.
                if (hasInternet && !isOnline) {
                    isOnline = true
                    Log.i(TAG, "Có Internet trở lại — báo các kết nối nối lại")
                    // runCatching keeps one failing listener from stopping the rest.
                    listeners.forEach { runCatching { it() }.onFailure { e -> Log.w(TAG, "Listener lỗi", e) } }
                } else if (!hasInternet) {
                    isOnline = false
                }
            }

            override fun onLost(network: Network) {
                isOnline = false
                Log.w(TAG, "Mất Internet")
            }
        })
    }

    // Đăng ký listener — gọi khi cần kết nối lại ngay
    fun addOnlineListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeOnlineListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
}
