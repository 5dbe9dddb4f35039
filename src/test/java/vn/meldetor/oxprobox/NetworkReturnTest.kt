package vn.meldetor.oxprobox

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.BackendStub
import vn.meldetor.oxprobox.data.ServiceInfoStore

/** When the network comes back, MQTT reconnects, service info is refreshed and the FCM token is sent. */
@RunWith(AppRunner::class)
class NetworkReturnTest {
    @Before
    fun freshBackend() = BackendStub.reset()

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(text) }

    @Test
    fun backOnlineReconnectsRefreshesAndRegistersToken() {
        // At start the box was unknown to the backend and FCM had no token: both failed.
        eventually { logged("ServiceInfoStore", "Không tải được") && logged("FcmTokenRegistrar", "Không lấy được token") }
        offerUntilReceived()
        // Another client takes over the app's MQTT client id, so the broker drops the app's connection.
        MqttClient("tcp://mqtt.device-service.example:1883", "oxprobox-$deviceId", MemoryPersistence()).run { connect(); disconnect(); close() }
        eventually { logged("FileShareMqttClient", "Mất kết nối") }
        activateOnBackend(PAID_PHONE)
        firebaseHasToken("token-online")

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = connectivity.activeNetwork!!
        callback.onLost(network)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        callback.onCapabilitiesChanged(network, internet)

        eventually { ServiceInfoStore.state.value?.packageName == "Cơ bản 12 tháng" }
        eventually { BackendStub.fcmToken(deviceId) == "token-online" }
        offerUntilReceived()
    }
}
