package vn.meldetor.oxprobox.filesharing

import android.content.Context
import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import vn.meldetor.oxprobox.DeviceConfig

private const val TAG = "FileShareMqttClient"

/**
 * Nhận payload file-sharing qua MQTT (song song với FCM): nghe topic
 * `meldetor/devices/{deviceId}/file-share` và chuyển từng tin (JSON UTF-8) sang [FileSharePayloadHandler].
 * Broker không kết nối được thì chỉ ghi log; [reconnectNow] thử lại khi có mạng trở lại.
 */
object FileShareMqttClient {
    private const val BROKER_URL = "tcp://mqtt.device-service.example:1883"

    private var client: MqttAsyncClient? = null
    private lateinit var topic: String

    /** Tạo client cho thiết bị (một lần) rồi kết nối ở nền. */
    @Synchronized
    fun connect(context: Context) {
        val appContext = context.applicationContext
        val mqtt = client ?: run {
            val deviceId = DeviceConfig.deviceId(appContext)
            topic = "meldetor/devices/$deviceId/file-share"
            MqttAsyncClient(BROKER_URL, "oxprobox-$deviceId", MemoryPersistence()).also {
                it.setCallback(object : MqttCallback {
                    override fun connectionLost(cause: Throwable?) {
                        Log.w(TAG, "Mất kết nối MQTT", cause)
                    }

                    override fun messageArrived(topic: String, message: MqttMessage) = handleMessage(appContext, message)

                    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                })
                client = it
            }
        }
        connectIfNeeded(mqtt)
    }

    /** Kết nối lại ngay (VD khi có mạng trở lại) nếu client đang không kết nối. */
    @Synchronized
    fun reconnectNow() {
        client?.let { connectIfNeeded(it) }
    }

    private fun connectIfNeeded(mqtt: MqttAsyncClient) {
        if (mqtt.isConnected) return
        val options = MqttConnectOptions().apply { isCleanSession = true }
        try {
            // connect không chặn luồng gọi; kết quả báo về listener trên luồng của Paho.
            mqtt.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    // Clean session: mỗi lần kết nối phải đăng ký lại topic.
                    try {
                        mqtt.subscribe(topic, 1)
                    } catch (e: MqttException) {
                        Log.w(TAG, "Không đăng ký được topic $topic", e)
                    }
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.w(TAG, "Không kết nối được MQTT broker $BROKER_URL", exception)
                }
            })
        } catch (e: MqttException) {
            // VD đang kết nối dở: lần gọi sau sẽ thử lại.
            Log.w(TAG, "Không bắt đầu kết nối MQTT được", e)
        }
    }

    private fun handleMessage(context: Context, message: MqttMessage) {
        // Lỗi ném ra khỏi messageArrived làm Paho ngắt kết nối, nên tin hỏng chỉ ghi log rồi bỏ.
        try {
            FileSharePayloadHandler.handle(context, JSONObject(String(message.payload, Charsets.UTF_8)))
        } catch (e: Exception) {
            Log.w(TAG, "Bỏ qua tin MQTT không phải JSON hợp lệ", e)
        }
    }
}
