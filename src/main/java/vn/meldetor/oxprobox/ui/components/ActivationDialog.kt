/*
 * Builds the full-screen device activation dialog. The left pane always shows a QR code and the
 * device id, and the right pane switches between two tabs. The activation tab takes a phone number
 * or code and passes it up through onSubmit, while the caller owns the submitting and error state.
 * The register tab loads the sale packages and the bank account from RegistrationApiClient, checks
 * that the phone number is free, and builds a payment QR that opens in a second dialog. Every size
 * is multiplied by scale, so the same layout works on screens of different density.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import vn.meldetor.oxprobox.network.BankAccount
import vn.meldetor.oxprobox.network.HttpException
import vn.meldetor.oxprobox.network.RegistrationApiClient
import vn.meldetor.oxprobox.network.SalePackage
import vn.meldetor.oxprobox.ui.theme.OxBackground
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxRedLight
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondaryStrong
import vn.meldetor.oxprobox.util.buildInfoQrPayload
import vn.meldetor.oxprobox.util.generateQrCodeImageBitmap

/**
 * Base width of the left pane before scaling; BrandPane multiplies it by scale, so at scale 1.5
 * the pane is 435dp wide.
 */
internal val BRAND_PANE_WIDTH = 290.dp

/**
 * PhoneField cuts input to this many characters with take, so a pasted 25-character string keeps
 * only its first 20.
 */
private const val PHONE_MAX_LENGTH = 20

/** Chuẩn hoá SĐT: trim + gộp khoảng trắng; null nếu rỗng. */
private fun normalizePhone(input: String): String? {
    // Trims both ends and folds every run of whitespace into one space, so "  090   123 " becomes
    // "090 123".
    val collapsed = input.trim().replace(Regex("\\s+"), " ")
    // Input made only of whitespace collapses to an empty string and returns null, which
    // RegisterContent treats as a missing phone number.
    return collapsed.ifEmpty { null }
}

/**
 * Dialog kích hoạt thiết bị, nội dung co giãn theo [scale].
 * Device id luôn hiển thị ở nửa trái cùng QR.
 */
@Composable
fun ActivationDialog(
    deviceId: String,
    isSubmitting: Boolean,
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    // Starts on the activation tab. Switching to a tab swaps which content composable is composed,
    // so the other tab's remembered state, such as a typed phone number or loaded packages, is
    // dropped.
    var registerTab by remember { mutableStateOf(false) }
    // usePlatformDefaultWidth false lets the card span almost the whole window.
    // decorFitsSystemWindows false together with imePadding below makes the keyboard inset shrink
    // the box, so the card moves clear of the keyboard.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The vertical padding of 15dp*scale on each side is taken out of maxHeight before the
        // card height is computed.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .padding(horizontal = 0.dp, vertical = 15.dp * scale),
            contentAlignment = Alignment.Center,
        ) {
            // The card takes 99.2% of the available width, capped at 1272dp*scale. For example, at
            // scale 1 a 1000dp width gives 992dp, and a 1400dp width gives 1388.8dp, which is
            // capped to 1272dp.
            val cardWidth = (maxWidth * 0.992f).coerceAtMost(1272.dp * scale)
            // The height works the same way, 97.1% of maxHeight capped at 672dp*scale, so on large
            // screens the card keeps a fixed shape centred in the window.
            val cardHeight = (maxHeight * 0.971f).coerceAtMost(672.dp * scale)

            // The caller's modifier goes on the card row, not on the Dialog, so it styles only the
            // card.
            Row(
                modifier = modifier
                    .width(cardWidth)
                    .height(cardHeight)
                    .clip(RoundedCornerShape(24.dp * scale))
                    .background(OxSurface),
            ) {
                // The left pane has a fixed width, and the right column takes the rest through
                // weight(1f).
                BrandPane(deviceId = deviceId, scale = scale)
                VerticalDivider()
                // The vertical scroll lets the register tab, with its package row, field, error
                // text and button, grow past cardHeight without clipping.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 25.dp * scale, end = 25.dp * scale, top = 18.dp * scale, bottom = 21.dp * scale),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(6.dp * scale))
                    TabSwitcher(
                        registerTab = registerTab,
                        onSelect = { registerTab = it },
                        scale = scale,
                    )
                    Spacer(Modifier.height(15.dp * scale))
                    // Only the chosen tab is composed. Going back to the register tab recomposes
                    // RegisterContent from scratch, so its LaunchedEffect loads the packages
                    // again.
                    if (registerTab) {
                        RegisterContent(
                            deviceId = deviceId,
                            scale = scale,
                        )
                    } else {
                        // The caller owns isSubmitting and errorMessage, so this tab only reports
                        // the typed value through onSubmit.
                        ActivateContent(
                            isSubmitting = isSubmitting,
                            errorMessage = errorMessage,
                            onSubmit = onSubmit,
                            scale = scale,
                        )
                    }
                }
            }
        }
    }
}

