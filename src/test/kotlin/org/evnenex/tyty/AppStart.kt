package org.evnenex.tyty

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start on this machine, where Robolectric is the host: starts the stand-ins, lets Robolectric
 * create TytyApplication and MainActivity as the manifest declares them, prints what the screen shows
 * (texts, and target/screenshots/main.png), the web config URL with its token, then keeps the app serving
 * for -Dstart.seconds. Not part of the test run; see README.md for the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStart {

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(1500)
        val root = activity.window.decorView
        println("== MainActivity shows:")
        texts(root).forEach { println("  $it") }
        val png = File("target/screenshots/main.png").apply { parentFile.mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${png.absolutePath}")
        println("== web config: http://127.0.0.1:34543/?token=${Prefs(activity).getWebToken()}")
        println("== serving for $seconds s")
        idle(seconds * 1000)
    }

    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
