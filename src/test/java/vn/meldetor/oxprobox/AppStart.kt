package vn.meldetor.oxprobox

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`tools/build.sh start`, not part of the test run): the Application and the launcher
 * activity come up in Robolectric at a car-screen size, against the backend stand-in and a local broker.
 * Leaves a PNG and the visible texts of the first screen, and of the home screen after "Tiếp tục", in
 * .build/start/.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land")
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val out = File(System.getProperty("start.out", ".build/start")).apply { mkdirs() }

    @Test
    fun start() {
        compose.waitForIdle()
        capture("first-screen")
        compose.onNodeWithText("Tiếp tục").performClick()
        compose.waitUntil(10_000) { texts().any { it.startsWith("Mã thiết bị") } }
        // The device status comes from the backend stand-in.
        compose.waitUntil(10_000) { texts().any { it == "Chưa kích hoạt" || it.startsWith("Đã kích hoạt") } }
        capture("home-screen")
    }

    private fun capture(name: String) {
        val window = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(texts().joinToString("\n", postfix = "\n"))
        println("start: ${File(out, "$name.png")} and $name.txt")
    }

    /** The texts on screen, window by window (dialogs are windows of their own), in layout order. */
    private fun texts(): List<String> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root -> textsOf(root) }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
            node.children.flatMap { textsOf(it) }
}
