/*
 * Shows a dialog card with a QR code for the device on the left and, on the right, the product
 * name, device id, licence plate and a list of status cards. DeviceInfoDialog builds the QR bitmap
 * and the status list once per change of their inputs, then hands both to DeviceInfoContent, which
 * lays out QrPane, LicensePlate and one StatusCard per item. buildStatusItems turns the
 * ServiceInfo and warranty string into one to three StatusItem entries through packageItem and
 * warrantyItem, both of which read dates through parseDate and print them with DATE_FORMAT. Every
 * size is multiplied by the caller's scale, so one factor resizes the whole dialog.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.drawBehind
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import vn.meldetor.oxprobox.R
import vn.meldetor.oxprobox.data.ServiceInfo
import vn.meldetor.oxprobox.ui.theme.OxBackground
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondaryStrong
import vn.meldetor.oxprobox.util.buildInfoQrPayload
import vn.meldetor.oxprobox.util.generateQrCodeImageBitmap

/**
 * Unscaled width of the left QR column; QrPane multiplies it by scale, so at scale 1.5 the column
 * is 330dp wide.
 */
internal val QR_PANE_WIDTH = 220.dp

/**
 * Entry point: isLoading only swaps the status list for a spinner, while the header, plate and QR
 * are shown at once. onUpgradeVip is reached only through the action button of a VIP card.
 */
@Composable
fun DeviceInfoDialog(
    deviceId: String,
    productName: String?,
    warrantyExpiresAt: String?,
    showWarranty: Boolean,
    licensePlate: String?,
    serviceInfo: ServiceInfo?,
    isLoading: Boolean,
    scale: Float,
    onDismiss: () -> Unit,
    onUpgradeVip: (isExtension: Boolean) -> Unit
) {
    // Keyed on deviceId alone, so the 400-pixel QR image is generated once per device and is not
    // regenerated when the other arguments or the scale change.
    val qrBitmap = remember(deviceId) {
        val payload = buildInfoQrPayload(deviceId)
        generateQrCodeImageBitmap(payload, sizePx = 400)
    }
    // A null or blank product name falls back to "MELDETOR".
    val safeProductName = productName.takeIf { !it.isNullOrBlank() } ?: "MELDETOR"
    // The list is rebuilt only when one of these three keys changes. The warranty day count reads
    // the clock inside, so it stays as computed when the keys last changed rather than ticking
    // down while the dialog is open.
    val items = remember(serviceInfo, warrantyExpiresAt, showWarranty) {
        buildStatusItems(
            info = serviceInfo,
            warrantyExpiresAt = warrantyExpiresAt,
            showWarranty = showWarranty,
        )
    }

    // usePlatformDefaultWidth = false removes the platform's dialog width limit, so the card's own
    // widthIn and fillMaxWidth decide its size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Fills the whole dialog window and centres the card inside it.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            DeviceInfoContent(
                scale = scale,
                qrBitmap = qrBitmap,
                licensePlate = licensePlate,
                isLoading = isLoading,
                onDismiss = onDismiss,
                productName = safeProductName,
                deviceId = deviceId,
                items = items,
                onUpgradeVip = onUpgradeVip,
                serviceInfo = serviceInfo,
            )
        }
    }
}

/**
 * The dialog's card: the QR pane on its backdrop at the left; product, device id, plate and one status
 * card per item at the right, or a spinner while the status loads.
 */
