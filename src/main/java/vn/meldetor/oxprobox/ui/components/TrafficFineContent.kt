package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import vn.meldetor.oxprobox.network.TrafficFineData
import vn.meldetor.oxprobox.network.TrafficViolation
import vn.meldetor.oxprobox.ui.theme.OxBackground
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxGreenOnline
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondaryStrong

private val PendingColor = Color(0xFFE65100)
private val CHECKED_AT_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm dd/MM/yyyy")
/**
 * Every size in this file is multiplied by scale, except the 2dp and 1dp border widths, which stay
 * fixed.
 */
private val SUMMARY_PANE_WIDTH: Dp = 300.dp
private val TWO_COLUMN_MIN_WIDTH: Dp = 600.dp
/**
 * Strips a leading code from the behavior text: a digit, then digits, lowercase letters, "đ" or
 * dots, then whitespace. For example, "5a.1 Vượt đèn đỏ" shows as "Vượt đèn đỏ". Uppercase letters
 * end the match, and a code with no whitespace after it is left in place.
 */
private val BEHAVIOR_CODE_PREFIX = Regex("^[0-9][0-9a-z\u0111.]*\\s+")

/**
 * Traffic-fine lookup popup: a centered dialog-style panel. Loading / error states render as a
 * centered message; on success a left column shows the total + processed / unprocessed summary and a
 * right column shows the violation list (one card per row on narrow panels).
 */
@Composable
fun TrafficFineDialog(
    state: TrafficFineState,
    scale: Float,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false so the dialog is not held to the platform's fixed width.
    // dismissOnBackPress / dismissOnClickOutside stay on (the defaults).
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Row(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(22.dp)).background(OxBackground),
            ) {
                // In Loaded the summary keeps a fixed width and the list takes the rest of the row
                // through its weight.
                when (state) {
                    is TrafficFineState.Loading -> LoadingView(scale)
                    is TrafficFineState.Error -> ErrorView(state.message, scale, onRetry)
                    is TrafficFineState.Loaded -> {
                        SummaryPane(state.data, scale)
                        Box(Modifier.weight(1f).fillMaxHeight()) { ViolationList(state.data, scale) }
                    }
                }
            }
        }
    }
}

/** Left column: "Tra cứu phạt nguội", the plate badge, last-updated time, and the count summary. */
@Composable
private fun SummaryPane(data: TrafficFineData?, scale: Float) {
    Column(
        modifier = Modifier
            .width(SUMMARY_PANE_WIDTH * scale)
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .padding(25.dp * scale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Tra cứu phạt nguội",
            color = OxTextPrimary,
            fontSize = 22.sp * scale,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp * scale,
        )
        // With null data only the title is shown.
        if (data != null) {
            Spacer(Modifier.height(15.dp * scale))
            // The plate badge is left out when there is no displayPlate.
            data.displayPlate?.let { plate ->
                Text(
                    plate,
                    color = OxTextPrimary,
                    fontSize = 24.sp * scale,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp * scale))
                        .background(OxSurface)
                        .border(2.dp, OxTextPrimary, RoundedCornerShape(10.dp * scale))
                        .padding(horizontal = 15.dp * scale, vertical = 5.dp * scale),
                )
            }
            // The spacer sits inside the let, so an unparseable time leaves no empty gap.
            checkedAtText(data.checkedAt)?.let { time ->
                Spacer(Modifier.height(8.dp * scale))
                Text("Cập nhật lúc $time", color = OxTextSecondaryStrong, fontSize = 16.sp * scale)
            }
            Spacer(Modifier.height(20.dp * scale))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp * scale)) {
                // The counts are shown as received. Nothing checks that they add up to the total.
                StatRow("Tổng vi phạm", data.violationCount, OxTextPrimary, scale)
                StatRow("Chưa xử phạt", data.unprocessedCount, OxRed, scale)
                StatRow("Đã xử phạt", data.processedCount, OxGreenOnline, scale)
            }
        }
    }
}

@Composable
private fun StatRow(label: String, value: Int, color: Color, scale: Float) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp * scale))
            .background(OxSurface)
            .padding(horizontal = 18.dp * scale, vertical = 12.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = OxTextSecondaryStrong,
            fontSize = 17.sp * scale,
            modifier = Modifier.weight(1f),
        )
        Text(value.toString(), color = color, fontSize = 26.sp * scale, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LoadingView(scale: Float) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(40.dp * scale), color = OxRed)
        Spacer(Modifier.height(15.dp * scale))
        Text("Đang tra cứu...", color = OxTextSecondaryStrong, fontSize = 18.sp * scale)
    }
}

@Composable
private fun ErrorView(message: String, scale: Float, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(30.dp * scale),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(50.dp * scale),
            tint = OxRed,
        )
        Spacer(Modifier.height(12.dp * scale))
        Text(
            message,
            color = OxTextPrimary,
            fontSize = 19.sp * scale,
            lineHeight = 28.sp * scale,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 520.dp * scale),
        )
        Spacer(Modifier.height(22.dp * scale))
        // Retry only calls onRetry and leaves the dialog open. The new state decides what shows
        // next.
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = OxRed, contentColor = OxSurface),
            shape = RoundedCornerShape(15.dp * scale),
            contentPadding = PaddingValues(horizontal = 32.dp * scale, vertical = 12.dp * scale),
        ) { Text("Thử lại", fontSize = 18.sp * scale, fontWeight = FontWeight.SemiBold) }
    }
}

