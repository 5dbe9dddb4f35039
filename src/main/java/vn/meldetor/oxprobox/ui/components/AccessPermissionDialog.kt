/*
 * Shows a dialog that lists six device access requirements, each with whether it is currently
 * granted, and lets the user jump to the matching system settings screen. readAccessItems takes a
 * fresh snapshot of every grant state, and AccessPermissionDialog stores it in Compose state and
 * replaces it on every ON_RESUME, so changes made in settings show up on return. Each AccessItem
 * is drawn by AccessCard, whose button is active only while ungranted. openSettings builds the
 * item's intent lazily and falls back to the app details screen when no activity can handle it.
 */
package vn.meldetor.oxprobox.ui.components

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import vn.meldetor.oxprobox.R
import vn.meldetor.oxprobox.filesharing.HotspotAccessibilityService
import vn.meldetor.oxprobox.ui.theme.OxGreenOnline
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondaryStrong

/**
 * Internal rather than private so other files in this module can reuse the secondary text colour.
 * AccessCard uses it for the description line.
 */
internal val AccessTextSecondary = OxTextSecondaryStrong
private val AccessCardBorder = Color(0xFFD6D6DC)

@Composable
fun AccessPermissionDialog(scale: Float, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The initial snapshot is read once, inside remember. Later updates come only from reassigning
    // this state, which recomposes the dialog with the new grant flags.
    var items by remember { mutableStateOf(readAccessItems(context)) }

    // Re-read the grant state every time the dialog comes back to the foreground,
    // e.g. after the user flips a toggle in the system settings screen.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner disposes the old observer and registers a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // This builds a new list rather than mutating the old one, so the state change is
                // seen and granted is recomputed.
                items = readAccessItems(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the dialog leaves composition stops resumes from writing into
        // state that is no longer shown.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // This counts granted rows. For example, if fine location, GPS, notifications and overlay are
    // on, it gives 4 of the 6 items.
    val granted = items.count { it.granted }

    // With usePlatformDefaultWidth off, the window is not capped at the platform dialog width. The
    // full-size box then centres the content itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            AccessPermissionDialogContent(scale, onDismiss, granted, items, context)
        }
    }
}

/** One access requirement: its grant state and the settings screen that grants it. */
data class AccessItem(
    val icon: Int,
    val title: String,
    val description: String,
    val granted: Boolean,
    val settingsIntent: (Context) -> Intent,
)

/** The dialog's card: title, how many items are granted, a close control and one AccessCard per item. */
@Composable
internal fun BoxWithConstraintsScope.AccessPermissionDialogContent(
    scale: Float,
    onDismiss: () -> Unit,
    granted: Int,
    items: List<AccessItem>,
    context: Context,
) {
    Column(
        modifier = Modifier
            .widthIn(max = (1000 * scale).dp)
            .fillMaxWidth(0.92f)
            .heightIn(max = maxHeight * 0.92f)
            .clip(RoundedCornerShape((20 * scale).dp))
            .background(OxSurface)
            .verticalScroll(rememberScrollState())
            .padding((24 * scale).dp),
        verticalArrangement = Arrangement.spacedBy((14 * scale).dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Quyền truy cập", color = OxTextPrimary, fontSize = (22 * scale).sp, fontWeight = FontWeight.Bold)
                Text("Đã cấp $granted/${items.size} quyền", color = OxTextSecondary, fontSize = (16 * scale).sp)
            }
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Đóng",
                tint = OxTextSecondary,
                modifier = Modifier.size((28 * scale).dp).clickable(onClick = onDismiss),
            )
        }
        // Two cards a row, in the order readAccessItems returns them.
        items.chunked(2).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy((14 * scale).dp)) {
                rowItems.forEach { item ->
                    AccessCard(item, scale, onGrant = { openSettings(context, item) }, modifier = Modifier.weight(1f))
                }
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
internal fun AccessCard(
    item: AccessItem,
    scale: Float,
    onGrant: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All sizes are multiplied by scale. For example, scale 1.5 gives 24dp corners and a 90dp
    // icon, but the 1.5dp border width is not scaled.
    val shape = RoundedCornerShape((16 * scale).dp)
    Row(
        modifier = modifier
            .clip(shape)
            .border(1.5.dp, AccessCardBorder, shape)
            .padding(horizontal = (16 * scale).dp, vertical = (16 * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(item.icon),
            contentDescription = null,
            modifier = Modifier.size((60 * scale).dp),
        )
        Spacer(Modifier.width((14 * scale).dp))
        // Weight 1 makes the text column take whatever width the icon and button leave, so the
        // button stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = OxTextPrimary,
                fontSize = (18 * scale).sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height((6 * scale).dp))
            Text(
                text = item.description,
                color = AccessTextSecondary,
                fontSize = (16 * scale).sp,
                lineHeight = (22 * scale).sp,
            )
        }
        Spacer(Modifier.width((10 * scale).dp))
        // The item's grant flag picks the label text together with its colour: green when granted,
        // red otherwise.
        val (label, color) = if (item.granted) "Đã cấp" to OxGreenOnline else "Cấp quyền" to OxRed
        // The modifier order matters. Clipping to a 50 percent pill comes before the background
        // and click handler, so both stay inside the pill, and padding comes last so the whole
        // padded pill is tappable. A granted item gets no click handler, so tapping it does
        // nothing.
        Text(
            text = label,
            color = OxSurface,
            fontSize = (16 * scale).sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(color)
                .then(if (item.granted) Modifier else Modifier.clickable(onClick = onGrant))
                .padding(horizontal = (16 * scale).dp, vertical = (9 * scale).dp),
        )
    }
}

