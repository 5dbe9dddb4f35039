package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vn.meldetor.oxprobox.ui.theme.OxBorder
import vn.meldetor.oxprobox.voicegreeting.GreetingKind
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

/**
 * Content of the greeting group: the boot music ("Nhạc khởi động"), "Lên xe" and "Xuống xe" rows,
 * separated by dividers. Each row opens the sound picker for its target and has a switch that
 * enables or disables its playback.
 */
internal class VoiceGreetingContent(
    private val bootMusicUri: State<String>,
    private val bootMusicEnabled: State<Boolean>,
    private val helloUri: State<String>,
    private val helloEnabled: State<Boolean>,
    private val goodbyeUri: State<String>,
    private val goodbyeEnabled: State<Boolean>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val voiceGreetingStore: VoiceGreetingStore,
    private val pickerDialogTarget: MutableState<SoundPickerTarget?>,
    private val scale: Float,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Picker callbacks are remembered so the same instance is reused across recompositions;
        // each is built once and captures pickerDialogTarget from that first pass, so a later,
        // different state object would not be seen.
        val onPickBootMusic = remember { PickBootMusic(pickerDialogTarget) }
        GreetingRow(
            label = "Nhạc khởi động",
            icon = Icons.Outlined.PowerSettingsNew,
            tint = null,
            uri = bootMusicUri.value,
            checked = bootMusicEnabled.value,
            scale = scale,
            onClick = onPickBootMusic,
            onCheckedChange = { on: Boolean ->
                coroutineScope.launch { saveBootMusicEnabled(voiceGreetingStore, on) }
            },
        )
        // Dividers sit only between rows, never before the first or after the last.
        HorizontalDivider(color = OxBorder)
        // Each row remembers its own callback, so the three are never swapped.
        val onPickHello = remember { { pickerDialogTarget.value = SoundPickerTarget.HELLO } }
        // Unlike the boot music switch, which launches a store write directly, this switch goes
        // through setKindEnabled with the HELLO kind.
        GreetingRow(
            label = "Lên xe",
            icon = Icons.AutoMirrored.Outlined.Login,
            tint = null,
            uri = helloUri.value,
            checked = helloEnabled.value,
            scale = scale,
            onClick = onPickHello,
            onCheckedChange = { on: Boolean ->
                context.setKindEnabled(coroutineScope, voiceGreetingStore, GreetingKind.HELLO, on)
            },
        )
        HorizontalDivider(color = OxBorder)
        val onPickGoodbye = remember { { pickerDialogTarget.value = SoundPickerTarget.GOODBYE } }
        GreetingRow(
            label = "Xuống xe",
            icon = Icons.AutoMirrored.Outlined.Logout,
            tint = null,
            uri = goodbyeUri.value,
            checked = goodbyeEnabled.value,
            scale = scale,
            onClick = onPickGoodbye,
            onCheckedChange = { on: Boolean ->
                context.setKindEnabled(coroutineScope, voiceGreetingStore, GreetingKind.GOODBYE, on)
            },
        )
    }
}
