/*
 * The app's start on these machines, which have no device or emulator: Robolectric is the Android host.
 * Not a test (kept out of the normal test run; stubs/start.sh runs it): it does the host's part only —
 * points the app's server setting at the backend stand-in (stubs/server), creates MainActivity, lets the
 * overview load and writes a PNG of each of the four tabs under target/start/.
 */
package com.quamevia.bio.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quamevia.bio.MainActivity
import com.quamevia.bio.data.PrefsStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // What a user types into the Sync tab's "Сервер" field.
        PrefsStore(ApplicationProvider.getApplicationContext()).serverUrl =
            System.getProperty("garo.server", "http://127.0.0.1:8798")
        val out = File("target/start").apply { mkdirs() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            Thread.sleep(2000) // the overview is fetched on an IO thread
            listOf("Сегодня", "Тренировки", "Прогресс", "Синк").forEachIndexed { i, tab ->
                compose.onNodeWithText(tab).performClick()
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val root = activity.window.decorView.rootView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val png = File(out, "tab-$i.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("wrote ${png.absolutePath}")
                }
            }
        }
    }
}
