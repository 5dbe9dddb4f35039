/*
 * Opens the greeting pane of an activated box and exercises the floating buttons. The pane's
 * switches add those buttons to the window manager as TextViews. The test taps them to play and
 * stop a greeting, drags one and checks that its position is saved, and resizes it through the
 * slider. Finally it saves service info without the feature and expects every overlay to be
 * removed. Robolectric shadows stand in for the overlay permission, the media player and the
 * window manager, whose view list is read directly.
 */
package vn.meldetor.oxprobox

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.BackendStub
import vn.meldetor.oxprobox.data.ServiceInfo
import vn.meldetor.oxprobox.data.ServiceInfoStore
import vn.meldetor.oxprobox.voicegreeting.DEFAULT_CUSTOM_BUTTON_COLOR_HEX
import vn.meldetor.oxprobox.voicegreeting.GreetingKind
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingPlayer
import vn.meldetor.oxprobox.voicegreeting.VoiceGreetingStore

/** The floating greeting buttons the pane's switches show (overlay permission granted). */
@RunWith(AppRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land")
class GreetingOverlayTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val store by lazy { VoiceGreetingStore(app) }
    /**
     * A getter, so every read returns the window manager's current views, including overlays added
     * or removed since the last read.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @Before
    fun openPane() {
        ShadowSettings.setCanDrawOverlays(true)
        // Each media source reports a duration of 1000 ms and no preparation delay, so the shadow
        // player can load a greeting.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The custom button is stored before launch, so the pane lists it.
        runBlocking { store.addCustomButton("Đón khách", DEFAULT_CUSTOM_BUTTON_COLOR_HEX) }
        BackendStub.reset()
        activateOnBackend(NO_PLATE_PHONE)
        launchHome()
        waitFor("Đã kích hoạt")
        compose.onNodeWithText("Lời chào").performClick()
        waitFor("Lên xe")
    }

    @Test
    fun switchesShowButtonsThatPlayMoveResizeAndHideWithTheFeature() {
        compose.onAllNodes(isToggleable())[1].performClick() // "Lên xe"
        val hello = overlay("Lên")
        compose.onNodeWithText("Nút tuỳ chỉnh").performClick()
        // After switching to custom buttons, the first switch shows the "Đón khách" overlay, which
        // is then awaited.
        compose.onAllNodes(isToggleable())[0].performClick()
        overlay("Đón khách")

        // DOWN and UP at the same point form a tap. The button plays "hello" and shows "■"; a
        // second tap stops playback and restores the label.
        touch(hello, MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_UP to 100f)
        eventually { VoiceGreetingPlayer.currentlyPlaying() == "hello" }
        assertEquals("■", hello.text)
        touch(hello, MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_UP to 100f)
        eventually { VoiceGreetingPlayer.currentlyPlaying() == null }
        assertEquals("Lên", hello.text)

        val start = params(hello).let { it.x to it.y }
        // Because touch uses (x, x), moving from 100 to 160 drags the button 60 px on both axes: a
        // start of (x, y) becomes (x + 60, y + 60), and that value is expected both in the params
        // and in the stored position.
        touch(hello, MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f)
        assertEquals(start.first + 60 to start.second + 60, params(hello).let { it.x to it.y })
        eventually { runBlocking { store.loadPositionOnce(GreetingKind.HELLO) } == start.first + 60 to start.second + 60 }

        // Setting the slider to 120 must give a width of 120 × density pixels. For example, at
        // density 2.0 the width is 240.
        compose.onNode(sizeSlider).performSemanticsAction(SemanticsActions.SetProgress) { it(120f) }
        assertEquals((120 * app.resources.displayMetrics.density).toInt(), params(hello).width)

        // A package without VOICE_GREETING takes every floating button away.
        ServiceInfoStore.save(app, ServiceInfo("Cơ bản 12 tháng", LocalDateTime.now().plusYears(1).toString(), true, emptySet(), null))
        // The check runs straight after the save, with no wait, so the overlays must already be
        // gone.
        assertEquals(emptyList<View>(), windows.filter { it is TextView })
    }

    /** The floating button labelled [label], once the switch has added it to the window manager. */
    private fun overlay(label: String): TextView {
        eventually { windows.any { it is TextView && it.text == label } }
        // single fails if two overlays carry the same label.
        return windows.filterIsInstance<TextView>().single { it.text == label }
    }

    private fun params(view: View) = view.layoutParams as WindowManager.LayoutParams

    /** A gesture on [view]: each step is an action at (x, x) in screen pixels. */
    private fun touch(view: View, vararg steps: Pair<Int, Float>) {
        // All events share one down time, so the view treats them as a single gesture. Each event
        // has metaState 0.
        val down = SystemClock.uptimeMillis()
        steps.forEach { (action, at) -> view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at, at, 0)) }
    }

    /**
     * The size slider is the only node whose range ends at 140.
     */
    private val sizeSlider = SemanticsMatcher("button size slider") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 140f
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}
