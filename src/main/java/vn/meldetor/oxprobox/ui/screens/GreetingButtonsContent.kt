/*
 * Renders the custom greeting buttons inside a column: one GreetingRow per button, with dividers
 * between rows, or a hint text when the list is empty. Each row gets callback objects bound to its
 * own button. A click sets the sound-picker target id. The switch goes through greetingToggle with
 * the store and scope. Rename and delete put the button into the shared MutableState holders that
 * the caller watches. Every size is a base dp or sp value multiplied by scale.
 */
package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.ui.theme.OxRed
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

@Composable
internal fun ColumnScope.GreetingButtonsContent(
    scale: Float,
    customButtons: State<List<CustomGreetingButton>>,
    customSoundPickerTargetId: MutableState<String?>,
    context: Context,
    coroutineScope: CoroutineScope,
    voiceGreetingStore: VoiceGreetingStore,
    renamingButton: MutableState<CustomGreetingButton?>,
    deletingButton: MutableState<CustomGreetingButton?>,
) {
    // Reading customButtons.value here makes this composable recompose when the list changes, and
    // the hint appears only while the list is empty.
    if (customButtons.value.isEmpty()) {
        Text(
            modifier =
                Modifier.padding(
                    horizontal = (18f * scale).dp,
                    vertical = (20f * scale).dp,
                ),
            text = "Chưa có nút nào. Bấm \"Thêm nút\" để tạo nút nổi phát âm thanh tuỳ chọn.",
            color = GreetingTextSecondary,
            fontSize = (16 * scale).sp,
        )
    }
    customButtons.value.forEachIndexed { index, button ->
        if (index > 0) HorizontalDivider(color = OxBorder)
        GreetingRow(
            label = button.label,
            icon = Icons.Outlined.TouchApp,
            // An unparsable colour string falls back to the theme red.
            tint =
                runCatching {
                    Color(AndroidColor.parseColor(button.colorHex))
                }.getOrDefault(OxRed),
            uri = button.uri,
            checked = button.overlayEnabled,
            scale = scale,
            // Opens the sound picker for this button.
            onClick = CustomButtonPickerAction(button, customSoundPickerTargetId),
            onCheckedChange =
                greetingToggle(
                    customButton = button,
                    context = context,
                    coroutineScope = coroutineScope,
                    voiceGreetingStore = voiceGreetingStore,
                    customButtons = customButtons,
                ),
            onRename = RenameButtonAction(button, renamingButton),
            onDelete = DeleteButtonAction(button, deletingButton),
        )
    }
}