@Composable
private fun DeviceInfoContent(
    scale: Float,
    qrBitmap: ImageBitmap,
    licensePlate: String?,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    productName: String,
    deviceId: String,
    items: List<StatusItem>,
    onUpgradeVip: (isExtension: Boolean) -> Unit,
    serviceInfo: ServiceInfo?,
) {
    // Order matters: widthIn caps the available width first, then fillMaxWidth takes 95% of that.
    // For example, at scale 1 on a 1400dp window the card is 1045dp wide, and on an 800dp window
    // it is 760dp. Clipping comes before the background and backdrop, so both are drawn inside the
    // rounded corners.
    Row(
        modifier = Modifier
            .widthIn(max = 1100.dp * scale)
            .fillMaxWidth(0.95f)
            .heightIn(max = 620.dp * scale)
            .clip(RoundedCornerShape(24.dp * scale))
            .background(OxSurface)
            .drawBehind(DeviceInfoBackdropDraw(scale)),
    ) {
        // The QR column has a fixed width, and the text column after it takes all of the remaining
        // width through weight(1f).
        QrPane(qrBitmap, scale)
        // The scroll modifier comes before padding, so the padding scrolls with the content. Once
        // the cards exceed the 620dp height cap, this column scrolls while the QR pane stays in
        // place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 25.dp * scale, vertical = 22.dp * scale),
            verticalArrangement = Arrangement.spacedBy(12.dp * scale),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(productName, color = OxTextPrimary, fontSize = (22 * scale).sp, fontWeight = FontWeight.Bold)
                    Text("Mã thiết bị: $deviceId", color = OxTextSecondaryStrong, fontSize = (16 * scale).sp)
                }
                RoundIconButton(Icons.Filled.Close, "Đóng", scale, onDismiss)
            }
            LicensePlate(licensePlate, scale)
            // While loading, the spinner replaces every status card, but the header and plate stay
            // visible.
            if (isLoading) {
                Box(Modifier.fillMaxWidth().padding(24.dp * scale), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = OxRed)
                }
            } else {
                // Every card gets the same action lambda, but StatusCard shows the button only
                // when item.action is set. buildStatusItems sets it only on VIP entries.
                items.forEach { item ->
                    StatusCard(item, scale, onAction = ServiceVipUpgradeAction(onUpgradeVip, serviceInfo))
                }
            }
        }
    }
}

/**
 * Left column of the card: the framed QR code, then a bold title and a centred hint line below it.
 */
@Composable
private fun QrPane(qrBitmap: ImageBitmap, scale: Float) {
    Column(
        modifier = Modifier
            .width(QR_PANE_WIDTH * scale)
            .padding(horizontal = 22.dp * scale, vertical = 30.dp * scale),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp * scale))
                .background(OxSurface)
                .padding(12.dp * scale),
            contentAlignment = Alignment.TopStart,
        ) {
            // The QR is drawn at 175dp times scale inside 12dp of padding on a rounded surface
            // tile.
            QrCodeWithFrame(qrBitmap, qrSize = 175.dp * scale)
        }

        Spacer(Modifier.height(18.dp * scale))

        Text(
            text = "Quét mã QR",
            color = OxTextPrimary,
            fontSize = (18 * scale).sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(8.dp * scale))

        Text(
            text = "Quét mã bằng MELDETOR Connect để xem thông tin trên điện thoại",
            color = OxTextSecondaryStrong,
            fontSize = (16 * scale).sp,
            lineHeight = (23 * scale).sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A null or blank plate shows a muted placeholder pill. Any other value is passed through
 * formatLicensePlate and drawn as a bordered plate.
 */
@Composable
private fun LicensePlate(plate: String?, scale: Float) {
    // Blank strings are filtered out before formatting, so whitespace alone counts as no plate.
    val display = plate?.takeIf { it.isNotBlank() }?.let(::formatLicensePlate)
    if (display == null) {
        // Xe chưa đăng ký biển số
        Text(
            text = "Chưa có biển số xe",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp * scale))
                .background(OxBackground)
                .padding(horizontal = 12.dp * scale, vertical = 6.dp * scale),
            color = OxTextSecondaryStrong,
            fontSize = (16 * scale).sp,
        )
        return
    }

    val shape = RoundedCornerShape(8.dp * scale)
    Text(
        text = display,
        modifier = Modifier
            .clip(shape)
            .background(OxSurface)
            .border(2.dp, OxTextPrimary, shape)
            .padding(horizontal = 18.dp * scale, vertical = 5.dp * scale),
        color = OxTextPrimary,
        fontSize = (22 * scale).sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (1f * scale).sp,
    )
}

/**
 * One row per StatusItem: an icon, then the label, value and optional dated detail, then a status
 * pill and an optional action button at the right end.
 */