/** Nửa trái: tiêu đề + QR + device id. */
@Composable
internal fun BrandPane(
    deviceId: String,
    scale: Float,
) {
    // The bitmap is keyed on deviceId, so the QR is generated once per id and not on every
    // recomposition. The value 400 is passed through to generateQrCodeImageBitmap unchanged.
    val qrBitmap = remember(deviceId) {
        generateQrCodeImageBitmap(buildInfoQrPayload(deviceId), 400)
    }
    // The column width is fixed at BRAND_PANE_WIDTH*scale, and its 25dp*scale padding on each side
    // leaves 240dp for the content at scale 1.
    Column(
        modifier = Modifier
            .width(BRAND_PANE_WIDTH * scale)
            .padding(horizontal = 25.dp * scale, vertical = 25.dp * scale),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Kích hoạt MELDETOR",
            color = OxTextPrimary,
            fontSize = (21 * scale).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(15.dp * scale))
        // The rounded, padded box frames the QR with a 10dp*scale margin, and the QR itself is
        // drawn at 140dp*scale.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp * scale))
                .background(OxSurface)
                .padding(10.dp * scale),
            contentAlignment = Alignment.TopStart,
        ) {
            QrCodeWithFrame(
                qrBitmap,
                140.dp * scale,
            )
        }
        Spacer(Modifier.height(10.dp * scale))
        Text(
            text = "Nhân viên MELDETOR quét mã này để kích hoạt giúp bạn",
            color = OxTextSecondaryStrong,
            fontSize = (16 * scale).sp,
            textAlign = TextAlign.Center,
            lineHeight = (23 * scale).sp,
        )
        Spacer(Modifier.height(15.dp * scale))
        // Device id luôn hiển thị cạnh QR.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp * scale))
                .background(OxSurface)
                .border(1.dp, OxBorder, RoundedCornerShape(12.dp * scale))
                .padding(horizontal = 12.dp * scale, vertical = 10.dp * scale),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Mã thiết bị", color = OxTextSecondaryStrong, fontSize = (15 * scale).sp)
            // The device id is shown in full as text next to the QR, so it can still be read or
            // typed when the QR cannot be scanned.
            Text(
                text = deviceId,
                color = OxTextPrimary,
                fontSize = (17 * scale).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Chuyển giữa tab Kích hoạt và tab Đăng ký. */
@Composable
internal fun TabSwitcher(
    registerTab: Boolean,
    onSelect: (Boolean) -> Unit,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // The tabs sit side by side on a shared background, with 5dp*scale of padding around both.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(15.dp * scale))
            .background(OxBackground)
            .padding(5.dp * scale),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair maps a tab to the registerTab value it selects: false is activation and true
        // is register. Tapping the tab that is already selected sends the same value again, which
        // changes nothing.
        listOf(false to "Kích hoạt", true to "Đăng ký").forEach { (isRegister, label) ->
            val selected = registerTab == isRegister
            // weight(1f) gives each of the two tabs half the row, and the selected tab is filled
            // with OxRed.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(11.dp * scale))
                    .background(if (selected) OxRed else OxBackground)
                    .clickable { onSelect(isRegister) }
                    .padding(vertical = 11.dp * scale),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (selected) OxSurface else OxTextSecondaryStrong,
                    fontSize = (18 * scale).sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Ô nhập SĐT dùng chung cho 2 tab, giới hạn [PHONE_MAX_LENGTH] ký tự.
 */
@Composable
private fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    isError: Boolean,
    onDone: () -> Unit,
) {
    // Unlike the rest of the dialog, the field's text, icon and corner sizes are fixed and do not
    // follow scale.
    val textStyle = TextStyle(color = OxTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // Every edit is cut to PHONE_MAX_LENGTH before it reaches the caller, so the stored state can
    // never hold a longer value.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(PHONE_MAX_LENGTH)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = textStyle,
        label = { Text("Số điện thoại cần kích hoạt") },
        leadingIcon = { Icon(Icons.Filled.PhoneAndroid, contentDescription = null, modifier = Modifier.size(19.dp)) },
        isError = isError,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = OxRed,
            focusedBorderColor = OxRed,
            unfocusedBorderColor = OxBorder,
            focusedLeadingIconColor = OxRed,
            focusedLabelColor = OxRed,
        ),
    )
}

/** Nút CTA đỏ rộng hết cỡ; hiện vòng xoay khi [loading]. */
@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean,
    loading: Boolean,
    scale: Float,
    onClick: () -> Unit,
) {
    // enabled and loading are separate inputs. The callers in this file pass enabled false while
    // loading, so the spinner never shows on a clickable button.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp * scale),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = OxRed,
            contentColor = OxSurface,
        ),
    ) {
        // While loading, the spinner takes the place of the label, and the button's height stays
        // 60dp*scale.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(25.dp * scale),
                strokeWidth = 2.dp,
                color = OxSurface,
            )
        } else {
            Text(
                text,
                fontSize = (19 * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Tab Kích hoạt: nhập SĐT rồi bấm nút.
 */
@Composable
internal fun ActivateContent(
    isSubmitting: Boolean,
    errorMessage: String?,
    onSubmit: (String) -> Unit,
    scale: Float,
) {
    // The typed value lives only while this tab is composed, and it is reset to empty after
    // switching tabs.
    var phone by remember { mutableStateOf("") }
    // The flag is recomputed on every recomposition, so it follows both the text and the caller's
    // isSubmitting. A value of only spaces is blank and cannot be submitted.
    val canSubmit = phone.isNotBlank() && !isSubmitting

    Text(
        text = "Nhập số điện thoại hoặc mã được cung cấp",
        color = OxTextSecondaryStrong,
        fontSize = (17 * scale).sp,
    )
    Spacer(Modifier.height(15.dp * scale))
    // The field is locked while submitting. It shows the error state whenever the caller passes a
    // message, and the message stays until the caller clears it, even if the text is edited.
    PhoneField(
        value = phone,
        onValueChange = { phone = it },
        enabled = !isSubmitting,
        isError = errorMessage != null,
        onDone = { if (canSubmit) onSubmit(phone) },
    )

    if (errorMessage != null) {
        Spacer(Modifier.height(8.dp * scale))
        Text(errorMessage, color = OxRed, fontSize = (17 * scale).sp)
    }
    Spacer(Modifier.height(20.dp * scale))
    // onClick checks canSubmit again, so a tap that lands just as submitting begins does not
    // submit twice.
    PrimaryButton(
        text = "Kích hoạt",
        enabled = canSubmit,
        loading = isSubmitting,
        scale = scale,
        onClick = { if (canSubmit) onSubmit(phone) },
    )
}

/**
 * Tab Đăng ký: chọn gói, nhập SĐT, tạo QR để khách quét chuyển khoản.
 * Sau khi nhận tiền, dùng chính SĐT đó ở tab Kích hoạt.
 */
@Composable
internal fun RegisterContent(
    deviceId: String,
    scale: Float,
) {
    // The scope is tied to this composable, so a QR creation still running when the tab is left is
    // cancelled together with it.
    val scope = rememberCoroutineScope()
    // The list stays null while loading, and the when block below shows a spinner until it is set.
    var packages by remember { mutableStateOf<List<SalePackage>?>(null) }
    var selected by remember { mutableStateOf<SalePackage?>(null) }
    var account by remember { mutableStateOf<BankAccount?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }

    var phone by remember { mutableStateOf("") }
    var phoneError by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // A non-null value opens QrPaymentDialog. Changing the package, editing the phone or
    // dismissing the dialog sets it back to null.
    var qr by remember { mutableStateOf<QrResult?>(null) }

    // The effect is keyed on Unit, so it runs once each time this tab enters composition.
    LaunchedEffect(Unit) {
        try {
            // The packages are stored before the account is requested. If the account call then
            // throws, the packages are kept, but loadError takes priority in the when block.
            val list = RegistrationApiClient.mainPackages()
            packages = list
            // The first package is preselected. An empty list leaves selected null, which keeps
            // the create button disabled.
            selected = list.firstOrNull()
            account = RegistrationApiClient.bankAccount()
            // A missing account counts as a load error, so the else branch, and with it createQr,
            // only runs when an account exists.
            if (account == null) {
                loadError = "Chưa có thông tin tài khoản nhận tiền. Vui lòng liên hệ hotline."
            }
        } catch (_: Throwable) {
            loadError = "Không kết nối được máy chủ, vui lòng thử lại"
        }
    }

    when {
        // The checks run in order: a load error hides everything else, then a missing package list
        // shows the spinner, and only then is the form shown.
        loadError != null -> Text(loadError!!, color = OxRed, fontSize = (18 * scale).sp)
        packages == null -> Box(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(35.dp * scale), color = OxRed)
        }
        else -> {
            // The phone error is reset on every attempt, so a valid number clears an earlier
            // message before the network check runs. When the package or account is missing,
            // nothing happens.
            val createQr: () -> Unit = {
                val normalized = normalizePhone(phone)
                val pkg = selected
                val acct = account
                phoneError = if (normalized == null) "Vui lòng nhập số điện thoại" else null
                if (normalized != null && pkg != null && acct != null) {
                    // creating locks the field and the button until the coroutine ends. Each path
                    // below sets it back to false.
                    creating = true
                    scope.launch {
                        // SĐT phải chưa được đăng ký; báo lỗi ngay thay vì tạo QR thanh toán.
                        val available = try {
                            RegistrationApiClient.isPhoneAvailable(normalized)
                        } catch (e: Throwable) {
                            // HTTP 429 gets its own message telling the user to wait. Any other
                            // failure is reported as a connection error.
                            phoneError = if (e is HttpException && e.code == 429) {
                                "Thao tác quá nhanh, vui lòng thử lại sau ít phút"
                            } else {
                                "Không kết nối được máy chủ, vui lòng thử lại"
                            }
                            creating = false
                            return@launch
                        }
                        // A number that is already taken stops the flow before any transfer
                        // content or QR is made.
                        if (!available) {
                            phoneError = "Số điện thoại này đã được đăng ký, vui lòng dùng số khác hoặc liên hệ hotline"
                            creating = false
                            return@launch
                        }
                        // The transfer content is built from the normalized phone, the device id
                        // and the package name. The QR then encodes the account, the package's
                        // numeric price and that content.
                        val content = RegistrationApiClient.transferContent(normalized, deviceId, pkg.name)
                        val bmp = RegistrationApiClient.qrImage(acct, pkg.price, content)
                        qr = QrResult(bitmap = bmp, content = content, pkg = pkg, account = acct)
                        creating = false
                    }
                }
            }

            Text(
                text = "Chọn gói, nhập số điện thoại rồi quét mã QR để thanh toán. Sau khi nhận tiền, dùng số này ở tab Kích hoạt.",
                color = OxTextSecondaryStrong,
                fontSize = (17 * scale).sp,
            )
            Spacer(Modifier.height(15.dp * scale))

            val pkgList = packages!!
            // Three packages or fewer share the row width equally. IntrinsicSize.Min with
            // fillMaxHeight makes every card as tall as the tallest one.
            if (pkgList.size <= 3) {
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(12.dp * scale),
                ) {
                    // Choosing a package also clears qr, so an open payment QR never shows the old
                    // package.
                    pkgList.forEach { pkg ->
                        PackageCard(
                            pkg = pkg,
                            isSelected = pkg == selected,
                            scale = scale,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        ) { selected = pkg; qr = null }
                    }
                }
            } else {
                // Nhiều gói thì cuộn ngang, mỗi card rộng cố định.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp * scale),
                ) {
                    // Each card is 175dp*scale wide. Five cards at scale 1 need 5*175 + 4*12 =
                    // 923dp, which scrolls when the column is narrower.
                    pkgList.forEach { pkg ->
                        PackageCard(
                            pkg = pkg,
                            isSelected = pkg == selected,
                            scale = scale,
                            modifier = Modifier.width(175.dp * scale),
                        ) { selected = pkg; qr = null }
                    }
                }
            }

            Spacer(Modifier.height(18.dp * scale))

            // Editing the phone clears qr for the same reason, and the Done key runs the same
            // createQr as the button.
            PhoneField(
                value = phone,
                onValueChange = { phone = it; qr = null },
                enabled = !creating,
                isError = phoneError != null,
                onDone = { createQr() },
            )

            if (phoneError != null) {
                Spacer(Modifier.height(8.dp * scale))
                Text(phoneError!!, color = OxRed, fontSize = (17 * scale).sp)
            }

            Spacer(Modifier.height(20.dp * scale))

            // The button checks only that the phone is not blank. createQr then normalizes the
            // value and reports any error through phoneError.
            PrimaryButton(
                text = "Tạo mã QR",
                enabled = selected != null && phone.isNotBlank() && !creating,
                loading = creating,
                scale = scale,
                onClick = createQr,
            )

            // The payment dialog stacks over the activation dialog, and closing it sets qr back to
            // null.
            qr?.let { r ->
                QrPaymentDialog(result = r, scale = scale, onDismiss = { qr = null })
            }
        }
    }
}

