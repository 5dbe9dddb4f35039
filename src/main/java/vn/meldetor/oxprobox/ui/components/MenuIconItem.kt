package vn.meldetor.oxprobox.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondary

/**
 * MenuIconItem - Widget hình ảnh kèm nhãn, xử lý trạng thái Khóa/Mở khóa.
 */
@Composable
fun MenuIconItem(
    @DrawableRes iconRes: Int,
    label: String,
    onClick: () -> Unit,
    iconSize: Dp,
    modifier: Modifier = Modifier,
    /** Khi true: icon được vẽ mờ và hiển thị huy hiệu khóa — chạm vẫn gọi onClick. */
    locked: Boolean = false
) {
    // Clickable comes before padding, so the touch area includes the vertical padding (2% of
    // iconSize, e.g. 2dp for a 100dp icon). Clicks are not disabled when locked, so the caller
    // must handle locked taps.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = iconSize * 0.02f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // --- KHU VỰC ICON ---
        // Icon gốc được làm mờ khi locked, kèm huy hiệu khóa ở góc trên-phải.
        Box(modifier = Modifier.size(iconSize)) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier
                    .size(iconSize)
                    .alpha(if (locked) 0.4f else 1.0f)
            )
            // Drawn after the Image because Box stacks children in order, which puts the badge on
            // top of the icon.
            if (locked) {
                // The badge sits inside the icon-sized Box, so it overlaps the icon corner without
                // enlarging the layout. For a 100dp icon it is 30dp with a 2dp surface-coloured
                // ring.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(iconSize * 0.3f)
                        .background(OxTextSecondary, CircleShape)
                        .border(iconSize * 0.02f, OxSurface, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // A 16dp glyph in a 30dp badge leaves a margin inside the ring. This is the
                    // only content description, so screen readers announce the locked state here.
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = "Chưa có trong gói",
                        modifier = Modifier.size(iconSize * 0.16f),
                        tint = OxSurface
                    )
                }
            }
        }

        // Khoảng cách nhỏ (4% icon) để chữ "sát" lên logo
        Spacer(modifier = Modifier.height(iconSize * 0.04f))

        // --- KHU VỰC CHỮ ---
        // Text một dòng, dùng dấu 3 chấm (...) nếu quá dài
        Text(
            text = label,
            color = if (locked) OxTextSecondary else OxTextPrimary,
            fontSize = (iconSize.value * 0.12f).sp, // 12% kích thước icon
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = (iconSize.value * 0.14f).sp, // Thu gọn line-height để sát nhau hơn
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
