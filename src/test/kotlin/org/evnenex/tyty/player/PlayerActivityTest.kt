package org.evnenex.tyty.player

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.Parcelable
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.TytyApplication
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.proto.LocalSource
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.proxy.UpstreamServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * PlayerActivity started as the screens start it (ACTION_VIEW, the media Uri and their extras).
 * SystemEngine plays on Robolectric's ShadowMediaPlayer (media info from a provider, which records
 * every data source); VlcEngine plays on the libvlc stand-in, which reads the bytes from its URI.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val dataSources = CopyOnWriteArrayList<DataSource>()
    private var upstream: UpstreamServer? = null
    private lateinit var controller: ActivityController<PlayerActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            dataSources += source
            ShadowMediaPlayer.MediaInfo(10_000, 0)
        }
    }

    @After
    fun tearDown() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        upstream?.stop()
    }

    @Test
    fun localFilePlaysOnTheSystemEngineWhileInFront() {
        setEngine("system_vlc_fallback")
        val video = file("movie.mp4", 4096)
        val subtitle = file("movie.srt", 64)

        // LocalFragment.playVideo
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(video), app, PlayerActivity::class.java).apply {
            putExtra("title", video.name)
            putExtra("subs", arrayOf<Parcelable>(Uri.fromFile(subtitle)))
            putExtra("subs.name", arrayOf(subtitle.name))
        })

        idleUntil { text(R.id.tv_position).startsWith("00:0") && !text(R.id.tv_position).startsWith("00:00 ") }
        assertEquals(listOf(DataSource.toDataSource(Uri.fromFile(video).toString())), dataSources)
        assertEquals("movie.mp4", text(R.id.tv_player_title))
        assertEquals(app.getString(R.string.player_pause), text(R.id.btn_play_pause))
        assertTrue(PlayerActivity.isPlayerForeground)

        controller.pause()
        assertFalse(PlayerActivity.isPlayerForeground)
    }

    @Test
    fun webDavSourceStreamsThroughTheProxyCacheAndItsSessionGoesWithThePlayer() {
        setEngine("vlc")
        val bytes = Random(1).nextBytes(2 * 1024 * 1024 + 123)
        val server = UpstreamServer(mapOf("/dav/ep1.mkv" to bytes), "alice", "secret").also { upstream = it }
        val proxyRoot = File(app.cacheDir, "proxy")

        // WebDAVFragment.playVideo
        start(Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}/dav/ep1.mkv"), app, PlayerActivity::class.java).apply {
            putExtra("title", "ep1.mkv")
            putExtra("proxy_source_type", "WEBDAV")
            putExtra("auth_username", "alice")
            putExtra("auth_password", "secret")
        })

        // The stand-in renderer reads the whole file through the proxy, then playback ends and the
        // player closes.
        idleUntil(20_000) { activity.isFinishing }
        val blockRequests = server.hitsFor("/dav/ep1.mkv").filter { it.range != null && it.range != "bytes=0-0" }
        assertTrue(blockRequests.isNotEmpty())
        assertTrue(blockRequests.all { it.authorization == Credentials.basic("alice", "secret") })
        // Three 1 MiB blocks, each fetched once from upstream and kept on disk meanwhile.
        assertEquals(listOf("bytes=0-1048575", "bytes=1048576-2097151", "bytes=2097152-2097274"),
            blockRequests.map { it.range!! }.sorted())

        controller.pause().stop().destroy()
        assertEquals(0, TytyApplication.instance!!.proxySessionManager!!.getSessionCount())
        assertTrue(proxyRoot.listFiles().orEmpty().isEmpty())
    }

    // ── helpers ──

    private fun setEngine(key: String) {
        AppDataStore.getInstance(app).putString(AppDataStore.Keys.PLAYER_ENGINE, key)
    }

    private fun file(name: String, size: Int): File =
        File(app.filesDir, name).apply { writeBytes(Random(name.hashCode()).nextBytes(size)) }

    private fun start(intent: Intent) {
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    private fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
