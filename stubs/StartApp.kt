/*
 * The start command's launcher, the host's part: Robolectric stands in for the device. It starts the
 * backend stand-in, launches MainActivity (the app itself picks login or home), lets it run until
 * the first screen settles, prints the text that screen shows and writes a screenshot PNG.
 * Run it with README's start command (mvn test -Dtest=StartApp).
 */
package com.example.kayaliott.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.kayaliott.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStub().start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
            // Settled: the same texts twice in a row, a second of app time apart.
            var last = emptyList<String>()
            for (round in 0 until 20) {
                compose.mainClock.advanceTimeBy(1000)
                compose.waitForIdle()
                val texts = compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                if (texts.isNotEmpty() && texts == last) break
                last = texts
            }
            println("=== Screen text ===")
            last.forEach { println(it) }
            val png = File(System.getProperty("start.screenshot", "target/start-screen.png")).absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.parentFile.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("=== Screenshot: $png ===")
        }
    }
}
