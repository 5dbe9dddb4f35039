/*
 * Plays greeting audio through one shared MediaPlayer slot, keeping the id of the greeting now
 * playing and reporting each change through onPlayingChanged. toggle either stops that greeting or
 * calls play, which always stops the previous player first. play prepares the new player
 * asynchronously and starts it from the prepared callback. Completion and error callbacks release
 * their own player, but only clear the shared state if that player still owns the slot. playOnce
 * builds a separate player that releases itself and never touches the shared state.
 */
package vn.meldetor.oxprobox.voicegreeting

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

private const val TAG = "VoiceGreetingPlayer"

/**
 * Phát lại lời chào (file âm thanh trong assets hoặc theo URI) — nghe thử
 * từng lời chào, hoặc phát một lần không theo dõi trạng thái.
 *
 * Dùng MediaPlayer chuẩn của Android.
 */
object VoiceGreetingPlayer {

    private var mediaPlayer: MediaPlayer? = null
    private var currentId: String? = null

    /** id của lời chào đang phát, hoặc `null` nếu không phát đoạn nào. */
    fun currentlyPlaying(): String? = currentId

    /**
     * Called whenever playback of one specific greeting (`id` non-null) begins
     * or stops (`null`).
     */
    var onPlayingChanged: ((String?) -> Unit)? = null

    /** Phát lại đoạn lời chào này, hoặc dừng lại nếu đang phát đúng đoạn đó. */
    fun toggle(context: Context, id: String, uriString: String, onError: () -> Unit = {}) {
        // Tapping the greeting that is playing stops it; any other id replaces whatever is
        // playing.
        if (currentId == id) {
            stop()
        } else {
            play(context, id, uriString, onError)
        }
    }

    private fun play(context: Context, id: String, uriString: String, onError: () -> Unit) {
        stop()
        val player = MediaPlayer()
        try {
            setDataSource(context, player, uriString)
            player.setOnCompletionListener { mp ->
                mp.release()
                // The identity check keeps a callback from an older, replaced player from clearing
                // the state of a newer greeting.
                if (mediaPlayer === mp) {
                    mediaPlayer = null
                    setCurrent(null)
                }
            }
            player.setOnErrorListener { mp, _, _ ->
                mp.release()
                if (mediaPlayer === mp) {
                    mediaPlayer = null
                    setCurrent(null)
                }
                onError()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // Start playback only once the media has been prepared.
            player.setOnPreparedListener { mp -> mp.start() }
            // The slot and id are set before prepareAsync, so a toggle on the same id while the
            // player is still preparing stops it.
            mediaPlayer = player
            setCurrent(id)
            player.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "Không phát được file âm thanh: $uriString", e)
            player.release()
            // Clearing the id notifies listeners that nothing is playing, and onError reports the
            // failure to the caller.
            mediaPlayer = null
            setCurrent(null)
            onError()
        }
    }

    /**
     * Fire-and-forget playback of a URI — does not take over the
     * `mediaPlayer`/`currentId` slot or report errors back to the caller.
     */
    fun playOnce(context: Context, uriString: String) {
        val player = MediaPlayer()
        try {
            setDataSource(context, player, uriString)
            // Each one-shot player releases itself on completion or error, since no field keeps a
            // reference to it.
            player.setOnCompletionListener { mp -> mp.release() }
            player.setOnErrorListener { mp, _, _ ->
                mp.release()
                true
            }
            player.setOnPreparedListener { mp -> mp.start() }
            player.prepareAsync()
        } catch (e: Exception) {
            Log.w(TAG, "Không phát được nhạc khởi động: $uriString", e)
            player.release()
        }
    }

    fun stop() {
        // runCatching absorbs any exception from release, so the slot and id below are always
        // reset.
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        setCurrent(null)
    }

    private fun setCurrent(id: String?) {
        // Returning early when nothing changed means onPlayingChanged fires only on real
        // transitions; for example, stop() while idle sends no null.
        if (currentId == id) return
        currentId = id
        onPlayingChanged?.invoke(id)
    }

    private fun setDataSource(context: Context, player: MediaPlayer, uriString: String) {
        val assetPath = assetPathFromUri(uriString)
        if (assetPath != null) {
            // use closes the asset descriptor once the data source is set; the start offset and
            // length pick out the asset's bytes within that descriptor.
            context.applicationContext.assets.openFd(assetPath).use { afd ->
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
        } else {
            // Not a bundled asset: let MediaPlayer resolve the URI itself.
            player.setDataSource(context.applicationContext, Uri.parse(uriString))
        }
    }
}
