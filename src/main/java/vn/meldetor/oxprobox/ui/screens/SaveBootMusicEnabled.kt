/*
 * A suspending helper that writes the boot-music enabled flag to the store.
 */
package vn.meldetor.oxprobox.ui.screens

import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

internal suspend fun saveBootMusicEnabled(store: VoiceGreetingStore, next: Boolean) {
    store.setBootMusicEnabled(next)
}
