package vn.meldetor.oxprobox.voicegreeting

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plays the configured boot music if it is enabled and a URI is set. A call within
 * [DEDUPE_WINDOW_MS] of the last play is dropped.
 *
 * The store is read on the caller's dispatcher; playback itself runs on the main thread.
 */
private var lastPlayedAt = 0L
/**
 * 2 × 60 × 1000 = 120,000 ms.
 */
private const val DEDUPE_WINDOW_MS = 2 * 60 * 1000L

suspend fun playBootMusicIfEnabled(context: Context) {
    val store = VoiceGreetingStore(context)
    if (!store.bootMusicEnabledOnce()) return
    val uri = store.bootMusicUriOnce() ?: return
    // The check and update of lastPlayedAt both run on the main thread, so two overlapping calls
    // cannot both pass the window.
    withContext(Dispatchers.Main) {
        val now = SystemClock.elapsedRealtime()
        // Zero means nothing has played yet. elapsedRealtime ignores wall-clock changes.
        if (lastPlayedAt != 0L && now - lastPlayedAt < DEDUPE_WINDOW_MS) return@withContext
        lastPlayedAt = now
        VoiceGreetingPlayer.playOnce(context, uri)
    }
}
