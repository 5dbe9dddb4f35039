package vn.meldetor.oxprobox

import android.content.Context
import java.util.UUID

/**
 * Mã thiết bị ("Mã thiết bị" trên màn hình, trong mã QR và trong mọi đường dẫn gửi backend).
 * Sinh một lần khi chạy lần đầu rồi lưu lại, nên mọi lần gọi đều trả cùng một giá trị.
 */
object DeviceConfig {
    private const val PREFS = "device_config"
    private const val KEY_DEVICE_ID = "device_id"

    @Synchronized
    fun deviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
