package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
private class VoiceGreetingContent(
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
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        p1: ColumnScope,
        p2: Composer,
        p3: Int
    ) {
        // When the composer may skip this group, its previous content is kept; returning before
        // the trace start keeps trace events paired.
        if ((p3 and 0x51) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1774622094,
                p3,
                -1,
                "vn.meldetor.oxprobox.ui.screens.VoiceGreetingPane.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:1441)"
            )
        }
        // Picker callbacks are remembered so the same instance is reused across recompositions
        p2.startReplaceableGroup(1248318667)
        // Composer.Empty marks a slot with nothing stored yet, so each lambda is built once; it
        // captures pickerDialogTarget from that first pass, so a later, different state object
        // would not be seen.
        var onPickBootMusic = p2.rememberedValue()
        if (onPickBootMusic === Composer.Empty) {
            onPickBootMusic = { pickerDialogTarget.value = SoundPickerTarget.BOOT_MUSIC }
            p2.updateRememberedValue(onPickBootMusic)
        }
        p2.endReplaceableGroup()
        // rememberedValue returns an untyped value, so the stored lambda is cast back to its
        // function type.
        @Suppress("UNCHECKED_CAST")
        GreetingRow(
            "Nhạc khởi động",
            Icons.Outlined.PowerSettingsNew,
            null,
            bootMusicUri.value,
            bootMusicEnabled.value,
            scale,
            onPickBootMusic as () -> Unit,
            { on: Boolean ->
                coroutineScope.launch { voiceGreetingStore.setBootMusicEnabled(on) }
            },
            null,
            null,
            p2,
            1573254,
            768
        )
        // Dividers sit only between rows, never before the first or after the last.
        HorizontalDivider(null, 0.0f, OxBorder, p2, 0x180, 3)
        // Each row uses its own group key, so the three remembered callbacks keep separate slots
        // and are never swapped.
        p2.startReplaceableGroup(1248336678)
        var onPickHello = p2.rememberedValue()
        if (onPickHello === Composer.Empty) {
            onPickHello = { pickerDialogTarget.value = SoundPickerTarget.HELLO }
            p2.updateRememberedValue(onPickHello)
        }
        p2.endReplaceableGroup()
        // Unlike the boot music switch, which launches a store write directly, this switch goes
        // through setKindEnabled with the HELLO kind.
        @Suppress("UNCHECKED_CAST")
        GreetingRow(
            "Lên xe",
            Icons.AutoMirrored.Outlined.Login,
            null,
            helloUri.value,
            helloEnabled.value,
            scale,
            onPickHello as () -> Unit,
            { on: Boolean ->
                context.setKindEnabled(coroutineScope, voiceGreetingStore, GreetingKind.HELLO, on)
            },
            null,
            null,
            p2,
            1573254,
            768
        )
        HorizontalDivider(null, 0.0f, OxBorder, p2, 0x180, 3)
        p2.startReplaceableGroup(1248353800)
        var onPickGoodbye = p2.rememberedValue()
        if (onPickGoodbye === Composer.Empty) {
            onPickGoodbye = { pickerDialogTarget.value = SoundPickerTarget.GOODBYE }
            p2.updateRememberedValue(onPickGoodbye)
        }
        p2.endReplaceableGroup()
        @Suppress("UNCHECKED_CAST")
        GreetingRow(
            "Xuống xe",
            Icons.AutoMirrored.Outlined.Logout,
            null,
            goodbyeUri.value,
            goodbyeEnabled.value,
            scale,
            onPickGoodbye as () -> Unit,
            { on: Boolean ->
                context.setKindEnabled(coroutineScope, voiceGreetingStore, GreetingKind.GOODBYE, on)
            },
            null,
            null,
            p2,
            1573254,
            768
        )
        // Ends the trace section only when tracing is on, matching the guarded start.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
