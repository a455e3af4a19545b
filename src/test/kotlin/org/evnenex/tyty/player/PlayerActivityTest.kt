/*
 * Robolectric tests that start PlayerActivity with the intents its screens build, plus tests that
 * drive the playback engines directly. Each activity test picks an engine through the
 * PLAYER_ENGINE preference, prepares local files, an upstream server or a cloud fixture, then
 * starts the activity and polls with idleUntil until a visible or recorded effect appears. The
 * media info provider installed in setUp records every source the system engine opens and gives
 * each a 10 s duration; the skip test's timing rests on that. The last three tests create engines
 * through PlayerEngineFactory and use them as Media3 Players. tearDown closes an activity that is
 * still alive, stops the server and closes the fixture.
 */
package org.evnenex.tyty.player

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.Parcelable
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.media3.common.Player
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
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
import org.evnenex.tyty.proxy.Cloud189Fixture
import org.evnenex.tyty.proxy.DownloadScheduler
import org.evnenex.tyty.proxy.DownloadStatus
import org.evnenex.tyty.proxy.DownloadTask
import org.evnenex.tyty.cloud189.model.Cloud189ProxySourceInfo
import org.evnenex.tyty.cloud189.model.Cloud189RefreshContext
import org.evnenex.tyty.proto.TYPersonalSource
import org.junit.After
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
    /**
     * A copy-on-write list, so the test can read it while the media info provider appends to it.
     */
    private val dataSources = CopyOnWriteArrayList<DataSource>()
    /**
     * Set only by the tests that need a server or fixture; tearDown stops or closes whichever was
     * set.
     */
    private var upstream: UpstreamServer? = null
    private var cloud189: Cloud189Fixture? = null
    /**
     * Tests that only build engines never start an activity, which is why tearDown checks
     * isInitialized.
     */
    private lateinit var controller: ActivityController<PlayerActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            dataSources += source
            // Each source reports a 10 000 ms duration and a preparation delay of 0.
            ShadowMediaPlayer.MediaInfo(10_000, 0)
        }
    }

    @After
    fun tearDown() {
        // Tests that already destroyed the activity skip this, since the lifecycle cannot be
        // driven past destroyed.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        upstream?.stop()
        cloud189?.close()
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

        // Waits until the position has left 00:00, proving the clock advances and playback is
        // under way.
        idleUntil { text(R.id.tv_position).startsWith("00:0") && !text(R.id.tv_position).startsWith("00:00 ") }
        // Exactly one source is opened, and it is the video's file Uri.
        assertEquals(listOf(DataSource.toDataSource(Uri.fromFile(video).toString())), dataSources)
        assertEquals("movie.mp4", text(R.id.tv_player_title))
        assertEquals(app.getString(R.string.player_pause), text(R.id.btn_play_pause))
        assertTrue(PlayerActivity.isPlayerForeground)

        // Pausing the activity clears the foreground flag that resume set.
        controller.pause()
        assertFalse(PlayerActivity.isPlayerForeground)
    }

    @Test
    fun webDavSourceStreamsThroughTheProxyCacheAndItsSessionGoesWithThePlayer() {
        setEngine("vlc")
        // 2 MiB plus 123 bytes: two full 1 MiB blocks and a third of 123 bytes, 2097152 to
        // 2097274.
        val bytes = Random(1).nextBytes(2 * 1024 * 1024 + 123)
        val server = UpstreamServer(mapOf("/dav/ep1.mkv" to bytes), "alice", "secret").also { upstream = it }
        // The proxy's on-disk cache directory, which must be empty once the player is gone.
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
        // Requests without a Range header and the one-byte probe bytes=0-0 are dropped, leaving
        // only block fetches.
        val blockRequests = server.hitsFor("/dav/ep1.mkv").filter { it.range != null && it.range != "bytes=0-0" }
        assertTrue(blockRequests.isNotEmpty())
        // Every block fetch carries Basic auth built from the account's username and password.
        assertTrue(blockRequests.all { it.authorization == Credentials.basic("alice", "secret") })
        // Three 1 MiB blocks, each fetched once from upstream and kept on disk meanwhile.
        assertEquals(listOf("bytes=0-1048575", "bytes=1048576-2097151", "bytes=2097152-2097274"),
            blockRequests.map { it.range!! }.sorted())

        controller.pause().stop().destroy()
        // Destroying the player leaves no proxy session registered.
        assertEquals(0, TytyApplication.instance!!.proxySessionManager!!.getSessionCount())
        // orEmpty treats a missing directory, for which listFiles returns null, the same as an
        // empty one.
        assertTrue(proxyRoot.listFiles().orEmpty().isEmpty())
    }

    @Test
    fun webDavSubtitleIsFetchedThroughTheSubtitleProxyWithTheAccountsAuth() {
        setEngine("vlc")
        val server = UpstreamServer(
            mapOf("/dav/ep1.mkv" to Random(2).nextBytes(64 * 1024), "/dav/ep1.srt" to "1\n00:00:01,000 --> 00:00:02,000\nhi\n".toByteArray()),
            "alice", "secret"
        ).also { upstream = it }

        // WebDAVFragment.playVideo with a matched subtitle
        start(Intent(Intent.ACTION_VIEW, Uri.parse("${server.url}/dav/ep1.mkv"), app, PlayerActivity::class.java).apply {
            putExtra("title", "ep1.mkv")
            putExtra("proxy_source_type", "WEBDAV")
            putExtra("auth_username", "alice")
            putExtra("auth_password", "secret")
            putExtra("detail_subtitle_url", "${server.url}/dav/ep1.srt")
            putExtra("detail_subtitle_name", "ep1.srt")
        })

        // The renderer has no credentials: only the subtitle proxy, given the account's auth, gets in.
        idleUntil { server.hitsFor("/dav/ep1.srt").isNotEmpty() }
        // The subtitle is requested exactly once, carrying the account's Basic auth.
        assertEquals(listOf(Credentials.basic("alice", "secret")), server.hitsFor("/dav/ep1.srt").map { it.authorization })
    }

    @Test
    fun skipsHeadAndTailMovesToTheNextEpisodeAndRecordsIt() {
        setEngine("system_vlc_fallback")
        val ep1 = file("ep1.mp4", 2048)
        val ep2 = file("ep2.mp4", 2048)
        val repo = AppStateRepository.getInstance(app)
        val favorite = MediaFavorite.newBuilder().setId("fav-skip").setName("剧")
            .setRecord("第1集").setLocal(LocalSource.newBuilder().setDirectoryPath(app.filesDir.path)).build()
        runBlocking {
            // Removing before adding lets the favorite start from a known record whatever an
            // earlier test stored.
            repo.removeMediaFavorite(favorite.id)
            repo.addMediaFavorite(favorite)
        }
        // Each playlist entry is a map of the keys the player reads: file id, title, record to
        // save and empty subtitle fields.
        val playlist = listOf(ep1 to "第1集", ep2 to "第2集").map { (file, record) ->
            mapOf("fileId" to file.path, "title" to file.name, "record" to record, "subtitleFileId" to "", "subtitleFileName" to "")
        }

        // LocalMediaDetailFragment.playEpisode: 2 s head, 3 s tail of a 10 s episode
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(ep1), app, PlayerActivity::class.java).apply {
            putExtra("title", ep1.name)
            putExtra("skip_head_ms", 2_000L)
            putExtra("skip_tail_ms", 3_000L)
            putExtra("detail_playlist_json", Gson().toJson(playlist))
            putExtra("detail_playlist_index", 0)
            putExtra("detail_favorite_id", favorite.id)
        })
        val startedAt = SystemClock.uptimeMillis()

        idleUntil { text(R.id.tv_position).isNotEmpty() }
        // The 2 s head skip makes playback begin at 00:02.
        assertTrue(text(R.id.tv_position), text(R.id.tv_position).startsWith("00:02"))
        // A second recorded source means the player has opened ep2.
        idleUntil { dataSources.size == 2 }
        // Moved on at 7 s of the episode (5 s after the head), well before its end.
        assertTrue(SystemClock.uptimeMillis() - startedAt < 6_500)
        assertEquals(DataSource.toDataSource(Uri.fromFile(ep2).toString()), dataSources[1])
        // Moving to episode 2 updates the favorite's record from 第1集 to 第2集.
        idleUntil { runBlocking { repo.mediaFavoritesFlow.first() }.first { it.id == favorite.id }.record == "第2集" }
        // The last episode's tail closes the player.
        idleUntil { activity.isFinishing }
    }

    @Test
    fun cloud189EpisodesResolveThroughTheBridgeAndEachPlaysThroughItsOwnProxySession() {
        setEngine("vlc")
        // Two episodes of 1 200 000 bytes each, just over 1 MiB.
        val fixture = Cloud189Fixture(
            app, mapOf("第1集.mp4" to Random(6).nextBytes(1_200_000), "第2集.mp4" to Random(7).nextBytes(1_200_000))
        ).also { cloud189 = it }
        val ids = listOf("第1集.mp4", "第2集.mp4").map { fixture.fileIds.getValue(it) }
        // The first episode's download info; its finalUrl becomes the intent data, and getOrThrow
        // fails the test if resolving it fails.
        val snapshot = runBlocking { fixture.repository.getFileDownloadInfo(fixture.account, ids[0]) }.getOrThrow()
        val repo = AppStateRepository.getInstance(app)
        val favorite = MediaFavorite.newBuilder().setId("fav-cloud").setName("剧").setRecord("第1集")
            .setTyPersonal(TYPersonalSource.newBuilder().setAccountId(fixture.owner).setFolderId("-11")).build()
        runBlocking {
            repo.removeMediaFavorite(favorite.id)
            repo.addMediaFavorite(favorite)
        }
        val streamedSessions = CopyOnWriteArraySet<String>()
        // The callback collects the session id of every completed download task; a set counts each
        // session once.
        val scheduler = TytyApplication.instance!!.downloadScheduler!!
        val callback = object : DownloadScheduler.DownloadCallback {
            override fun onTaskStatusChanged(task: DownloadTask) {
                if (task.status == DownloadStatus.COMPLETED) streamedSessions += task.sessionId
            }
        }
        scheduler.registerCallback(callback)
        val playlist = ids.mapIndexed { i, id ->
            mapOf("fileId" to id, "title" to "第${i + 1}集.mp4", "record" to "第${i + 1}集", "subtitleFileId" to "", "subtitleFileName" to "")
        }

        // MediaDetailFragment.playEpisode for a personal-cloud favorite
        start(Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.finalUrl), app, PlayerActivity::class.java)
            .putExtra("title", "第1集.mp4")
            .putExtra("skip_head_ms", 0L)
            .putExtra("skip_tail_ms", 0L)
            .putExtra("detail_playlist_json", Gson().toJson(playlist))
            .putExtra("detail_playlist_index", 0)
            .putExtra("detail_account_id", fixture.owner)
            .putExtra("detail_family_id", "")
            .putExtra("detail_favorite_id", favorite.id)
            .putExtra("detail_share_id", 0L)
            .putExtra("detail_share_mode", 0)
            .putExtra("detail_access_code", "")
            .putExtra("proxy_source_type", "CLOUD189")
            .putExtra("cloud189_proxy_source_info",
                Gson().toJson(Cloud189ProxySourceInfo(Cloud189RefreshContext(fixture.owner, ids[0]), snapshot))))

        // Episode 1 ends, episode 2's URL comes from the bridge, it ends too and the player closes.
        idleUntil(30_000) { activity.isFinishing }
        // Unregistering from the application-wide scheduler keeps the callback from outliving this
        // test.
        scheduler.unregisterCallback(callback)
        // Two distinct session ids show that each episode streamed through its own proxy session.
        assertEquals(2, streamedSessions.size)
        assertEquals("第2集", runBlocking { repo.mediaFavoritesFlow.first() }.first { it.id == favorite.id }.record)
    }

    @Test
    fun vlcHidesTheBufferingSpinnerOnceASeekHasBufferedWhilePlaying() {
        setEngine("vlc")
        val video = file("long.mkv", 5 * 1024 * 1024)

        // LocalMediaDetailFragment.playEpisode with a 2 s head: the player seeks while it plays.
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(video), app, PlayerActivity::class.java).apply {
            putExtra("title", video.name)
            putExtra("skip_head_ms", 2_000L)
        })

        // Playing state is read from the button showing the pause label, with the spinner hidden
        // after the 2 s head seek.
        idleUntil {
            text(R.id.tv_position).startsWith("00:02") && text(R.id.btn_play_pause) == app.getString(R.string.player_pause) &&
                activity.findViewById<View>(R.id.pb_buffering).visibility == View.GONE
        }
    }

    @Test
    fun vlcTellsThePlayersListenersPlaybackStoppedWhenItsItemsAreCleared() {
        // The engine is built without an activity and used through its Media3 Player view.
        val engine = PlayerEngineFactory.create(app, PlayerEngineFactory.EngineType.VLC)
        engine.setDataSource(app, Uri.fromFile(file("clip.mkv", 2 * 1024 * 1024)), null, emptyMap(), emptyList())
        val player = engine.asMedia3Player()!!
        val heard = CopyOnWriteArrayList<String>()
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { heard += "playing=$isPlaying" }
            override fun onPlaybackStateChanged(playbackState: Int) { heard += "state=$playbackState" }
        })
        player.prepare()
        player.play()
        idleUntil { "playing=true" in heard }

        // Clearing leaves only the events produced by clearMediaItems.
        heard.clear()
        player.clearMediaItems()
        // Both events arrive during the call, idle state first and then playing=false, with no
        // looper idling in between.
        assertEquals(listOf("state=${Player.STATE_IDLE}", "playing=false"), heard)
        player.release()
    }

    @Test
    fun systemEngineSeeksAgainAfterAStopCutASeekShort() {
        val shadows = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // single() below relies on this listener seeing exactly one MediaPlayer created by the
        // engine.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadows += shadow }
        val engine = PlayerEngineFactory.create(app, PlayerEngineFactory.EngineType.SYSTEM)
        engine.setDataSource(app, Uri.fromFile(file("clip.mp4", 2048)), null, emptyMap(), emptyList())
        val player = engine.asMedia3Player()!!
        player.prepare()
        idleUntil { player.playbackState == Player.STATE_READY }

        // A stopped MediaPlayer reports no onSeekComplete for the seek it was running.
        shadows.single().seekDelay = -1
        // With the negative seek delay set just above, this 3 s seek is still pending when stop()
        // cuts it off.
        player.seekTo(3_000)
        player.stop()
        // From here seeks on the shadow complete without delay.
        shadows.single().seekDelay = 0
        player.prepare()
        idleUntil { player.playbackState == Player.STATE_READY }
        player.seekTo(6_000)
        // Reaching 6000 ms and READY shows the engine did not keep waiting for the seek that never
        // completed.
        idleUntil { player.currentPosition == 6_000L && player.playbackState == Player.STATE_READY }
        player.release()
    }

    @Test
    fun aStandardPlayerViewFindsTheSurfaceVolumeAndSeekStepCommands() {
        val player = PlayerEngineFactory.create(app, PlayerEngineFactory.EngineType.SYSTEM).asMedia3Player()!!
        // These are the commands a standard player view checks before it attaches a surface, a
        // volume control and seek-step buttons.
        listOf(Player.COMMAND_SET_VIDEO_SURFACE, Player.COMMAND_GET_VOLUME, Player.COMMAND_SET_VOLUME,
            Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD).forEach { assertTrue("command $it", player.isCommandAvailable(it)) }
        player.release()
    }

    // ── helpers ──

    private fun setEngine(key: String) {
        // The activity reads this preference when it starts, so it must be set before start().
        AppDataStore.getInstance(app).putString(AppDataStore.Keys.PLAYER_ENGINE, key)
    }

    /**
     * Random is seeded with the name's hash, so the same name always yields the same bytes of the
     * given size.
     */
    private fun file(name: String, size: Int): File =
        File(app.filesDir, name).apply { writeBytes(Random(name.hashCode()).nextBytes(size)) }

    private fun start(intent: Intent) {
        // setup() runs the activity to resumed; the controller is kept so tearDown and the tests
        // can drive its lifecycle.
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    private fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The timeout uses wall-clock time, because the looper's clock is simulated.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round advances the main looper by 100 ms of simulated time and then sleeps 10
            // ms of real time so background threads can progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
