/*
 * Drives MediaDetailFragment through the media library for personal, family and share favorites of
 * the Cloud189 kind, against a Cloud189Server that serves a per-test copy of its data directory.
 * setUp copies that directory to a temp folder, adds season folders and .cas stubs, starts the
 * server on the copy, then clears accounts and favorites and saves the server's account payload.
 * Each test then adds favorites, opens them through LibraryScreen and checks the episode grid, the
 * skip values and record read back from the store, the Intent sent to PlayerActivity and the bytes
 * fetched from its URLs. tearDown deletes the copy.
 */
package org.evnenex.tyty.library

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.cloud189.model.Cloud189ProxySourceInfo
import org.evnenex.tyty.cloud189.repository.Cloud189Repository
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.data.repository.ConfigRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.library.LibraryScreen.Companion.idle
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.stubs.Cloud189Server
import org.evnenex.tyty.ui.FavoriteFragment
import org.evnenex.tyty.ui.MediaDetailFragment
import org.evnenex.tyty.ui.TvNumberPicker
import org.evnenex.tyty.util.MediaArchiveHelper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * MediaDetailFragment (ty_personal, ty_family, ty_share) from the media library, against the
 * Cloud189 stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Cloud189DetailTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = AppStateRepository.getInstance(app)
    private lateinit var data: File
    private lateinit var screen: LibraryScreen
    private val activity get() = screen.activity
    /**
     * Account id used both as the folder name under personal/ in the served data and as the id
     * looked up in the repository and expected in detail_account_id.
     */
    private val owner = "13800138000"

    @Before
    fun setUp() {
        // Each test gets its own copy, so files written here or uploaded by the app never reach
        // Cloud189Server.DATA_DIR or the next test.
        data = Files.createTempDirectory("cloud189").toFile()
        Cloud189Server.DATA_DIR.copyRecursively(data)
        // a series in season folders with a .cas stub beside them, and a season folder in a share
        for (name in listOf("剧集/Season 1/S01E01.mp4", "剧集/Season 1/S01E01.srt", "剧集/Season 2/S02E01.mp4")) {
            // Each file holds its own path as text, so a later byte check proves which file a URL
            // served; mkdirs creates the season folders first.
            File(data, "personal/$owner/$name").apply { parentFile!!.mkdirs() }.writeText("bytes of $name")
        }
        // The stub sits beside the season folders, so the grid puts it in the trailing group after
        // the seasons.
        File(data, "personal/$owner/秒传/纪录片第1集.mp4.cas").copyTo(File(data, "personal/$owner/剧集/纪录片第1集.mp4.cas"))
        // Gives the share a season folder next to its loose episode, which the share test expects
        // as its first group.
        File(data, "shares/纪录片/Season 3/第5集.mp4").apply { parentFile!!.mkdirs() }.writeText("season 3 episode 5")
        // Started only once the files are in place, since it serves the copy in data.
        Cloud189Server.start(data)
        // With this key false, the tests expect a played .cas stub to land in the personal player
        // folder, which they check on disk.
        AppDataStore.getInstance(app).putBoolean(AppDataStore.Keys.CAS_PLAY_IN_FAMILY, false)
        runBlocking {
            // Clears accounts and favorites left in the app's stores by earlier tests, so the grid
            // and account list start empty before the server's accounts are saved.
            repo.replaceAllTYAccounts(emptyList())
            repo.mediaFavoritesFlow.first().forEach { repo.removeMediaFavorite(it.id) }
        }
        // Saves the server's accounts the way the config page does; the assertion stops the test
        // early if they are rejected.
        assertTrue(ConfigRepository(app).saveAll(mapOf("cloud189_accounts" to Cloud189Server.accountsPayload())).success)
    }

    @After
    fun tearDown() {
        data.deleteRecursively()
    }

    @Test
    fun personalAndFamilyFoldersGroupSeasonsSaveSkipAndPlayByDownloadInfoAndFlashUpload() {
        // folderId asks the server for the real id of the 剧集 folder, so the favorite points at a
        // folder the listing can open.
        val personal = add(MediaArchiveHelper.buildPersonalFavorite("剧集", owner, folderId(null, "-11", "剧集")))
        screen = LibraryScreen()
        val episodes = screen.openFavorite("剧集")
        assertTrue(screen.child() is MediaDetailFragment)
        // Two season groups, then the loose stub in the trailing group; the .srt gets no button of
        // its own but is paired with S01E01 as its subtitle.
        assertEquals(listOf("第1季", "第1集", "第2季", "第1集", "其他", "第1集"), screen.gridTexts(episodes))

        // skip tail: OK, up twice, OK saves it (MediaDetailFragment sets the listener property)
        activity.findViewById<View>(R.id.np_skip_tail).requestFocus()
        // Two UP steps between the OK presses give 2000 ms, one second per step; the second OK is
        // what saves it.
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        idle { stored(personal).skipTailMs == 2000L }
        assertEquals(2000L, stored(personal).skipTailMs)

        // a plain file: download info of the file and its subtitle
        screen.episodeButtons(episodes)[0].performClick()
        // Index 0 counts episode buttons only, skipping season headers, so this is S01E01;
        // idleForPlayer waits for the round trip that resolves its link.
        val plain = idleForPlayer()
        assertEquals(PlayerActivity::class.java.name, plain.component!!.className)
        assertEquals("S01E01.mp4", plain.getStringExtra("title"))
        assertEquals("CLOUD189", plain.getStringExtra("proxy_source_type"))
        assertEquals(2000L, plain.getLongExtra("skip_tail_ms", -1))
        assertEquals(owner, plain.getStringExtra("detail_account_id"))
        assertEquals("", plain.getStringExtra("detail_family_id"))
        assertEquals(0, plain.getIntExtra("detail_playlist_index", -1))
        // The download info travels as JSON in the Intent; its final URL is the one the player
        // opens, and fetching it returns the file's own bytes.
        val info = Gson().fromJson(plain.getStringExtra("cloud189_proxy_source_info"), Cloud189ProxySourceInfo::class.java)
        assertEquals(plain.dataString, info.downloadUrlSnapshot.finalUrl)
        assertEquals("bytes of 剧集/Season 1/S01E01.mp4", String(get(plain.dataString!!)))
        // The .srt beside the episode is sent as a separate subtitle name and URL.
        assertEquals("S01E01.srt", plain.getStringExtra("detail_subtitle_name"))
        assertEquals("bytes of 剧集/Season 1/S01E01.srt", String(get(plain.getStringExtra("detail_subtitle_url")!!)))
        // The stored record is the episode label from the grid, not the file name.
        idle { stored(personal).record == "第1集" }

        // a .cas stub: flash uploaded into the player folder and played from there
        screen.episodeButtons(episodes)[2].performClick()
        // Index 2 is the stub; the played bytes equal the share file it refers to, and a file of
        // the stub's name without .cas appears in the player folder.
        val cas = idleForPlayer()
        assertArrayEquals(File(data, "shares/纪录片/第1集.mp4").readBytes(), get(cas.dataString!!))
        val folder = AppDataStore.getInstance(app).getOrCreatePlayerFolder()
        assertTrue(File(data, "personal/$owner/$folder/纪录片第1集.mp4").isFile)

        // a family folder; the skip head not confirmed is saved on leaving
        val family = add(MediaArchiveHelper.buildFamilyFavorite("家庭视频", owner, folderId("300001", "", "家庭视频"), "300001"))
        // Set directly without the OK press on the personal favorite still on screen, so only
        // leaving can save it; 5 becomes 5000 ms.
        activity.findViewById<TvNumberPicker>(R.id.np_skip_head).value = 5
        screen.back()
        idle { stored(personal).skipHeadMs == 5000L }
        assertEquals(5000L, stored(personal).skipHeadMs)
        // The family favorite's single file gives a single episode button.
        val familyEpisodes = screen.openFavorite("家庭视频")
        assertEquals(listOf("生日"), screen.gridTexts(familyEpisodes))
        screen.episodeButtons(familyEpisodes)[0].performClick()
        val birthday = idleForPlayer()
        // Family playback carries the family id and favorite id, and the bytes come from the
        // family tree of the served data.
        assertEquals("300001", birthday.getStringExtra("detail_family_id"))
        assertEquals(family.id, birthday.getStringExtra("detail_favorite_id"))
        assertArrayEquals(File(data, "family/300001/家庭视频/生日.mp4").readBytes(), get(birthday.dataString!!))
    }

    @Test
    fun sharesListWithAccessCodeSaveIntoPlayerFolderAndUnknownOrAuditedCodesSaySo() {
        // Share favorites take no account; playback still saves into the owner's player folder,
        // checked below.
        add(MediaArchiveHelper.buildShareFavorite("纪录片", "https://cloud.189.cn/t/Ab3dEf9K"))
        screen = LibraryScreen()
        val episodes = screen.openFavorite("纪录片")
        // The season folder added in setUp comes first, then the loose episode in the trailing
        // group.
        assertEquals(listOf("第3季", "第5集", "其他", "第1集"), screen.gridTexts(episodes))

        // Index 1 is the loose 第1集.mp4.
        screen.episodeButtons(episodes)[1].performClick()
        val intent = idleForPlayer()
        assertEquals("第1集.mp4", intent.getStringExtra("title"))
        assertEquals(90001L, intent.getLongExtra("detail_share_id", 0))
        assertEquals(1, intent.getIntExtra("detail_share_mode", 0))
        assertArrayEquals(File(data, "shares/纪录片/第1集.mp4").readBytes(), get(intent.dataString!!))
        val folder = AppDataStore.getInstance(app).getOrCreatePlayerFolder()
        // Playing a share episode saves it and its subtitle into the player folder, and nothing
        // else lands there.
        assertEquals(setOf("第1集.mp4", "第1集.srt"), File(data, "personal/$owner/$folder").list()!!.toSet())

        // the access code travels with the code
        add(MediaArchiveHelper.buildShareFavorite("第二季", "Xy7kLm2P（访问码：k2p9）"))
        screen.back()
        // A share code and its access code pasted together in one string still resolve to the
        // share's listing.
        assertEquals(listOf("第2集"), screen.gridTexts(screen.openFavorite("第二季")))

        add(MediaArchiveHelper.buildShareFavorite("没了", "Zz0000"))
        screen.back()
        // expectEpisodes is false because this share yields no episodes; the status line is polled
        // instead.
        screen.openFavorite("没了", expectEpisodes = false)
        val status = activity.findViewById<TextView>(R.id.tv_episode_status)
        idle { status.text.toString() == app.getString(R.string.media_detail_share_not_found) }
        assertEquals(app.getString(R.string.media_detail_share_not_found), status.text.toString())

        add(MediaArchiveHelper.buildShareFavorite("审核中", "Au0Wait1"))
        screen.back()
        screen.openFavorite("审核中", expectEpisodes = false)
        // A share still under audit gets its own status message rather than the not-found one.
        val waiting = app.getString(R.string.media_detail_share_audit_waiting)
        idle { activity.findViewById<TextView>(R.id.tv_episode_status).text.toString() == waiting }
        assertEquals(waiting, activity.findViewById<TextView>(R.id.tv_episode_status).text.toString())
    }

    @Test
    fun nextEpisodeOfAShareOfCasStubsPlaysInThePlayer() {
        val cas = File(data, "personal/$owner/秒传/纪录片第1集.mp4.cas")
        // The two stubs join the one episode this share folder already holds, so button 1 is the
        // first stub.
        for (name in listOf("第3集.mp4.cas", "第4集.mp4.cas")) cas.copyTo(File(data, "shares/纪录片/第二季/$name"))
        add(MediaArchiveHelper.buildShareFavorite("第二季", "Xy7kLm2P（访问码：k2p9）"))
        screen = LibraryScreen()
        val episodes = screen.openFavorite("第二季")
        screen.episodeButtons(episodes)[1].performClick()
        // Starts PlayerActivity from the very Intent the detail screen sent.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, idleForPlayer()).setup()
        val title = player.get().findViewById<TextView>(R.id.tv_player_title)
        // The player title is the stub's file name, .cas suffix included.
        assertEquals("第3集.mp4.cas", title.text.toString())

        // MEDIA_NEXT makes the player resolve the next stub of the playlist, which goes through a
        // flash upload, hence the 30 s wait.
        player.get().onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        idle(30_000) { title.text.toString() == "第4集.mp4.cas" }
        // The latest toast is the failure message, so any error the player reported shows up if
        // the title never changes.
        assertEquals(ShadowToast.getTextOfLatestToast(), "第4集.mp4.cas", title.text.toString())
        // Drives the activity through to destroy so it does not outlive the test.
        player.pause().stop().destroy()
    }

    @Test
    fun backWhileTheListingLoadsLeavesWithoutAnError() {
        add(MediaArchiveHelper.buildPersonalFavorite("个人云", owner, "-11"))
        screen = LibraryScreen()
        // Back comes right after the click, before the listing returns; any throwable reaching the
        // main thread's handler fails the test.
        assertEquals(emptyList<Throwable>(), uncaught {
            screen.openFavorite("个人云", expectEpisodes = false)
            screen.back()
        })
    }

    @Test
    fun backWhileAnEpisodeLinkResolvesLeavesWithoutToastOrError() {
        // A folder holding only a .cas stub, so its one episode needs the slow flash-upload path.
        File(data, "personal/$owner/秒传/纪录片第1集.mp4.cas").copyTo(File(data, "personal/$owner/秒传集/第1集.mp4.cas"))
        add(MediaArchiveHelper.buildPersonalFavorite("秒传集", owner, folderId(null, "-11", "秒传集")))
        screen = LibraryScreen()
        val episodes = screen.openFavorite("秒传集")
        assertEquals(emptyList<Throwable>(), uncaught {
            screen.episodeButtons(episodes)[0].performClick()
            screen.back()
        })
        // Back returned to favorites, the preparing toast was shown, and no player started even
        // after the link could resolve.
        assertTrue(screen.child() is FavoriteFragment)
        assertEquals(app.getString(R.string.media_detail_play_preparing), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    // ==================== helpers ====================

    private fun folderId(familyId: String?, parent: String, name: String): String = runBlocking {
        // Looks up a folder's id by name: initAccount must succeed before listing, a null familyId
        // lists the personal drive under parent and any other lists that family's drive; first
        // throws if no entry has that name.
        val repository = Cloud189Repository.getInstance(app)
        val account = repository.getAccount(owner)!!
        repository.initAccount(account).getOrThrow()
        val files = if (familyId == null) repository.listPersonalFiles(account, parent)
        else repository.listFamilyFiles(account, familyId, parent)
        files.getOrThrow().first { it.fileName == name }.fileId
    }

    /** Runs [block], idles the main looper and returns what it threw uncaught. */
    private fun uncaught(block: () -> Unit): List<Throwable> {
        // Swaps the main thread's handler for one that collects, idles 2 s so pending callbacks
        // run, and restores the old handler in finally even if block throws; throwables raised
        // directly by block still propagate.
        val thrown = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            block()
            idle(2000)
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        return thrown
    }

    private fun add(favorite: MediaFavorite): MediaFavorite {
        // Fails the test at once if the store rejects the favorite, and returns it so its id can
        // be looked up later.
        assertTrue(runBlocking { repo.addMediaFavorite(favorite) }.isSuccess)
        return favorite
    }

    /**
     * Reads the stored copy afresh, since skip values and record are written asynchronously after
     * the screen acts.
     */
    private fun stored(favorite: MediaFavorite) = runBlocking { repo.mediaFavoritesFlow.first() }.first { it.id == favorite.id }

    private fun idleForPlayer(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the Intent it returns, so it is kept on the first non-null
        // read; up to 30 s allows for link resolution and uploads.
        idle(30_000) { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        // On timeout the message carries the latest toast, so a failure shows whatever the app
        // last reported.
        return assertNotNull("PlayerActivity not started: ${ShadowToast.getTextOfLatestToast()}", intent).let { intent!! }
    }

    private fun get(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body.bytes() }
}
