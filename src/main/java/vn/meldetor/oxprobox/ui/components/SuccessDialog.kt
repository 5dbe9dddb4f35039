package vn.meldetor.oxprobox.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.comparisons.minOf
import vn.meldetor.oxprobox.ui.theme.OxBackground
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxGreenOnline
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondary

/**
 * Pop-up thành công dùng chung cho app:
 * - Icon tròn xanh (✓) có hiệu ứng "pop" khi xuất hiện.
 * - 2 dòng chữ: [message] đậm + [detail] phụ (VD "Số dư mới: 23.260.000đ").
 * - Tùy chọn [highlight]: ô mã trích lớn (VD OTP 6 số).
 * - Đóng bằng nút "Đã hiểu" khi [autoDismissMillis] == null (bấm ra ngoài KHÔNG đóng), hoặc tự đóng
 *   sau [autoDismissMillis] ms khi [autoDismissMillis] != null.
 */
@Composable
fun SuccessDialog(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    highlight: SuccessHighlight? = null,
    autoDismissMillis: Long? = 2500,
) {
    // Animatable giữ riêng scale pop-in để chạy mượt “pop” khi dialog mount lần đầu.
    val iconScale = remember { Animatable(0.4f) }
    // The spring starts at 0.4 and, being bouncy, briefly passes 1 before settling. It runs only
    // once per showing.
    LaunchedEffect(Unit) {
        iconScale.animateTo(
            targetValue = 1f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        )
    }
    // Khi bật tự đóng: thanh đếm ngược tụt 1→0 (Animatable chạy đúng autoDismissMillis rồi
    // gọi onDismiss) → người dùng BIẾT popup sẽ tự tắt, không tưởng bị kẹt.
    val remaining = remember { Animatable(1f) }
    if (autoDismissMillis != null) {
        // Keyed on Unit, so the timer starts once and keeps the onDismiss from its first run. It
        // is not restarted if autoDismissMillis changes. If autoDismissMillis turns null, the
        // effect leaves composition and the pending call is cancelled.
        LaunchedEffect(Unit) {
            // tween takes whole milliseconds as an Int, so the Long is narrowed here. With 0 the
            // bar snaps empty and onDismiss runs at once.
            remaining.animateTo(0f, animationSpec = tween(durationMillis = autoDismissMillis.toInt(), easing = LinearEasing))
            onDismiss()
        }
    }
    // onDismiss is shared by back press, outside tap, the button and the timer. It should remove
    // the dialog, because if the dialog stays shown the timer still calls it when the bar empties.
    // usePlatformDefaultWidth = false lets the panel width below decide the size.
    Dialog(
        onDismissRequest = onDismiss,
        // Bấm ngoài chỉ đóng được khi tự đóng; có nút thì khóa để tránh bấm nhầm mất popup
        // xác nhận. Back luôn đóng.
        properties = DialogProperties(dismissOnClickOutside = autoDismissMillis != null, dismissOnBackPress = true, usePlatformDefaultWidth = false),
    ) {
        // Bọc ở GIỮA toàn màn (Alignment.Center) để TOÀN BỘ panel (icon+text+mã) CO GIÃN theo màn.
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Thang theo chiều cao màn: chuẩn 480dp, kẹp trong ×0.8…×1.4; mọi kích thước
            // bên dưới ĐỀU ×ts nên panel + icon + chữ + mã co giãn tổng thể.
            val ts = (maxHeight.value / 480f).coerceIn(0.8f, 1.4f)
            // Example: maxHeight 600dp gives ts 1.25, and with maxWidth 400dp the width is
            // min(340dp, 475dp) = 340dp. With maxHeight 360dp, 0.75 is clamped up to 0.8.
            Column(
                // Bề ngang panel: 85% màn, tối đa 380dp×ts.
                modifier = modifier
                    .width(minOf(maxWidth * 0.85f, 380.dp * ts))
                    .clip(RoundedCornerShape((24f * ts).dp))
                    .background(OxSurface)
                    // Thanh đếm ngược: viền đáy xanh, chiều rộng = remaining (chỉ khi tự đóng).
                    .drawBehind {
                        // remaining.value is read in the draw phase, so each frame of the
                        // countdown redraws the panel without recomposing it. The bar is drawn
                        // before padding and after clip, so it spans the full panel width and
                        // follows the rounded corners.
                        if (autoDismissMillis != null) {
                            val h = 4.dp.toPx() * ts
                            // The bar is anchored left and shrinks toward it. For example, a 340dp
                            // panel at remaining 0.5 shows a 170dp bar, 4dp×ts tall.
                            drawRect(OxGreenOnline, topLeft = Offset(0f, size.height - h), size = Size(size.width * remaining.value, h))
                        }
                    }
                    .padding(horizontal = (28f * ts).dp, vertical = (28f * ts).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Icon xanh tròn: Box ngoài mờ (96dp), Box trong đặc (64dp), dấu tick ở giữa.
                Box(
                    modifier = Modifier
                        .size((96f * ts).dp)
                        .scale(iconScale.value)
                        .background(GreenHalo, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The pop scale is set on the outer halo, so the inner disc and tick grow with
                    // it.
                    Box(
                        modifier = Modifier
                            .size((64f * ts).dp)
                            .background(OxGreenOnline, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // contentDescription is null because the message text carries the meaning
                        // for screen readers.
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            tint = OxSurface,
                            modifier = Modifier.size((40f * ts).dp),
                        )
                    }
                }
                Spacer(Modifier.height((18f * ts).dp))
                // Dòng 1: message đậm
                Text(
                    text = message,
                    color = OxTextPrimary,
                    fontSize = (19f * ts).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // Dòng 2 (optional): chi tiết phụ
                if (detail != null) {
                    Spacer(Modifier.height((6f * ts).dp))
                    Text(
                        text = detail,
                        color = OxTextSecondary,
                        fontSize = (13f * ts).sp,
                        textAlign = TextAlign.Center,
                        lineHeight = (19f * ts).sp,
                    )
                }
                // Optional: ô mã trích (OTP, mã GD…).
                if (highlight != null) {
                    Spacer(Modifier.height((16f * ts).dp))
                    HighlightBox(highlight = highlight, scale = ts)
                }
                // Nút "Đã hiểu" CHỈ khi không tự đóng (popup xác nhận cần người bấm). Tự đóng
                // thì KHÔNG có nút gì cả — popup tự tắt sau autoDismissMillis.
                if (autoDismissMillis == null) {
                    Spacer(Modifier.height((20f * ts).dp))

                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth().height((46f * ts).dp),
                        shape = RoundedCornerShape((12f * ts).dp),
                        colors = ButtonDefaults.buttonColors(containerColor = OxRed, contentColor = OxSurface),
                    ) {
                        Text("Đã hiểu", fontSize = (15f * ts).sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

// Nền mờ của vòng tròn check-icon (xanh rất nhạt).
private val GreenHalo = Color(0xFFE3F4E6)

/**
 * scale is the panel's ts, so the box grows with the rest. The 1dp border is left unscaled.
 */
@Composable
private fun HighlightBox(highlight: SuccessHighlight, scale: Float) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((14f * scale).dp))
            .background(OxBackground)
            .border(1.dp, OxBorder, RoundedCornerShape((14f * scale).dp))
            .padding(horizontal = (16f * scale).dp, vertical = (12f * scale).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(highlight.label, color = OxTextSecondary, fontSize = (12f * scale).sp)
        Spacer(Modifier.height((2f * scale).dp))
        Text(
            text = highlight.value,
            color = OxRed,
            fontSize = (28f * scale).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (4f * scale).sp,
        )
        // The note line and its spacer appear only when note is non-null, so the box is shorter
        // without it.
        if (highlight.note != null) {
            Spacer(Modifier.height((2f * scale).dp))
            Text(highlight.note, color = OxTextSecondary, fontSize = (12f * scale).sp, textAlign = TextAlign.Center)
        }
    }
}
