/*
 * Shows a centred modal that asks whether to accept an incoming file transfer, with a one-second
 * countdown next to the question. The composable keeps two pieces of remembered state. One is the
 * seconds left, which a coroutine ticks down and the countdown label reads. The other is a flag
 * that the buttons and the dismiss handler set through the local respond function. When the
 * countdown reaches zero, the coroutine calls onExpired only if that flag is still false, so an
 * answer given in time suppresses expiry; the composable never removes itself, leaving that to its
 * host.
 */
package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.ui.theme.OxRedBorder
import vn.meldetor.oxprobox.ui.theme.OxSurface
import vn.meldetor.oxprobox.ui.theme.OxTextPrimary
import vn.meldetor.oxprobox.ui.theme.OxTextSecondary

/**
 * Modal asking the user to accept or reject a file transfer requested by a phone.
 *
 * Counts down from [initialExpiresIn] seconds and calls [onExpired] when the
 * countdown ends without an answer. [onRespond] is called at most once, with the
 * first answer given (dismissing the dialog counts as a rejection).
 */
@Composable
fun FileShareRequestDialog(
    initialExpiresIn: Long,
    onRespond: (Boolean) -> Unit,
    onExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A negative initialExpiresIn becomes 0, so the loop below is skipped and onExpired runs right
    // after first composition. Because remember has no key, a later change to initialExpiresIn
    // does not restart the count.
    var secondsLeft by remember { mutableLongStateOf(initialExpiresIn.coerceAtLeast(0)) }
    var responded by remember { mutableStateOf(false) }

    // Only the first answer is reported.
    fun respond(accepted: Boolean) {
        if (responded) return
        responded = true
        onRespond(accepted)
    }

    // Keyed on Unit, the coroutine starts once when the dialog enters composition and is cancelled
    // if the dialog leaves, in which case onExpired is not called. Each iteration waits at least
    // one second, so initialExpiresIn = 3 shows 3, 2, 1, 0 and expires after roughly three
    // seconds. Answering does not stop the loop; it only changes the check after it.
    LaunchedEffect(Unit) {
        while (secondsLeft > 0) {
            delay(1_000)
            secondsLeft -= 1
        }
        // The flag is read only after the countdown, so a respond call made at any point before
        // zero takes precedence over expiry.
        if (!responded) onExpired()
    }

    // Platform default width is turned off so that the width computed below is used instead of the
    // window's standard dialog width.
    Dialog(
        onDismissRequest = { respond(false) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Uses 85% of the available width, capped at 420dp: a 400dp screen gives 340dp, while
            // a 600dp screen would give 510dp and is capped to 420dp.
            val dialogWidth = (maxWidth * 0.85f).coerceAtMost(420.dp)
            // The caller's modifier comes first in the chain, so anything it adds is applied
            // before the width, clip, background and padding set here.
            Column(
                modifier
                    .width(dialogWidth)
                    .clip(RoundedCornerShape(20.dp))
                    .background(OxSurface)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is decorative because the title and message carry the meaning, so it
                // has no content description.
                Icon(
                    imageVector = Icons.Outlined.FileUpload,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = OxRed,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Yêu cầu gửi file",
                    color = OxTextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Một điện thoại đang yêu cầu gửi file lên Box này. Bạn có đồng ý không?",
                    color = OxTextSecondary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                // Reads the secondsLeft state, so this label recomposes on every tick of the
                // countdown.
                Text(
                    text = "Tự động từ chối sau ${secondsLeft}s",
                    color = OxTextSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight 1f, so they split the row width equally after the
                    // 12dp gap.
                    OutlinedButton(
                        onClick = { respond(false) },
                        modifier = Modifier.weight(1f),
                        border = BorderStroke(1.dp, OxRedBorder),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = OxRed),
                    ) { Text("Từ chối") }
                    Button(
                        onClick = { respond(true) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = OxRed,
                            contentColor = OxSurface,
                        ),
                    ) { Text("Đồng ý") }
                }
            }
        }
    }
}
