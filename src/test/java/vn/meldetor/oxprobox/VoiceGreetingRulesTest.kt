package vn.meldetor.oxprobox

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import vn.meldetor.oxprobox.voicegreeting.CustomGreetingButton
import vn.meldetor.oxprobox.voicegreeting.PRESET_SOUNDS
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingPlayer
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore
import vn.meldetor.oxprobox.voicegreeting.decodeCustomButtons
import vn.meldetor.oxprobox.voicegreeting.encodeCustomButtons

/** The rules the voice greeting pane, custom buttons and floating buttons rest on: the custom button store and the one-slot greeting player. */
@RunWith(AppRunner::class)
class VoiceGreetingRulesTest {
    private val store by lazy { VoiceGreetingStore(app) }

    /** The store's DataStore lives as long as the process, so across the methods of this class. */
    @Before
    fun noButtons() = runBlocking { store.customButtonsOnce().forEach { store.deleteCustomButton(it.id) } }

    @Test
    fun deletingAButtonDropsItsSavedPositionOnly() = runBlocking {
        val gone = store.addCustomButton("A", "#FF000000")
        val kept = store.addCustomButton("B", "#FFFFFFFF")
        store.saveCustomPosition(gone.id, 10, 20)
        store.saveCustomPosition(kept.id, 30, 40)
        store.deleteCustomButton(gone.id)
        assertNull(store.loadCustomPositionOnce(gone.id))
        assertEquals(30 to 40, store.loadCustomPositionOnce(kept.id))
        assertEquals(listOf(kept), store.customButtonsOnce())
    }

    @Test
    fun storedListDecodesOrReadsAsEmpty() {
        val buttons = listOf(CustomGreetingButton("1", "A", "#FF000000"), CustomGreetingButton("2", "B", "#FF00FF00", "asset:///x.mp3", true))
        assertEquals(buttons, decodeCustomButtons(encodeCustomButtons(buttons)))
        assertEquals(emptyList<CustomGreetingButton>(), decodeCustomButtons(null))
        assertEquals(emptyList<CustomGreetingButton>(), decodeCustomButtons("{not json"))
        // One malformed entry (no label) hides the whole list.
        assertEquals(emptyList<CustomGreetingButton>(), decodeCustomButtons("""[{"id":"1","label":"A","colorHex":"#FF000000"},{"id":"2"}]"""))
    }

    @Test
    fun playerKeepsOneSlotAndReportsEachChange() {
        val players = mutableListOf<ShadowMediaPlayer>()
        val changes = mutableListOf<String?>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        VoiceGreetingPlayer.onPlayingChanged = { changes += it }

        VoiceGreetingPlayer.toggle(app, "a", PRESET_SOUNDS[0].uri)
        VoiceGreetingPlayer.toggle(app, "b", PRESET_SOUNDS[1].uri) // replaces "a"
        assertEquals("b", VoiceGreetingPlayer.currentlyPlaying())
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        VoiceGreetingPlayer.toggle(app, "b", PRESET_SOUNDS[1].uri) // the same id stops it
        VoiceGreetingPlayer.stop() // nothing playing: no report
        assertNull(VoiceGreetingPlayer.currentlyPlaying())
        assertEquals(ShadowMediaPlayer.State.END, players[1].state)
        assertEquals(listOf("a", null, "b", null), changes)

        // A sound that can't be played reports the error and leaves the slot empty.
        val broken = "content://media/external/audio/media/404"
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(broken)), java.io.IOException("gone"))
        var errors = 0
        VoiceGreetingPlayer.toggle(app, "c", broken) { errors++ }
        assertEquals(1, errors)
        assertNull(VoiceGreetingPlayer.currentlyPlaying())
        assertEquals(listOf("a", null, "b", null), changes)
    }
}