/**
 * Card chọn gói. [modifier] cho phép hàng tối đa 3 gói dùng
 * `Modifier.weight(1f).fillMaxHeight()`; cùng cha `Modifier.height(IntrinsicSize.Min)`
 * mọi card cao bằng nhau.
 */
@Composable
fun PackageCard(
    pkg: SalePackage,
    isSelected: Boolean,
    scale: Float,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same shape is used for the clip and the border, so the selection outline follows the
    // rounded corners.
    val cardShape = RoundedCornerShape(18.dp * scale)
    // Giá luôn nằm trên 1 dòng: thu nhỏ dần theo chiều rộng card.
    // Reset khi text hoặc scale đổi; chỉ thu khi tràn, không bao giờ phóng to.
    val priceText = pkg.priceText
    // The price starts at 23*scale and is applied as sp.
    val basePx = 23f * scale
    // Both states are keyed on the price text and scale, so a new package price or scale restarts
    // the fitting from the base size.
    var priceFontPx by remember(priceText, scale) { mutableFloatStateOf(basePx) }
    // ready hides the price until the fitting settles, so the overflowing sizes in between are
    // never drawn.
    var ready by remember(priceText, scale) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(cardShape)
            .background(if (isSelected) OxRedLight else OxSurface)
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) OxRed else OxBorder, cardShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp * scale, vertical = 18.dp * scale),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = pkg.name,
                color = OxTextPrimary,
                fontSize = (17 * scale).sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
            Spacer(Modifier.height(8.dp * scale))
            Text(
                text = priceText,
                color = OxRed,
                fontSize = priceFontPx.sp,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.drawWithContent { if (ready) drawContent() },
                onTextLayout = { layout ->
                    if (layout.didOverflowWidth && priceFontPx > 13f * scale) {
                        // Each overflow shrinks the size by 8%, which triggers another layout and
                        // another check. At scale 1 the size goes 23, 21.16, 19.47, 17.91, 16.48,
                        // 15.16, 13.95, 12.83 and then stops, because 12.83 is not above 13.
                        priceFontPx *= 0.92f // thu nhỏ rồi đo lại
                    } else {
                        // This also runs when the text still overflows at the lower limit, so the
                        // price is always drawn in the end, clipped if it must be.
                        ready = true // vừa khít, cho phép vẽ
                    }
                },
            )
        }
        // The check icon is moved 8dp*scale right and up, towards the card's top-right corner.
        if (isSelected) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 8.dp * scale, y = (-8).dp * scale)
                    .size(22.dp * scale),
                tint = OxRed,
            )
        }
    }
}

