/*
 * A disposable-effect result that stops preview playback and clears the previewing path when the
 * effect is disposed.
 */
package vn.meldetor.oxprobox.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PreviewDisposer(
    private val previewPlayer: MutableState<MediaPlayer?>,
    private val previewingAssetPath: MutableState<String?>
) : DisposableEffectResult {
    override fun dispose() {
        stopPreview(previewPlayer, previewingAssetPath)
    }
}