/** Right column: either a "no violations" state or the list of violation cards (default scroll). */
@Composable
private fun ViolationList(data: TrafficFineData, scale: Float) {
    if (data.violations.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(70.dp * scale), tint = OxGreenOnline)
            Spacer(Modifier.height(12.dp * scale))
            Text("Không có vi phạm phạt nguội", color = OxTextPrimary, fontSize = 21.sp * scale, fontWeight = FontWeight.Bold)
        }
        // Returns early so the empty-state message replaces the list entirely.
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Two cards per row once the panel is at least TWO_COLUMN_MIN_WIDTH wide; one per row below.
        val columns = if (maxWidth >= TWO_COLUMN_MIN_WIDTH * scale) 2 else 1
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 25.dp * scale, top = 28.dp * scale, end = 25.dp * scale, bottom = 25.dp * scale),
            verticalArrangement = Arrangement.spacedBy(12.dp * scale),
        ) {
            Text("Danh sách vi phạm", color = OxTextPrimary, fontSize = 20.sp * scale, fontWeight = FontWeight.Bold)
            // chunked needs a positive size, and columns is always 1 or 2 here. With 5 violations
            // and 2 columns the rows hold 2, 2 and 1 cards.
            for (rowItems in data.violations.chunked(columns)) {
                // IntrinsicSize.Min so the cards in a row stretch to one shared height.
                // Weighted spacers pad a partial last row so its cards keep the same width.
                Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp * scale), verticalAlignment = Alignment.Top) {
                    for (v in rowItems) {
                        ViolationCard(v, scale, modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                    // With 2 columns and a last row of 1 card, one spacer takes the empty slot.
                    repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun ViolationCard(v: TrafficViolation, scale: Float, modifier: Modifier = Modifier) {
    // status text from the data overrides the fallback label, while the colour comes only from
    // resolutionStatus. Any other value, including null, gets the pending colour.
    val (badgeColor, badgeText) = when (v.resolutionStatus) {
        "unprocessed" -> OxRed to (v.status ?: "Chưa xử phạt")
        "processed" -> OxGreenOnline to (v.status ?: "Đã xử phạt")
        else -> PendingColor to (v.status ?: "Chưa rõ trạng thái")
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp * scale))
            .border(1.dp, OxBorder, RoundedCornerShape(18.dp * scale))
            .padding(18.dp * scale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Status badge + time on one row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                badgeText,
                color = OxSurface,
                fontSize = 16.sp * scale,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(badgeColor)
                    .padding(horizontal = 12.dp * scale, vertical = 5.dp * scale),
            )
            // The weighted spacer pushes the time to the right edge of the badge row.
            Spacer(Modifier.weight(1f))
            // inline drops the top padding so the time lines up with the badge.
            v.time?.let { InfoLine(Icons.Outlined.Schedule, it, scale, inline = true) }
        }
        v.behavior?.let { beh ->
            Spacer(Modifier.height(10.dp * scale))
            Text(
                beh.replace(BEHAVIOR_CODE_PREFIX, ""),
                color = OxTextPrimary,
                fontSize = 19.sp * scale,
                fontWeight = FontWeight.SemiBold,
            )
        }
        v.location?.let { InfoLine(Icons.Outlined.LocationOn, it, scale) }
        // The agency is prefixed with a label, while the other info lines show their raw values.
        v.resolutionAgency?.let { InfoLine(Icons.Outlined.AccountBalance, "Nơi giải quyết: $it", scale) }
        v.resolutionPhone?.let { InfoLine(Icons.Outlined.Phone, it, scale) }
    }
}

/** A small icon + text line used for a violation card's time / location / agency / phone rows. */
@Composable
private fun InfoLine(icon: ImageVector, text: String, scale: Float, inline: Boolean = false) {
    Row(modifier = if (inline) Modifier else Modifier.padding(top = 8.dp * scale), verticalAlignment = Alignment.Top) {
        // The 1dp offset, scaled, lines the icon up with the first line of text, since the row
        // aligns to the top when the text wraps.
        Box(Modifier.padding(top = (1.dp) * scale)) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp * scale), tint = OxTextSecondaryStrong)
        }
        Spacer(Modifier.width(8.dp * scale))
        Text(text, color = OxTextSecondaryStrong, fontSize = 17.sp * scale)
    }
}

/** ISO-8601 instant → ``HH:mm dd/MM/yyyy`` in the device's zone, or `null` if it can't be parsed. */
private fun checkedAtText(checkedAt: String?): String? = checkedAt?.let {
    // Any parse failure becomes null, so the caller drops the whole "Cập nhật lúc" line instead of
    // failing. The 24-hour time is rendered in the device's current zone.
    runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()).format(CHECKED_AT_FORMAT) }.getOrNull()
}
