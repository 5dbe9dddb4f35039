/*
 * A callback that binds one preset sound to the general pick handler, which gives a no-argument
 * action.
 */
package vn.meldetor.oxprobox.ui.screens

import vn.meldetor.oxprobox.voicegreeting.PresetSound

internal class PickPresetSound(
    private val onPickPreset: (PresetSound) -> Unit,
    private val sound: PresetSound
) : () -> Unit {
    override fun invoke() {
        onPickPreset(sound)
    }
}
