/*
 * Shows a scalable dialog that lets a device buy or renew a VIP package and then shows a
 * bank-transfer QR code for it. On first composition it loads the packages on sale and the
 * receiving bank account once, and any load failure becomes a single error message. The user picks
 * a package, and createQr fetches the transfer content and the QR bitmap for it. Storing that
 * result switches the dialog from the benefit pane and package list to the QR view. The remembered
 * states are shared between the loading effect, createQr and the layout, and BenefitPane,
 * PackageOptionRow and RoundIconButton size everything by the same scale factor.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import vn.meldetor.oxprobox.R
import vn.meldetor.oxprobox.data.Feature
import vn.meldetor.oxprobox.network.BankAccount
import vn.meldetor.oxprobox.network.RegistrationApiClient
import vn.meldetor.oxprobox.network.SalePackage
import vn.meldetor.oxprobox.ui.theme.OxBackground
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondary

/**
 * Base width before scaling; BenefitPane multiplies it by scale like every other size in this
 * file.
 */
internal val BENEFIT_PANE_WIDTH = 240.dp

/** Mã tính năng VIP → nhãn hiển thị. */
private val FEATURE_LABELS = mapOf(
    Feature.VOICE_GREETING to "Lời chào khi lên / xuống xe",
    Feature.TRAFFIC_FINE to "Tra cứu phạt nguội",
)

/**
 * Popup mua/gia hạn gói VIP — tải các gói đang bán và tài khoản nhận tiền,
 * chọn gói rồi tạo mã QR chuyển khoản. Đóng bằng nút X.
 */
