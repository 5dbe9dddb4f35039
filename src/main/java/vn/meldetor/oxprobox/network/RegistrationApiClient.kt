package vn.meldetor.oxprobox.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Các lời gọi API phục vụ màn hình bán gói ngay trong app. Dùng OkHttp riêng của client.
 */
object RegistrationApiClient {

    /**
     * Shared by all calls: 8 s to connect, 10 s between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** GET /service-packages/public — các gói mua chính (type MAIN). Ném exception nếu lỗi mạng/HTTP. */
    suspend fun mainPackages(): List<SalePackage> = packagesOfType("MAIN")

    /** GET /service-packages/public — các gói VIP (type VIP). */
    suspend fun vipPackages(): List<SalePackage> = packagesOfType("VIP")

    private suspend fun packagesOfType(type: String): List<SalePackage> = withContext(Dispatchers.IO) {
        val data = getJson("https://api.registry.example/api/v1/service-packages/public")
        // Each call fetches the full public list and filters locally. A package without "type"
        // counts as MAIN.
        val arr = data.getJSONArray("data")
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("type", "MAIN") == type }
            .map { p ->
                val features = p.optJSONArray("features")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }.toSet()
                } ?: emptySet()
                // name, durationMonths and price are required. A missing one throws JSONException
                // and fails the whole list.
                SalePackage(
                    name = p.getString("name"),
                    durationMonths = p.getInt("durationMonths"),
                    price = p.getLong("price"),
                    features = features,
                )
            }
    }

    /** GET /app-config/support — tài khoản ngân hàng nhận tiền. null nếu thiếu cấu hình; ném exception nếu lỗi mạng/HTTP. */
    suspend fun bankAccount(): BankAccount? = withContext(Dispatchers.IO) {
        val data = getJson("https://api.registry.example/api/v1/app-config/support").getJSONObject("data")
        // optString gives the text "null" for a JSON null, so that text is rejected along with
        // blank values.
        val bankId = data.optString("bankId").takeIf { it.isNotBlank() && it != "null" } ?: return@withContext null
        val accountNo = data.optString("bankAccountNo").takeIf { it.isNotBlank() && it != "null" } ?: return@withContext null
        // Unlike bankId and accountNo, a missing name is allowed. It only leaves accountName off
        // the QR URL.
        val accountName = data.optString("bankAccountName").takeIf { it.isNotBlank() && it != "null" }
        // Tên NGẮN của ngân hàng để hiển thị; thiếu/lỗi thì dùng mã BIN.
        val bankName = bankShortName(bankId)
        // With no matching bank, the raw BIN is shown as the name.
        BankAccount(bankId = bankId, accountNo = accountNo, accountName = accountName, bankName = bankName ?: bankId)
    }

    /**
     * Tra tên NGẮN (shortName) của ngân hàng theo mã BIN hoặc mã code từ danh sách công khai vietqr.io
     * (GET /v2/banks, field data[].bin / code / shortName). Trả null nếu lỗi mạng/không khớp
     * → caller tự fallback về BIN thô.
     */
    private fun bankShortName(bankId: String): String? = runCatching {
        // Any network, HTTP or JSON failure here yields null, so an unreachable bank list never
        // blocks bankAccount(). BIN must match exactly; code matches ignoring case.
        val arr = getJson("https://api.vietqr.io/v2/banks").getJSONArray("data")
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .firstOrNull { it.optString("bin") == bankId || it.optString("code").equals(bankId, ignoreCase = true) }
            ?.optString("shortName")
    }.getOrNull()

    /**
     * GET /activation-phones/check?phone= — TRUE → SĐT trống (cho bán). FALSE → SĐT đã được dùng.
     * Ném exception khi lỗi mạng/HTTP.
     */
    suspend fun isPhoneAvailable(phone: String): Boolean = withContext(Dispatchers.IO) {
        // addQueryParameter percent-encodes the phone, e.g. "+84" is sent as "%2B84".
        val url = "https://api.registry.example/api/v1/activation-phones/check".toHttpUrl().newBuilder()
            .addQueryParameter("phone", phone)
            .build()
        // getBoolean throws JSONException when "data" is missing or not a boolean.
        val data = getJson(url.toString())
        // TRUE ⇒ SĐT trống (cho bán).
        data.getBoolean("data")
    }

    /**
     * Tải ảnh QR VietQR (img.vietqr.io) cho số tiền `amount` + nội dung CK `content`, đúng số
     * TK đã cấu hình. null nếu lỗi mạng/HTTP.
     */
    suspend fun qrImage(account: BankAccount, amount: Long, content: String): Bitmap? = withContext(Dispatchers.IO) {
        val builder = "https://img.vietqr.io/image/${account.bankId}-${account.accountNo}-qr_only.png"
            .toHttpUrl().newBuilder()
            .addQueryParameter("amount", amount.toString())
            .addQueryParameter("addInfo", content)
        account.accountName?.let { builder.addQueryParameter("accountName", it) }
        val url = builder.build()
        runCatching {
            // Blocking call, run on the IO dispatcher. use closes the response on every return
            // path.
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val bytes = resp.body?.bytes() ?: return@withContext null
                // Returns null when the bytes are not a decodable image.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
    }

    /**
     * Nội dung CK: "MELDETOR <SĐT> <DEVICE_ID> <TÊN-GÓI>", đã bỏ dấu, chỉ giữ chữ/số/khoảng trắng,
     * tối đa 50 ký tự.
     */
    fun transferContent(phone: String, deviceId: String, packageName: String): String =
        foldTransferContent("MELDETOR $phone $deviceId $packageName")

    /** Nội dung CK gói VIP: "MELDETOR VIP <DEVICE_ID> <TÊN-GÓI>", chuẩn hoá như [transferContent]. */
    fun vipTransferContent(deviceId: String, packageName: String): String =
        foldTransferContent("MELDETOR VIP $deviceId $packageName")

    // Bỏ dấu tiếng Việt, bỏ ký tự không phải chữ/số/khoảng trắng, gộp khoảng trắng, cắt còn 50 ký tự.
    private fun foldTransferContent(raw: String): String =
        Normalizer.normalize(raw, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace('đ', 'd')
            .replace('Đ', 'D')
            .replace(Regex("[^A-Za-z0-9 ]"), "")
            .replace(Regex(" +"), " ")
            .trim()
            .take(50)
            .trim()

    // --- hạ tầng chung ---

    /** Throw [HttpException] khi HTTP lỗi. */
    private fun getJson(url: String): JSONObject {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The body is read before the status check so the error text can go into the exception
            // message.
            if (!resp.isSuccessful) throw HttpException(resp.code, "HTTP ${resp.code}: $body")
            // Throws JSONException if the body is not a JSON object.
            return JSONObject(body)
        }
    }

}
