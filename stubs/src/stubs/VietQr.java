// Local stand-in for the VietQR service: the bank list (https://api.vietqr.io/v2/banks) and the QR
// image (https://img.vietqr.io/image/{bankId}-{accountNo}-qr_only.png). A test double, not the real
// service: it draws a NAPAS/EMVCo bank-transfer QR for the account, amount and content it is asked for.
package stubs;

import static stubs.BackendStub.Reply.fail;
import static stubs.BackendStub.obj;

import com.google.zxing.*;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.*;
import javax.imageio.ImageIO;
import org.json.*;
import stubs.BackendStub.Reply;

/**
 * Serves the two VietQR routes: banks returns the loaded bank list, and image finds the bank by
 * BIN or code, accepts only an amount of 1 to 13 digits, and draws the TLV transfer payload as a
 * PNG QR code; null means the route is not handled.
 */
final class VietQr {
    /**
     * Only the qr_only template matches, so other templates of img.vietqr.io, such as compact or
     * print, get 404 here, unlike the real service.
     */
    private static final Pattern IMAGE = Pattern.compile("/image/([A-Za-z0-9]+)-([A-Za-z0-9]+)-qr_only\\.png");

    static Reply banks(Data data, String method, String path) {
        if (!method.equals("GET") || !path.equals("/v2/banks")) return null;
        return Reply.json(200, obj("code", "00", "desc", "Get Bank list successful! Total " + data.banks.length() + " banks", "data", data.banks));
    }

    static Reply image(Data data, String method, String path, Map<String, String> query) throws JSONException {
        Matcher m = IMAGE.matcher(path);
        if (!method.equals("GET") || !m.matches()) return null;
        String bin = null;
        for (int i = 0; i < data.banks.length() && bin == null; i++) {
            JSONObject b = data.banks.getJSONObject(i);
            if (b.getString("bin").equals(m.group(1)) || b.getString("code").equalsIgnoreCase(m.group(1))) bin = b.getString("bin");
        }
        if (bin == null) return fail(404, "404", "unknown bank " + m.group(1));
        String amount = query.get("amount"), info = query.get("addInfo");
        if (amount != null && !amount.matches("\\d{1,13}")) return fail(400, "400", "bad amount");
        return new Reply(200, "image/png", png(payload(bin, m.group(2), amount, info)), "");
    }

    /** NAPAS 247 bank-transfer payload in EMVCo TLV form, ending in its CRC-16/CCITT-FALSE. */
    static String payload(String bin, String account, String amount, String info) {
        boolean hasAmount = amount != null && !amount.isEmpty(), hasInfo = info != null && !info.isEmpty();
        String s = tlv("00", "01") + tlv("01", hasAmount ? "12" : "11")
                + tlv("38", tlv("00", "A000000727") + tlv("01", tlv("00", bin) + tlv("01", account)) + tlv("02", "QRIBFTTA"))
                + tlv("53", "704") + (hasAmount ? tlv("54", amount) : "") + tlv("58", "VN")
                + (hasInfo ? tlv("62", tlv("08", info)) : "") + "6304";
        int crc = 0xFFFF;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return s + String.format("%04X", crc & 0xFFFF);
    }

    private static String tlv(String id, String value) {
        if (value.length() > 99) throw new IllegalArgumentException("field " + id + " too long");
        return id + String.format("%02d", value.length()) + value;
    }

    private static byte[] png(String text) {
        try {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 2));
            BufferedImage img = new BufferedImage(qr.getWidth(), qr.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < qr.getHeight(); y++)
                for (int x = 0; x < qr.getWidth(); x++) img.setRGB(x, y, qr.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