@Composable
private fun StatusCard(
    item: StatusItem,
    scale: Float,
    onAction: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp * scale)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, OxBorder, shape)
            .padding(horizontal = 18.dp * scale, vertical = 15.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(item.icon),
            contentDescription = null,
            modifier = Modifier.size(60.dp * scale),
        )

        Spacer(Modifier.width(15.dp * scale))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.label,
                color = OxTextSecondaryStrong,
                fontSize = (16 * scale).sp,
            )
            Text(
                text = item.value,
                color = OxTextPrimary,
                fontSize = (19 * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The detail line appears only when detail is set. packageItem and dated warranty
            // items always set it, while UNKNOWN items leave it null.
            item.detail?.let { detailText ->
                Spacer(Modifier.height(2.dp * scale))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // ACTIVE items get the calendar-check icon; EXPIRED and any other status get
                    // the calendar-clock icon.
                    Image(
                        painter = painterResource(
                            if (item.status == Status.ACTIVE) R.drawable.ic_info_calendar_check
                            else R.drawable.ic_info_calendar_clock
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(25.dp * scale)
                    )
                    Spacer(Modifier.width(8.dp * scale))

                    Text(
                        text = detailText,
                        color = OxTextSecondaryStrong,
                        fontSize = (16 * scale).sp,
                    )
                }
            }
        }

        Spacer(Modifier.width(10.dp * scale))

        // Pill text and colours come straight from the Status value, so a new Status needs its
        // text, background and color set there.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = item.status.text,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(item.status.background)
                    .padding(horizontal = 15.dp * scale, vertical = 8.dp * scale),
                color = item.status.color,
                fontSize = (16 * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Tapping the red button runs onAction, which is the same for every card, so only the
            // item's action text tells upgrade and extension apart here.
            item.action?.let { action ->
                Spacer(Modifier.height(10.dp * scale))
                Text(
                    text = action,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp * scale))
                        .background(OxRed)
                        .clickable(onClick = onAction)
                        .padding(horizontal = 18.dp * scale, vertical = 10.dp * scale),
                    color = OxSurface,
                    fontSize = (17 * scale).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Build danh sách card trạng thái thuần từ dữ liệu service-info: gói dịch vụ, gói VIP
 * (kèm nút nâng cấp/gia hạn khi gói dịch vụ còn hiệu lực), và bảo hành điện tử (chỉ khi showWarranty).
 */
private fun buildStatusItems(
    info: ServiceInfo?,
    warrantyExpiresAt: String?,
    showWarranty: Boolean,
): List<StatusItem> = buildList {
    // Gói dịch vụ
    if (info?.packageName == null) {
        // Chưa có thông tin gói dịch vụ
        add(
            StatusItem(
                icon = R.drawable.ic_info_package,
                label = "Gói dịch vụ",
                value = "---",
                detail = null,
                status = Status.UNKNOWN,
                action = null,
            )
        )
    } else {
        // Both values can be read here without a null check: the else branch is reached only when
        // info and its packageName are non-null.
        add(
            packageItem(
                R.drawable.ic_info_package,
                "Gói dịch vụ",
                info.packageName,
                info.expiresAt,
                info.isActiveNow(),
            )
        )
    }

    // Gói VIP — hiện khi đã có gói VIP, hoặc mời nâng cấp khi gói dịch vụ còn hiệu lực
    val serviceActive = info?.isActiveNow() == true
    // A VIP record without a package name is treated exactly like having no VIP at all.
    val vipInfo = info?.vip
    val vip = vipInfo?.takeIf { it.packageName != null }
    if (vip == null) {
        // With no VIP, the VIP row is added only to invite an upgrade while the service is active.
        // An inactive or missing service gives no VIP row, so the list holds one to three items.
        if (serviceActive) {
            // Vẫn còn gói dịch vụ nhưng chưa đăng ký VIP
            add(
                StatusItem(
                    icon = R.drawable.ic_info_package,
                    label = "Gói VIP",
                    value = "Chưa đăng ký",
                    detail = null,
                    status = Status.UNKNOWN,
                    action = "Nâng cấp VIP",
                )
            )
        }
    } else {
        // An existing VIP is always shown, even when the service has lapsed. It gets an extension
        // button only while the service is active, whatever the VIP's own state.
        val active = vip.isActiveNow()
        // packageName cannot be null here, because takeIf kept only records that have one.
        add(
            packageItem(R.drawable.ic_info_package, "Gói VIP", vip.packageName!!, vip.expiresAt, active)
                .copy(action = if (serviceActive) "Gia hạn VIP" else null)
        )
    }

    // Bảo hành điện tử — chỉ hiện khi showWarranty
    if (showWarranty) add(warrantyItem(warrantyExpiresAt))
}

/** Card gói dịch vụ / gói VIP: trạng thái ACTIVE khi còn hiệu lực, EXPIRED khi đã hết hạn. */
private fun packageItem(
    icon: Int,
    label: String,
    name: String,
    expiresAt: String?,
    active: Boolean,
): StatusItem {
    // A missing or unparseable expiry does not hide the card; the date shows as "---" inside the
    // same sentence.
    val formattedDate = parseDate(expiresAt)?.format(DATE_FORMAT) ?: "---"
    return StatusItem(
        icon = icon,
        label = label,
        value = name,
        detail = if (active) "Hết hạn ngày $formattedDate" else "Đã hết hạn ngày $formattedDate",
        status = if (active) Status.ACTIVE else Status.EXPIRED,
        action = null,
    )
}

/** Card bảo hành điện tử, suy ra trạng thái + số ngày còn lại từ warrantyExpiresAt. */
private fun warrantyItem(warrantyExpiresAt: String?): StatusItem {
    // A null or unparseable expiry gives an UNKNOWN card with no detail line instead of a day
    // count.
    val expiryDate = parseDate(warrantyExpiresAt)
        ?: return StatusItem(
            icon = R.drawable.ic_info_warranty,
            label = "Bảo hành điện tử",
            value = "Chưa có thông tin",
            detail = null,
            status = Status.UNKNOWN,
            action = null,
        )

    // Counts whole 24-hour periods from now, truncated toward zero. An expiry 30 hours ahead gives
    // 1, and the value goes negative only once at least a full day has passed.
    val daysLeft = ChronoUnit.DAYS.between(LocalDateTime.now(), expiryDate)
    val formattedDate = expiryDate.format(DATE_FORMAT)

    // Zero days left still counts as active and shows a remaining count of 0.
    return if (daysLeft < 0) {
        StatusItem(
            icon = R.drawable.ic_info_warranty,
            label = "Bảo hành điện tử",
            value = "Đã hết bảo hành",
            detail = "Hết hạn ngày $formattedDate",
            status = Status.EXPIRED,
            action = null,
        )
    } else {
        StatusItem(
            icon = R.drawable.ic_info_warranty,
            label = "Bảo hành điện tử",
            value = "Còn $daysLeft ngày",
            detail = "Đến ngày $formattedDate",
            status = Status.ACTIVE,
            action = null,
        )
    }
}

/**
 * Day/month/year output shared by the package and warranty cards; only the date part of the parsed
 * time is printed.
 */
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * Accepts only ISO local date-times such as yyyy-MM-ddTHH:mm:ss. A date without a time, a string
 * with an offset or zone, or null returns null, because the parse exception is caught by
 * runCatching.
 */
private fun parseDate(value: String?): LocalDateTime? =
    value?.runCatching { LocalDateTime.parse(this) }?.getOrNull()

/**
 * Chuẩn hóa biển số xe về dạng hiển thị chuẩn Việt Nam: 30E34567 => 30E-345.67 ; 30B21635 => 30B-216.35
 */
private fun formatLicensePlate(plate: String): String {
    // Anything the pattern does not match in full is returned unchanged, including lowercase
    // letters, spaces or an existing dash.
    val match = CAR_PLATE_REGEX.matchEntire(plate) ?: return plate
    val (prefix, code, digits) = match.destructured
    // Only five-digit serials are split as 3 + 2 with a dot. A four-digit serial stays whole, so
    // 30A1234 becomes 30A-1234.
    val groupedNumber = if (digits.length == 5) "${digits.take(3)}.${digits.drop(3)}" else digits
    return "$prefix$code-$groupedNumber"
}

/**
 * The plate is a two-digit prefix from 11 to 99, then one of the listed two-letter codes or a
 * single letter, then four or five digits, with nothing before or after.
 */
private val CAR_PLATE_REGEX = Regex(
    "^(1[1-9]|[2-9]\\d)(LD|KT|DA|RM|MK|HC|[ABCDEFGHKLMNPSTUVXYZ])(\\d{4,5})$"
)