/**
 * This opens the app's own details page. It is the settings target for both location rows and the
 * fallback in openSettings.
 */
internal fun appDetailsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

private fun isPermissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Each call reads every grant state from the system at that moment and returns the items in a
 * fixed order. The settings intents are lambdas, so no intent is built until the user taps.
 */
private fun readAccessItems(context: Context): List<AccessItem> {
    // getSystemService can return null here. The GPS row compares with == true, so a missing
    // manager counts as not granted.
    val locationManager = context.getSystemService(LocationManager::class.java)
    return listOf(
        AccessItem(
            icon = R.drawable.ic_perm_location,
            title = "Vị trí chính xác",
            description = "Theo dõi hành trình của xe",
            granted = isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION),
            settingsIntent = { appDetailsIntent(it) },
        ),
        AccessItem(
            icon = R.drawable.ic_perm_background,
            title = "Vị trí khi chạy nền",
            description = "Chọn \"Luôn cho phép\" trong mục Vị trí",
            granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            settingsIntent = { appDetailsIntent(it) },
        ),
        AccessItem(
            icon = R.drawable.ic_perm_gps,
            title = "GPS / Độ chính xác vị trí",
            description = "Bật dịch vụ vị trí của máy",
            granted = locationManager?.let { LocationManagerCompat.isLocationEnabled(it) } == true,
            settingsIntent = { Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) },
        ),
        AccessItem(
            icon = R.drawable.ic_perm_notification,
            title = "Thông báo",
            description = "Trạng thái theo dõi, yêu cầu gửi file",
            granted = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            settingsIntent = {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, it.packageName)
            },
        ),
        AccessItem(
            icon = R.drawable.ic_perm_overlay,
            title = "Hiển thị trên ứng dụng khác",
            description = "Tự mở app khi có yêu cầu gửi file",
            granted = Settings.canDrawOverlays(context),
            settingsIntent = {
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${it.packageName}"))
            },
        ),
        AccessItem(
            icon = R.drawable.ic_menu_access,
            title = "Trợ năng",
            description = "Bật/tắt Wi-Fi hotspot trên máy không có API hệ thống",
            granted = HotspotAccessibilityService.isAvailable(),
            settingsIntent = { Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS) },
        ),
    )
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Only
 * ActivityNotFoundException from the item's own intent is caught and redirected to the app details
 * screen.
 */
internal fun openSettings(context: Context, item: AccessItem) {
    try {
        context.startActivity(item.settingsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(appDetailsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