/**
 * Dialog hiển thị QR chuyển khoản cùng thông tin thanh toán và [note].
 */
@Composable
fun QrPaymentDialog(
    result: QrResult,
    scale: Float,
    onDismiss: () -> Unit,
    note: String = "Sau khi thanh toán được xác nhận, dùng số điện thoại này ở tab Kích hoạt.",
) {
    // Both the back gesture and a tap outside call onDismiss, the same as the close button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The frame is 91.1% of the width capped at 615dp*scale, and 90.4% of the height
            // capped at 609dp*scale. For example, at scale 1 a 600dp-wide window gives about
            // 547dp.
            val frameW = (maxWidth * 0.911f).coerceAtMost(615.dp * scale)
            val frameH = (maxHeight * 0.904f).coerceAtMost(609.dp * scale)
            // heightIn with only a max lets the column shrink to its content and grow no taller
            // than frameH.
            Column(
                modifier = Modifier
                    .width(frameW)
                    .heightIn(max = frameH)
                    .clip(RoundedCornerShape(21.dp * scale))
                    .background(OxSurface)
                    .padding(horizontal = 30.dp * scale, vertical = 21.dp * scale),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = result.pkg.name,
                    color = OxTextPrimary,
                    fontSize = (19 * scale).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(15.dp * scale))

                // The QR here is drawn at 135dp*scale. The label sizes in QrPaymentView follow the
                // same scale.
                QrPaymentView(result = result, qrSize = 135.dp * scale, scale = scale)

                Spacer(Modifier.height(20.dp * scale))

                // The note defaults to telling the user to enter this phone number on the
                // activation tab once payment is confirmed. Callers can pass their own text.
                Text(
                    text = note,
                    color = OxTextSecondaryStrong,
                    fontSize = (16 * scale).sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                Spacer(Modifier.height(17.dp * scale))
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(53.dp * scale),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OxRed, contentColor = OxSurface),
                ) {
                    Text("Đóng", fontSize = (18 * scale).sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * QR chuyển khoản bên trái; ngân hàng, số tài khoản, chủ tài khoản, số tiền
 * và nội dung chuyển khoản bên phải.
 */
@Composable
fun QrPaymentView(
    result: QrResult,
    qrSize: Dp,
    scale: Float,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val qrShape = RoundedCornerShape(12.dp)
        Box(
            modifier = Modifier
                .size(qrSize)
                .clip(qrShape)
                .border(1.dp, OxBorder, qrShape)
                .background(OxSurface),
            contentAlignment = Alignment.Center,
        ) {
            // The bitmap may be null. In that case a red message takes the QR's place inside the
            // same bordered box.
            val bmp = result.bitmap
            if (bmp != null) {
                // asImageBitmap wraps the Android bitmap so Compose can draw it, with 6dp of
                // padding inside the border.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Mã QR chuyển khoản",
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                )
            } else {
                Text("Không tải được mã QR", color = OxRed, fontSize = (16 * scale).sp, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.width(20.dp * scale))
        // weight(1f) gives the details column all the width left after the QR and the 20dp*scale
        // gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PaymentLine(label = "Ngân hàng", value = result.account.bankName, scale = scale)
            PaymentLine(label = "Số tài khoản", value = result.account.accountNo, scale = scale)
            // The account holder line appears only when the account has a name. The other four
            // lines are always shown.
            result.account.accountName?.let { PaymentLine(label = "Chủ tài khoản", value = it, scale = scale) }
            // The amount shows the package's display text, while the QR was built from its numeric
            // price.
            PaymentLine(label = "Số tiền", value = result.pkg.priceText, scale = scale)
            PaymentLine(label = "Nội dung", value = result.content, scale = scale)
        }
    }
}

/**
 * Draws one payment detail as a small grey label above its value, with 4dp*scale of space above
 * and below.
 */
@Composable
private fun PaymentLine(
    label: String,
    value: String,
    scale: Float,
) {
    Column(
        modifier = Modifier.padding(vertical = 4.dp * scale),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = OxTextSecondaryStrong, fontSize = (15 * scale).sp)
        Text(
            text = value,
            color = OxTextPrimary,
            fontSize = (17 * scale).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
