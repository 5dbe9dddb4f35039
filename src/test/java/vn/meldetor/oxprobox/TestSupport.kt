package vn.meldetor.oxprobox

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import vn.meldetor.oxprobox.data.PermissionIntroStore
import vn.meldetor.oxprobox.network.ActivateByPhoneResult
import vn.meldetor.oxprobox.network.DeviceApiClient

// Phones that tests record as paid on the stand-in, which knows none (records in paid-phones.json of the test resources).
/** Paid "Cơ bản 12 tháng" (no feature), plate 30E34567, bought at MELDETOR. */
const val PAID_PHONE = "0912345678"
/** Paid "Tiêu chuẩn 24 tháng" + "VIP 12 tháng" (VOICE_GREETING, TRAFFIC_FINE), plate 51K12345. */
const val VIP_PHONE = "0987654321"
/** Paid "Tiêu chuẩn 24 tháng" (VOICE_GREETING), no plate. */
const val NO_PLATE_PHONE = "0909000111"
/** Paid 13 months ago for 12 months: the service has run out. */
const val EXPIRED_PHONE = "0977000111"
/** Paid but already used by another box. */
const val USED_PHONE = "0911222333"
/** Never paid. */
const val FREE_PHONE = "0999999999"
/** A new box's password on the stand-in. */
const val DEVICE_PASSWORD = "123456"

val app: Context get() = ApplicationProvider.getApplicationContext()

val deviceId: String get() = DeviceConfig.deviceId(app)

/** Records [phone] as paid on the stand-in (after its reset), with its record from paid-phones.json. */
fun recordPaidPhone(phone: String) {
    val records = JSONArray(AppRunner::class.java.getResource("/paid-phones.json")!!.readText())
    BackendStub.recordPaidPhone(List(records.length()) { records.getJSONObject(it) }.single { it.getString("phone") == phone }.toString())
}

/** Registers this box on the stand-in and activates it with [phone], recorded as paid, as the shop would. */
fun activateOnBackend(phone: String) = runBlocking {
    recordPaidPhone(phone)
    DeviceApiClient.register(deviceId)
    check(DeviceApiClient.activateByPhone(deviceId, phone) == ActivateByPhoneResult.Success)
}

/** Opens the launcher activity on the home screen: the permission intro and the access prompt were seen. */
fun launchHome(): ActivityScenario<MainActivity> {
    PermissionIntroStore.markShown(app)
    PermissionIntroStore.markAccessibilityPrompted(app)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Runs the main looper until [condition] holds, for work that other threads finish (network, MQTT). */
fun eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
