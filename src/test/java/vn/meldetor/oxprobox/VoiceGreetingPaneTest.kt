/*
 * Drives the voice greeting pane through Compose on a landscape screen and checks what reaches
 * VoiceGreetingStore and the MediaPlayer shadows. Before each test it empties the stored custom
 * buttons, resets BackendStub, activates the box, opens home and switches to the pane. Each test
 * then taps widgets and, through awaitStored, waits until the store's asynchronous writes show the
 * expected value.
 */
package vn.meldetor.oxprobox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.BackendStub
import vn.meldetor.oxprobox.voicegreeting.DEFAULT_CUSTOM_BUTTON_COLOR_HEX
import vn.meldetor.oxprobox.voicegreeting.GreetingKind
import vn.meldetor.oxprobox.voicegreeting.PRESET_SOUNDS
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

/** The voice greeting pane ("Lời chào") and its custom buttons, on a box whose package has VOICE_GREETING. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class VoiceGreetingPaneTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var home: ActivityScenario<MainActivity>
    private val store by lazy { VoiceGreetingStore(app) }
    /**
     * Filled by the create listener set in openPane, in creation order. The preset test expects
     * exactly one player here.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun openPane() {
        // Every player is prepared for 1 s of sound; an asset is known by its offset in the APK.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Names each asset descriptor's data source by its offset, so a preview can be matched to
        // its asset through openFd's startOffset.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        // The store's DataStore lives as long as the process, so across the methods of this class.
        runBlocking { store.customButtonsOnce().forEach { store.deleteCustomButton(it.id) } }
        BackendStub.reset()
        // The phone's recorded package lists VOICE_GREETING. waitFor then blocks until home
        // reports the activation.
        activateOnBackend(NO_PLATE_PHONE)
        home = launchHome()
        waitFor("Đã kích hoạt")
        compose.onNodeWithText("Lời chào").performClick()
        waitFor("Nhạc khởi động")
    }

    @Test
    fun presetsPreviewSwitchAndSizeArePersisted() {
        listOf("Nhạc khởi động", "Lên xe", "Xuống xe").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Lên xe").performClick()
        compose.onNodeWithText("Chọn âm thanh: Lên xe").assertExists()
        val preset = PRESET_SOUNDS.last()
        // The preview buttons share one content description and are taken to be in PRESET_SOUNDS
        // order, so the last index picks the last preset.
        val preview = compose.onAllNodesWithContentDescription("Nghe thử")[PRESET_SOUNDS.lastIndex]
        preview.performClick()
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(DataSource.toDataSource("asset@" + app.assets.openFd(preset.assetPath).use { it.startOffset }), player.dataSource)
        // A second tap on the same preview ends the player: its shadow reaches END, the state
        // after release.
        preview.performClick()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        compose.onNodeWithText(preset.displayName).performClick()
        awaitStored(preset.uri) { store.uriFlow(GreetingKind.HELLO).first() }
        compose.onNodeWithText(preset.displayName).assertExists() // now the row's sound

        // The first toggle is taken as the boot-music switch and the slider ending at 140 as the
        // button size. Both are checked through the store, not the UI.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNode(sliderTo(140f)).performSemanticsAction(SemanticsActions.SetProgress) { it(120f) }
        awaitStored(true) { store.bootMusicEnabledOnce() }
        awaitStored(120) { store.buttonSizeOnce() }
    }

    @Test
    fun chosenFileIsStored() {
        compose.onNodeWithText("Xuống xe").performClick()
        compose.onNodeWithText("Chọn file").performClick()
        home.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            assertEquals(listOf("audio/*"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse(PICKED)))
        }
        awaitStored(PICKED) { store.uriFlow(GreetingKind.GOODBYE).first() }
    }

    @Test
    fun customButtonIsAddedEditedGivenASoundAndDeleted() {
        compose.onNodeWithText("Nút tuỳ chỉnh").performClick()
        addButton("Đón khách")
        awaitStored(listOf("Đón khách" to DEFAULT_CUSTOM_BUTTON_COLOR_HEX)) { buttons().map { it.label to it.colorHex } }

        compose.onNodeWithContentDescription("Sửa").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Tiễn khách")
        compose.onNode(sliderTo(360f)).performSemanticsAction(SemanticsActions.SetProgress) { it(200f) }
        compose.onNodeWithText("Lưu").performClick()
        // The expected colour keeps the default's saturation and value and moves only the hue to
        // 200. It is formatted as eight hex digits, alpha first, to match the stored colorHex.
        val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(android.graphics.Color.parseColor(DEFAULT_CUSTOM_BUTTON_COLOR_HEX), it) }
        val recoloured = "#%08X".format(android.graphics.Color.HSVToColor(floatArrayOf(200f, hsv[1], hsv[2])))
        awaitStored(listOf("Tiễn khách" to recoloured)) { buttons().map { it.label to it.colorHex } }

        compose.onNodeWithText("Tiễn khách").performClick()
        compose.onNodeWithText(PRESET_SOUNDS[1].displayName).performClick()
        // In the sound sheet the first toggle is the overlay switch, as the stored overlayEnabled
        // then reads true.
        compose.onAllNodes(isToggleable())[0].performClick()
        awaitStored(listOf(PRESET_SOUNDS[1].uri to true)) { buttons().map { it.uri to it.overlayEnabled } }

        compose.onNodeWithContentDescription("Xoá").performClick()
        compose.onNodeWithText("Xoá nút \"Tiễn khách\"?").assertExists()
        compose.onNode(hasText("Xoá") and hasClickAction()).performClick()
        awaitStored(emptyList()) { buttons() }
        waitFor("Chưa có nút nào")
    }

    @Test
    fun addGivesWayAtEightButtons() {
        // Seven buttons go straight into the store, so one add through the UI reaches eight, the
        // count at which "Thêm nút" disappears.
        runBlocking { repeat(7) { store.addCustomButton("Nút $it", DEFAULT_CUSTOM_BUTTON_COLOR_HEX) } }
        compose.onNodeWithText("Nút tuỳ chỉnh").performClick()
        addButton("Nút cuối")
        awaitStored(8) { buttons().size }
        waitFor("Đã đủ 8 nút")
        compose.onNodeWithText("Thêm nút").assertDoesNotExist()
    }

    private fun addButton(label: String) {
        compose.onNodeWithText("Thêm nút").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput(label)
        compose.onNodeWithText("Thêm").performClick()
        waitFor(label)
    }

    private suspend fun buttons() = store.customButtonsOnce()

    /** Waits for the store to hold [expected] (its writes finish off the main thread), then checks it. */
    private fun <T> awaitStored(expected: T, read: suspend () -> T) {
        // waitUntil throws on timeout. runCatching swallows that, so the assertEquals below fails
        // with an expected-versus-actual message. Each poll lets Compose go idle first, so pending
        // clicks have run.
        runCatching { compose.waitUntil(5_000) { compose.waitForIdle(); runBlocking { read() } == expected } }
        assertEquals(expected, runBlocking { read() })
    }

    /** The button size slider (56..140) or the colour dialog's hue slider (0..360). */
    private fun sliderTo(end: Float) = SemanticsMatcher("slider up to $end") {
        // Sliders are told apart only by the upper end of their range, so another slider with the
        // same end would make onNode fail on several matches.
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == end
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        /**
         * The test compares this document URI only as a string stored for GOODBYE.
         */
        const val PICKED = "content://com.android.externalstorage.documents/document/primary%3ADownload%2Fchao.mp3"
    }
}
