/*
 * Wraps the device backend's REST API in one singleton. Each public suspend function builds a
 * request against BASE_URL, moves to the IO dispatcher and runs a blocking OkHttp call. Responses
 * are JSON envelopes with a "code" field, where "00000" means success, and a "data" object. Two
 * shared helpers turn responses into results: execute parses a device status and throws on HTTP
 * errors, and executeSuccess reduces a response to a Boolean. Some methods handle their responses
 * inline because they return a failure code or a payload instead.
 */
package vn.meldetor.oxprobox.network

import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import vn.meldetor.oxprobox.data.ServiceInfo

object DeviceApiClient {
    private const val BASE_URL = "https://api.device-service.example/api/v1"

    /**
     * Short-timeout client shared by every call except the file download; the 5-second read
     * timeout limits how long each read may block.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Used only by downloadFileShareFile; OkHttp's read timeout limits the wait between reads, so
     * the five minutes do not cap the total transfer time.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()

    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Posts {"deviceId": ...} and returns the status that execute parses; a non-2xx reply throws
     * HttpException, and a malformed body throws JSONException.
     */
    suspend fun register(deviceId: String): DeviceStatusResult = withContext(Dispatchers.IO) {
        val json = JSONObject().put("deviceId", deviceId)
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$BASE_URL/devices/register")
            .post(body)
            .build()
        execute(request)
    }

    /**
     * Builds a GET with no body and shares execute's parsing and error handling with register.
     */
    suspend fun getStatus(deviceId: String): DeviceStatusResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/devices/$deviceId/status")
            .get()
            .build()
        execute(request)
    }

    suspend fun activateByPhone(deviceId: String, phone: String): ActivateByPhoneResult = withContext(Dispatchers.IO) {
        val json = JSONObject().put("phone", phone)
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$BASE_URL/devices/$deviceId/activate-by-phone")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            // The API's code wins when the body parses and has one; otherwise the HTTP status
            // stands in, so a 404 with an HTML body yields Failed("404") and a 200 without a code
            // yields Failed("200").
            val code = runCatching { JSONObject(responseBody ?: "").getString("code") }.getOrNull() ?: response.code.toString()
            // Both conditions are needed: a 2xx carrying another code, or a non-2xx carrying
            // "00000", ends in Failed.
            if (response.isSuccessful && code == "00000") {
                ActivateByPhoneResult.Success
            } else {
                ActivateByPhoneResult.Failed(code)
            }
        }
    }

    /**
     * Returns executeSuccess's answer: false on a rejected password, and an IllegalStateException
     * when the body has no readable code.
     */
    suspend fun verifyPassword(deviceId: String, password: String): Boolean = withContext(Dispatchers.IO) {
        val json = JSONObject().put("password", password)
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$BASE_URL/devices/$deviceId/verify-password")
            .post(body)
            .build()
        executeSuccess(request)
    }

    suspend fun changePassword(deviceId: String, currentPassword: String, newPassword: String): Boolean = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("currentPassword", currentPassword)
            .put("newPassword", newPassword)
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$BASE_URL/devices/$deviceId/change-password")
            .post(body)
            .build()
        executeSuccess(request)
    }

    /**
     * Like the other Boolean calls, this goes through executeSuccess, so a body without a code
     * throws rather than returning false.
     */
    suspend fun registerFcmToken(deviceId: String, token: String): Boolean = withContext(Dispatchers.IO) {
        val json = JSONObject().put("token", token)
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$BASE_URL/devices/$deviceId/fcm-token")
            .post(body)
            .build()
        executeSuccess(request)
    }

    suspend fun generatePairingCode(deviceId: String, password: String): PairingCodeResult = withContext(Dispatchers.IO) {
        val json = JSONObject().put("password", password)
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$BASE_URL/devices/$deviceId/pairing-code")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string() ?: ""
            // The parse sits outside runCatching, so an empty or non-JSON body throws
            // JSONException before the status check below.
            val root = JSONObject(bodyString)
            val code = runCatching { root.getString("code") }.getOrNull()
            // A missing code becomes null, which fails the comparison and is reported with the
            // HTTP status and raw body.
            if (!response.isSuccessful || code != "00000") {
                throw IllegalStateException("HTTP ${response.code}: $bodyString")
            }
            // Reached only on success; a missing "data", "pairingCode" or "expiresIn" throws
            // JSONException.
            val data = root.getJSONObject("data")
            PairingCodeResult(
                pairingCode = data.getString("pairingCode"),
                expiresIn = data.getLong("expiresIn"),
            )
        }
    }

    suspend fun respondFileShare(deviceId: String, requestId: String, approved: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            val json = JSONObject().put("approved", approved)
            val body = json.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("$BASE_URL/devices/$deviceId/file-share/$requestId/respond")
                .post(body)
                .build()
            executeSuccess(request)
        }

    suspend fun downloadFileShareFile(
        deviceId: String,
        requestId: String,
        openOutputStream: () -> OutputStream?,
    ): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/devices/$deviceId/file-share/$requestId/download")
            .get()
            .build()
        // Every early return happens inside use, so the response is closed on each path.
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext false
            val responseBody = response.body ?: return@withContext false
            // The destination is opened only after a 2xx response with a body, so failed requests
            // never create an output target; a null stream gives false.
            val outputStream = openOutputStream() ?: return@withContext false
            // Both streams are closed after the copy; an I/O error during the copy propagates
            // instead of returning false.
            responseBody.byteStream().use { input ->
                outputStream.use { output -> input.copyTo(output) }
            }
            true
        }
    }

    /**
     * Returns data.hotlineZalo and checks only the HTTP status, never the envelope's code.
     */
    suspend fun getSupportHotline(): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/app-config/support")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw HttpException(response.code, "HTTP ${response.code}: $bodyString")
            }
            JSONObject(bodyString).getJSONObject("data").getString("hotlineZalo")
        }
    }

    /**
     * Blocking helper that callers must run off the main thread. Success is judged by the HTTP
     * status alone, so a 2xx with a non-"00000" code still parses "data".
     */
    private fun execute(request: Request): DeviceStatusResult {
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw HttpException(response.code, "HTTP ${response.code}: $bodyString")
            }
            val data = JSONObject(bodyString).getJSONObject("data")
            // isNull is true for a key that is absent or holds JSON null, so both cases map each
            // optional field to null.
            return DeviceStatusResult(
                deviceId = data.getString("deviceId"),
                status = data.getString("status"),
                pairingCode = if (data.isNull("pairingCode")) null else data.getString("pairingCode"),
                productName = if (data.isNull("productName")) null else data.getString("productName"),
                licensePlate = if (data.isNull("licensePlate")) null else data.getString("licensePlate"),
                purchasedAtMeldetor = if (data.isNull("purchasedAtMeldetor")) null else data.getBoolean("purchasedAtMeldetor"),
                warrantyExpiresAt = if (data.isNull("warrantyExpiresAt")) null else data.getString("warrantyExpiresAt"),
                service = data.optJSONObject("service")?.let { ServiceInfo.fromJson(it) },
            )
        }
    }

    // True only when the HTTP call succeeds and the API answers with code "00000";
    // a body without a readable code is treated as an error.
    private fun executeSuccess(request: Request): Boolean {
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string() ?: ""
            val code = runCatching { JSONObject(bodyString).getString("code") }.getOrNull()
                ?: throw IllegalStateException("HTTP ${response.code}: $bodyString")
            // A non-2xx reply that still carries a code returns false instead of throwing; for
            // example, 401 with {"code":"E1"} gives false.
            return response.isSuccessful && code == "00000"
        }
    }
}
