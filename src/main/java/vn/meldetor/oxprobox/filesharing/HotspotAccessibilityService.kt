package vn.meldetor.oxprobox.filesharing

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * Dịch vụ trợ năng để bật/tắt Wi-Fi hotspot trên máy không có API hệ thống
 * (khai báo trong manifest với @xml/hotspot_accessibility_service_config).
 */
class HotspotAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        connected = false
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        connected = false
        super.onDestroy()
    }

    companion object {
        // Volatile: ghi trên luồng chính của service, đọc từ UI.
        @Volatile
        private var connected = false

        /** true khi hệ thống đang kết nối dịch vụ (người dùng đã bật trong Cài đặt > Trợ năng). */
        @JvmStatic
        fun isAvailable(): Boolean = connected
    }
}
