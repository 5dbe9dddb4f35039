package vn.meldetor.oxprobox

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.meldetor.oxprobox.data.ServiceInfoStore
import vn.meldetor.oxprobox.fcm.FcmTokenRegistrar
import vn.meldetor.oxprobox.filesharing.FileShareMqttClient
import vn.meldetor.oxprobox.filesharing.FileShareOverlayKeepAlive
import vn.meldetor.oxprobox.network.NetworkMonitor
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingOverlay

class MeldeTorBoxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FileShareOverlayKeepAlive.ensureShown(this)
        FileShareMqttClient.connect(this)
        FcmTokenRegistrar.registerCurrentToken(this)
        // Đồng bộ overlay đọc tin theo cấu hình đã lưu
        VoiceGreetingOverlay.syncFromStore(this)
        // Refreshes service info on startup
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on the IO dispatcher so the refresh stays off the main thread during onCreate.
            ServiceInfoStore.refresh(this@MeldeTorBoxApplication)
        }
        NetworkMonitor.start(this)
        // Every time the network comes back online, MQTT reconnects, the FCM token is registered
        // if needed and service info is refreshed again.
        NetworkMonitor.addOnlineListener {
            FileShareMqttClient.reconnectNow()
            FcmTokenRegistrar.registerIfNeeded(this)
            CoroutineScope(Dispatchers.IO).launch { ServiceInfoStore.refresh(this@MeldeTorBoxApplication) }
        }
    }
}
