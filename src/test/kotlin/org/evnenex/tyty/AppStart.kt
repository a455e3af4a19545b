package org.evnenex.tyty

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.evnenex.tyty.stubs.Cloud189Server
import org.evnenex.tyty.stubs.MaoyanHeatServer
import org.evnenex.tyty.stubs.ShareSiteServer
import org.evnenex.tyty.stubs.TmdbServer
import org.evnenex.tyty.webdav.RcloneWebDav
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's start on this machine, where Robolectric is the host: starts the stand-ins, lets Robolectric
 * create TytyApplication and MainActivity as the manifest declares them, prints what the screen shows
 * (texts, and target/screenshots/main.png, drawn under -Drobolectric.graphicsMode=NATIVE), the web config URL with its token, then keeps the app serving
 * for -Dstart.seconds. Not part of the test run; see README.md for the command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStart {

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        // the host's part: Robolectric's MediaPlayer plays a source only with media info for it
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        Cloud189Server.start()
        MaoyanHeatServer.start()
        val webDav = RcloneWebDav()
        // settings and accounts go in through the web config page, as a user sets them
        val token = Prefs(org.robolectric.RuntimeEnvironment.getApplication()).getWebToken()
        postConfig(token, JSONObject()
            .put("search_api", ShareSiteServer.start())
            .put("plaza_api", ShareSiteServer.start())
            .put("tmdb_api", TmdbServer.start())
            .put("tmdb_key", TmdbServer.KEY)
            .put("webdav", JSONObject().put("url", webDav.url).put("username", webDav.user)
                .put("password", webDav.pass).put("display_name", "rclone"))
            .put("cloud189_accounts", Cloud189Server.accountsPayload()))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain(1500)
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
        idleMain(seconds * 1000)
        webDav.close()
    }

    private fun postConfig(token: String?, body: JSONObject) {
        val connection = URL("http://127.0.0.1:34543/api/config?token=$token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        println("== POST /api/config: ${connection.responseCode}")
        connection.disconnect()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
