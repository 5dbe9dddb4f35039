/*
 * Checks that BOOT_COMPLETED, delivered to the manifest-registered BootMusicReceiver, plays the
 * chosen preset sound only when boot music is enabled. Robolectric's MediaPlayer shadow records
 * every player created, and asset file descriptors are turned into "asset@offset" data sources so
 * the played asset can be identified.
 */
package vn.meldetor.oxprobox

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import vn.meldetor.oxprobox.voicegreeting.BootMusicReceiver
import vn.meldetor.oxprobox.voicegreeting.PRESET_SOUNDS
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

/** The box starting (BOOT_COMPLETED to the manifest's receiver) plays the configured boot music once, if enabled. */
@RunWith(AppRunner::class)
class BootMusicTest {
    private val store by lazy { VoiceGreetingStore(app) }
    /**
     * Filled by the create listener with the shadow of each MediaPlayer, in creation order.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Test
    fun bootPlaysTheConfiguredMusicOnceAndNothingWhenDisabled() {
        // Every data source gets a 1000 ms duration and no preparation delay, so prepare and start
        // succeed in Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        // The receiver instance Robolectric built from the manifest; single() fails unless exactly
        // one matches.
        val receiver = shadowOf(app as Application).getReceiversForIntent(Intent(Intent.ACTION_BOOT_COMPLETED))
            .filterIsInstance<BootMusicReceiver>().single()

        // Only the URI is set; with the enabled flag still at its default, a boot creates no
        // player.
        runBlocking { store.setBootMusicUri(PRESET_SOUNDS[3].uri) } // boot music is off by default
        boot(receiver)
        assertEquals(0, players.size)

        runBlocking {
            store.setBootMusicEnabled(true)
            store.setBootMusicUri(PRESET_SOUNDS[5].uri)
        }
        boot(receiver)
        // Two boots but players.single() below: the second boot must add no player.
        boot(receiver)
        val player = players.single()
        // Preset 5's asset offset through the same transform is the data source the player must
        // hold.
        assertEquals(DataSource.toDataSource("asset@" + app.assets.openFd(PRESET_SOUNDS[5].assetPath).use { it.startOffset }), player.dataSource)
        // STARTED, not just prepared: the sound actually plays.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
    }

    /** Sends BOOT_COMPLETED as the system does and waits until the receiver has finished its work. */
    private fun boot(receiver: BroadcastReceiver) {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs the queued broadcast so onReceive calls goAsync and launches its IO coroutine.
        shadowOf(Looper.getMainLooper()).idle()
        val pending = Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult)
        // The pending result's future completes when the coroutine's finally calls finish().
        eventually { pending.future.isDone }
        // Runs anything the playback work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