@Composable
fun VipUpgradeDialog(
    deviceId: String,
    renew: Boolean,
    scale: Float,
    onDismiss: () -> Unit,
) {
    // Tied to the dialog's composition, so a QR request launched from createQr is cancelled when
    // the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Null means still loading, which shows the spinner; an empty list is not loading and is
    // turned into an error message by the effect below.
    val packages = remember { mutableStateOf<List<SalePackage>?>(null) }
    val account = remember { mutableStateOf<BankAccount?>(null) }
    // Any non-null message hides the package list, because the layout checks it before the loaded
    // packages.
    val loadError = remember { mutableStateOf<String?>(null) }

    // Set to the first package once loading finishes, so the QR button can be enabled without a
    // tap.
    val selected = remember { mutableStateOf<SalePackage?>(null) }
    // True from the click until the QR result is stored; it disables the button so a second
    // request cannot start meanwhile.
    val creating = remember { mutableStateOf(false) }
    // Once non-null, the dialog shows only the QR view and drops the benefit pane.
    val qrState = remember { mutableStateOf<QrResult?>(null) }

    // Keyed on Unit, so it runs once per entry into composition, and the packages are fetched
    // before the account. If vipPackages throws, packages stays null but the error message is
    // shown, because the layout checks it before showing the spinner.
    LaunchedEffect(Unit) {
        try {
            val pkgs = RegistrationApiClient.vipPackages()
            packages.value = pkgs
            selected.value = pkgs.firstOrNull()
            account.value = RegistrationApiClient.bankAccount()
            // Example: two packages and a null account give the hotline message about the missing
            // account; an empty package list gives the no-package message whatever the account is.
            loadError.value = when {
                pkgs.isEmpty() -> "Hiện chưa có gói VIP nào đang bán. Vui lòng liên hệ hotline."
                account.value == null -> "Chưa có thông tin tài khoản nhận tiền. Vui lòng liên hệ hotline."
                else -> null
            }
        } catch (e: Throwable) {
            // A failure in either call lands here; if only bankAccount failed, packages is already
            // filled, but the error still hides the list.
            loadError.value = "Không kết nối được máy chủ, vui lòng thử lại"
        }
    }

    // Returns quietly without a selection or account; the button's enabled condition checks the
    // same two values.
    fun createQr() {
        val pkg = selected.value ?: return
        val acct = account.value ?: return
        // Set before launching, so the next recomposition disables the button.
        creating.value = true
        scope.launch {
            // Built from the device id and the package name. The same string goes into the QR
            // image and is shown as text below it.
            val content = RegistrationApiClient.vipTransferContent(deviceId, pkg.name)
            val bmp = RegistrationApiClient.qrImage(acct, pkg.price, content)
            // Stores a bitmap that may be null, together with the content, package and account
            // used to build it.
            qrState.value = QrResult(bmp, content, pkg, acct)
            // Cleared only after both calls have returned and the result is stored.
            creating.value = false
        }
    }

    // A back press or outside tap calls the same onDismiss as the X button. Turning off the
    // platform default width lets the scaled widths below set the dialog's size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Read once so the benefit-pane condition and the content branch see the same value in
            // this pass.
            val qr = qrState.value
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp * scale))
                    .background(OxSurface),
            ) {
                // Panel quyền lợi chỉ hiện khi chưa tạo QR
                if (qr == null) {
                    // Passes every key of FEATURE_LABELS, so the pane lists every label the map
                    // defines.
                    BenefitPane(renew, FEATURE_LABELS.keys, scale)
                }
                // Fixed at 360 dp times scale; with the benefit pane (240 × scale) the dialog is
                // 600 × scale wide.
                Column(
                    modifier = Modifier
                        .width(360.dp * scale)
                        .padding(20.dp * scale),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp * scale),
                ) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        RoundIconButton(Icons.Filled.Close, "Đóng", scale, onDismiss)
                    }
                    val pkgs = packages.value
                    val err = loadError.value
                    // Order of precedence: QR result, then error, then loading spinner, then
                    // package list. Example: packages loaded but account null gives an error, so
                    // the list is not shown.
                    when {
                        qr != null -> {
                            // A null bitmap shows an error text instead of the QR, as QrPaymentView does.
                            val bmp = qr.bitmap
                            // A null bitmap shows the red error text, but the transfer content
                            // below is still shown.
                            if (bmp != null) {
                                Image(
                                    bitmap = bmp.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.size(220.dp * scale),
                                )
                            } else {
                                Text("Không tải được mã QR", color = OxRed, fontSize = (16 * scale).sp)
                            }
                            Text(qr.content, fontSize = (14 * scale).sp, fontWeight = FontWeight.Bold,
                                color = OxTextPrimary)
                        }
                        // Once an error is set, the only control left in this column is the close
                        // button.
                        err != null -> Text(err, fontSize = (14 * scale).sp, color = OxTextSecondary)
                        pkgs == null -> CircularProgressIndicator(color = OxRed)
                        else -> {
                            // Compares by SalePackage equality to mark the chosen row; tapping a
                            // row just replaces the selection.
                            pkgs.forEach { pkg ->
                                PackageOptionRow(pkg, selected.value == pkg, scale) { selected.value = pkg }
                            }
                            // Requires a selection, an account and no request in flight, the same
                            // checks createQr makes.
                            Button(
                                onClick = { createQr() },
                                enabled = selected.value != null && account.value != null && !creating.value,
                            ) {
                                Text("Tạo mã QR", fontSize = (15 * scale).sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Cột trái trước khi tạo QR — tên tính năng VIP theo ngữ cảnh. */
@Composable
internal fun BenefitPane(renew: Boolean, features: Set<String>, scale: Float) {
        // A top-aligned column: icon, title, subtitle, then the feature list only when it has
        // entries.
        Column(
        modifier = Modifier
            .width(BENEFIT_PANE_WIDTH * scale)
            .padding(horizontal = 20.dp * scale, vertical = 24.dp * scale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Image(painter = painterResource(R.drawable.ic_info_package), contentDescription = null,
            modifier = Modifier.size(72.dp * scale))
        Spacer(Modifier.height(14.dp * scale))
        // The renew flag only changes this title; the rest of the pane is the same in both modes.
        Text(
            text = if (renew) "Gia hạn gói VIP" else "Nâng cấp gói VIP",
            fontSize = (18 * scale).sp,
            fontWeight = FontWeight.Bold,
            color = OxTextPrimary,
        )
        Spacer(Modifier.height(4.dp * scale))
        Text(
            text = "Gói VIP dùng kèm gói chính còn hạn",
            fontSize = (12 * scale).sp,
            color = OxTextSecondary,
        )

        // Drops any code without a label. If none remain, the whole "unlock features" section and
        // its spacing are omitted.
        val labels = features.mapNotNull { FEATURE_LABELS[it] }
        if (labels.isNotEmpty()) {
            Spacer(Modifier.height(16.dp * scale))
            Text(
                "Mở khoá tính năng",
                fontSize = (13 * scale).sp,
                fontWeight = FontWeight.Bold,
                color = OxTextPrimary,
            )
            Spacer(Modifier.height(8.dp * scale))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp * scale)) {
                labels.forEach { lb ->
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // A red filled circle holding a check mark drawn in the surface colour, so
                        // the tick shows through.
                        Box(
                            Modifier.size(20.dp * scale).background(OxRed, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Check, contentDescription = null,
                                modifier = Modifier.size(13.dp * scale), tint = OxSurface)
                        }
                        Spacer(Modifier.width(8.dp * scale))
                        Text(lb, fontSize = (13 * scale).sp, color = OxTextPrimary)
                    }
                }
            }
        }
    }
}

/** Một dòng gói dạng radio card (tick đỏ, viền đỏ khi đang chọn). */
@Composable
internal fun PackageOptionRow(pkg: SalePackage, selected: Boolean, scale: Float, onClick: () -> Unit) {
    // The same shape is used for clipping and for the border, so the click area and the outline
    // match.
    val shape = RoundedCornerShape(14.dp * scale)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) OxRed else OxBorder,
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp * scale, vertical = 12.dp * scale),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // radio
        Box(
            modifier = Modifier
                .size(22.dp * scale)
                .clip(CircleShape)
                .background(if (selected) OxRed else OxSurface)
                .border(2.dp, if (selected) OxRed else OxBorder, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // An unselected radio is an empty circle with a grey border; a selected one is filled
            // red with a check.
            if (selected) {
                Icon(Icons.Filled.Check, contentDescription = null,
                    modifier = Modifier.size(14.dp * scale), tint = OxSurface)
            }
        }
        Spacer(Modifier.width(12.dp * scale))
        // Weight 1 takes the leftover width, so long names wrap and the price stays at the right
        // end.
        Text(pkg.name, fontSize = (15 * scale).sp, fontWeight = FontWeight.Bold,
            color = OxTextPrimary, modifier = Modifier.weight(1f))
        Text(pkg.priceText, fontSize = (18 * scale).sp, fontWeight = FontWeight.Bold, color = OxRed)
    }
}

/**
 * A circular tap target 36 dp times scale across; the description is the icon's accessibility
 * label.
 */
@Composable
internal fun RoundIconButton(
    icon: ImageVector,
    description: String,
    scale: Float,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(36.dp * scale)
            .clip(CircleShape)
            .background(OxBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description,
            modifier = Modifier.size(20.dp * scale), tint = OxTextPrimary)
    }
}
