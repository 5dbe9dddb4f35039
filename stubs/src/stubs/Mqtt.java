// Publishing side of the local stand-in for the app's backend: sends the file-share messages the real
// backend would push to a device, to a local MQTT broker (a test double, not the real service).
// A broker that is down is logged and otherwise ignored.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.*;
import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

final class Mqtt {
    /** One thread keeps the messages in order and keeps a slow broker off the HTTP threads. */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backend-stub-mqtt"); t.setDaemon(true); return t;
    });
    private static MqttClient client; // used on QUEUE only

    static CompletableFuture<Void> publish(String deviceId, JSONObject payload) {
        String topic = "meldetor/devices/" + deviceId + "/file-share", text = payload.toString();
        return CompletableFuture.runAsync(() -> {
            try {
                if (client == null || !client.isConnected()) connect();
                client.publish(topic, text.getBytes(StandardCharsets.UTF_8), 1, false);
                BackendStub.log("MQTT " + topic + " <- " + text);
            } catch (MqttException e) {
                BackendStub.log("MQTT publish to " + topic + " failed (" + e + "); going on");
                disconnect();
            }
        }, QUEUE);
    }

    static void close() { QUEUE.execute(Mqtt::disconnect); }

    private static void connect() throws MqttException {
        disconnect();
        client = new MqttClient(System.getProperty("stub.mqtt", "tcp://mqtt.device-service.example:1883"),
                "backend-stub-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
        client.setTimeToWait(5000);
        MqttConnectOptions o = new MqttConnectOptions();
        o.setConnectionTimeout(3);
        client.connect(o); // on failure, publish() calls disconnect(), which closes the client
    }

    private static void disconnect() {
        if (client == null) return;
        try { if (client.isConnected()) client.disconnectForcibly(1000, 1000); client.close(true); } catch (MqttException ignored) { }
        client = null;
    }
}
