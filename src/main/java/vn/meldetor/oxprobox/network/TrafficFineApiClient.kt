/*
 * Fetches traffic fines for a device over HTTP and turns the JSON reply into a result. lookup
 * builds the URL and runs a blocking call on the IO dispatcher. It then checks the HTTP status,
 * the body's code and its data object. Only when all three pass does parseData map that object
 * into TrafficFineData; otherwise a Failed result carries the code.
 */
package vn.meldetor.oxprobox.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object TrafficFineApiClient {
    /**
     * One client is shared by every call; connects fail after five seconds, while the long read
     * timeout allows slow lookups.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    suspend fun lookup(deviceId: String): TrafficFineResult = withContext(Dispatchers.IO) {
        val url = "https://api.device-service.example/api/v1/devices/".toHttpUrl().newBuilder()
            .addPathSegment(deviceId)
            .addPathSegment("traffic-fines")
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            // When the body has no code, the HTTP status is used instead, so a 404 reply without
            // one yields Failed("404").
            val code = body?.optString("code").orEmpty().ifEmpty { response.code.toString() }
            val data = body?.optJSONObject("data")
            if (!response.isSuccessful || code != "00000" || data == null) return@withContext TrafficFineResult.Failed(code)
            TrafficFineResult.Success(parseData(data))
        }
    }

    internal fun parseData(data: JSONObject): TrafficFineData {
        val items = data.optJSONArray("violations")
        val violations = buildList {
            for (i in 0 until (items?.length() ?: 0)) {
                // Entries that are not objects are skipped, so the list may be shorter than the
                // array.
                val item = items?.optJSONObject(i) ?: continue
                add(
                    TrafficViolation(
                        time = item.nullableString("time"),
                        location = item.nullableString("location"),
                        behavior = item.nullableString("behavior"),
                        status = item.nullableString("status"),
                        resolutionStatus = item.nullableString("resolutionStatus"),
                        resolutionAgency = item.nullableString("resolutionAgency"),
                        resolutionAddress = item.nullableString("resolutionAddress"),
                        resolutionPhone = item.nullableString("resolutionPhone")
                    )
                )
            }
        }
        return TrafficFineData(
            displayPlate = data.nullableString("displayPlate"),
            violationCount = data.optInt("violationCount"),
            processedCount = data.optInt("processedCount"),
            unprocessedCount = data.optInt("unprocessedCount"),
            violations = violations,
            checkedAt = data.nullableString("checkedAt")
        )
    }

    /**
     * Turns JSON null, missing, empty and blank values into null.
     */
    private fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

}
