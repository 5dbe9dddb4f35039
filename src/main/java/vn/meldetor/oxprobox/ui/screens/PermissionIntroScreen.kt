/*
 * Jetpack Compose screen shown before the app asks for its permissions: it lists six permissions,
 * each with an icon, a bold title and a short reason, and offers one button that hands control
 * back through onContinue. PermissionIntroScreen measures the available height once and turns it
 * into a single scale factor. It passes that factor down to PermissionIntroContent and
 * PermissionRow, which multiply every size, gap and font by it, so the whole layout grows or
 * shrinks together. No state is kept here; the caller decides what happens after the button is
 * pressed.
 */
package vn.meldetor.oxprobox.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vn.meldetor.oxprobox.R
import vn.meldetor.oxprobox.ui.theme.OxBackground
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondary

/**
 * One entry in the grid. icon must be a drawable resource id, because PermissionRow passes it to
 * painterResource.
 */
private data class PermissionItem(
    @DrawableRes val icon: Int,
    val title: String,
    val reason: String
)

/**
 * Order here is the display order: chunked(2) fills the grid left to right, two per row, so these
 * six entries form three full rows.
 */
private val PERMISSION_ITEMS = listOf(
    PermissionItem(R.drawable.ic_perm_location, "Vị trí chính xác",
        "Xác định vị trí xe để theo dõi hành trình. Hãy chọn \"Vị trí chính xác\"."),
    PermissionItem(R.drawable.ic_perm_background, "Vị trí khi chạy nền",
        "Tiếp tục ghi nhận vị trí khi app không mở trên màn hình. Hãy chọn \"Luôn cho phép\"."),
    PermissionItem(R.drawable.ic_perm_gps, "Bật GPS / Độ chính xác vị trí",
        "Cần bật để nhận được vị trí, nếu đang tắt hệ thống sẽ hỏi bật."),
    PermissionItem(R.drawable.ic_perm_notification, "Thông báo",
        "Hiện trạng thái theo dõi vị trí và yêu cầu gửi file từ điện thoại."),
    PermissionItem(R.drawable.ic_perm_overlay, "Hiển thị trên ứng dụng khác",
        "Tự mở app khi có yêu cầu gửi file. Hãy bật công tắc cho MELDETOR rồi quay lại."),
    PermissionItem(R.drawable.ic_menu_access, "Trợ năng",
        "Bật/tắt Wi-Fi hotspot từ điện thoại. Trong Cài đặt Trợ năng, chọn MELDETOR và bật lên.")
)

@Composable
fun PermissionIntroScreen(onContinue: () -> Unit, modifier: Modifier = Modifier) {
    /**
     * The solid theme colour sits under the cropped background image.
     */
    Box(modifier = modifier.fillMaxSize().background(OxBackground)) {
        // contentDescription is null, so accessibility services treat the image as decoration.
        Image(
            painter = painterResource(R.drawable.bg_home),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // BoxWithConstraints exposes maxHeight, which the scale below is derived from.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Dividing Dp by Dp gives a plain Float, then clamped: a 360dp-tall window gives 0.75,
            // raised to 0.8; 600dp gives 1.25; 800dp gives about 1.67, capped at 1.4.
            val scale = (maxHeight / 480.dp).coerceIn(0.8f, 1.4f)
            PermissionIntroContent(onContinue = onContinue, scale = scale)
        }
    }
}

@Composable
private fun PermissionIntroContent(onContinue: () -> Unit, scale: Float) {
    // At scale 1 the row is at most 1000dp wide, with 32dp side padding and a 40dp gap between the
    // two columns.
    Row(
        modifier = Modifier
            .widthIn(max = 1000.dp * scale)
            .fillMaxHeight()
            .padding(horizontal = 32.dp * scale, vertical = 20.dp * scale),
        horizontalArrangement = Arrangement.spacedBy(40.dp * scale),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left column: shield icon flush left, action button at bottom
        Column(
            modifier = Modifier.width(280.dp * scale),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Image(
                painter = painterResource(R.drawable.ic_perm_shield),
                contentDescription = null,
                modifier = Modifier.size(120.dp * scale)
            )
            Spacer(Modifier.height(18.dp * scale))
            // Font sizes are scaled with the same factor, and sp values still follow the user's
            // system font-size setting on top of that.
            Text(
                text = "Cấp quyền cho MELDETOR",
                color = OxTextPrimary,
                fontSize = (22 * scale).sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp * scale))
            Text(
                text = "Để hoạt động đầy đủ, ứng dụng cần các quyền bên cạnh. " +
                    "Sau khi bấm Tiếp tục, hệ thống sẽ lần lượt hỏi từng quyền.",
                color = OxTextSecondary,
                fontSize = (13 * scale).sp,
                lineHeight = (20 * scale).sp
            )
            Spacer(Modifier.height(22.dp * scale))
            // fillMaxWidth makes the button as wide as the left column, which is 280dp at scale 1.
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().height(46.dp * scale),
                shape = RoundedCornerShape(12.dp * scale),
                colors = ButtonDefaults.buttonColors(containerColor = OxRed)
            ) {
                Text(
                    text = "Tiếp tục",
                    fontSize = (16 * scale).sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Right column: permission items in a 2-column grid
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(22.dp * scale),
            horizontalAlignment = Alignment.Start
        ) {
            // Splits the list into pairs, so each pair becomes one row of the grid; a final row
            // may hold a single item.
            PERMISSION_ITEMS.chunked(2).forEach { rowItems ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(28.dp * scale),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) gives both items in a row equal shares of the width.
                    rowItems.forEach { item ->
                        PermissionRow(item, scale, modifier = Modifier.weight(1f))
                    }
                    // With a lone item, an equal-weight spacer holds its place so that item keeps
                    // half the width instead of stretching across the row.
                    if (rowItems.size == 1) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Draws one grid cell: a 68dp icon (scaled) beside a title and its reason text. The caller
 * supplies the width through modifier.
 */
@Composable
private fun PermissionRow(
    item: PermissionItem,
    scale: Float,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a fixed size, so the text column gets whatever width is left in the cell
        // and wraps inside it.
        Image(
            painter = painterResource(item.icon),
            contentDescription = null,
            modifier = Modifier.size(68.dp * scale)
        )
        Spacer(Modifier.width(14.dp * scale))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.title,
                color = OxTextPrimary,
                fontSize = (15 * scale).sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp * scale))
            Text(
                text = item.reason,
                color = OxTextSecondary,
                fontSize = (12 * scale).sp,
                lineHeight = (18 * scale).sp
            )
        }
    }
}
