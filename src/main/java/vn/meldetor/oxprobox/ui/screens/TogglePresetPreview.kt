/*
 * A callback that captures one preset sound with the context and the shared preview player and
 * path state, and passes them to togglePreview when invoked.
 */
package vn.meldetor.oxprobox.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import vn.meldetor.oxprobox.voicegreeting.PresetSound

internal class TogglePresetPreview(
    private val sound: PresetSound,
    private val context: Context,
    private val previewingAssetPath: MutableState<String?>,
    private val previewPlayer: MutableState<MediaPlayer?>
) : () -> Unit {
    override fun invoke() {
        togglePreview(context, previewingAssetPath, previewPlayer, sound)
    }
}
