package org.evnenex.tyty.library

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evnenex.tyty.MainActivity
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.data.repository.ConfigRepository
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.ui.FavoriteFragment
import org.evnenex.tyty.ui.LocalMediaDetailFragment
import org.evnenex.tyty.ui.MediaLibraryFragment
import org.evnenex.tyty.ui.TvNumberPicker
import org.evnenex.tyty.ui.WebDavMediaDetailFragment
import org.evnenex.tyty.util.MediaArchiveHelper
import org.evnenex.tyty.webdav.RcloneWebDav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The media library from the app's start: MainActivity shows Favorites in the media library,
 * a favorite opens its detail screen in media_library_content_area.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LibraryTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = AppStateRepository.getInstance(app)
    private lateinit var activity: MainActivity

    @Before
    fun clearFavorites() {
        // The DataStore lives on across tests in this JVM.
        runBlocking { favorites().forEach { repo.removeMediaFavorite(it.id) } }
    }

    @Test
    fun favoritesGridLastPlayedFirstOpensDetailAndLongPressDeletesAfterConfirm() {
        val dir = Files.createTempDirectory("fav").toFile()
        val a = add(MediaArchiveHelper.buildLocalFavorite("A", dir.path))
        val b = add(MediaArchiveHelper.buildLocalFavorite("B", dir.path))
        val c = add(MediaArchiveHelper.buildLocalFavorite("C", dir.path))
        runBlocking {
            repo.updateMediaFavoritePlayRecord(c.id, "第1集", 1000)
            repo.updateMediaFavoritePlayRecord(b.id, "第1集", 2000)
        }
        start()
        val grid = favoritesGrid()
        idle { texts(grid, R.id.tv_favorite_name) == listOf("B", "C", "A") }
        assertEquals(listOf("B", "C", "A"), texts(grid, R.id.tv_favorite_name))

        // long-press asks first; cancel keeps it, confirm removes it
        item(grid, R.id.tv_favorite_name, "A").performLongClick(); idle()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.favorite_delete_message, "A"), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(3, favorites().size)
        item(grid, R.id.tv_favorite_name, "A").performLongClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle { texts(grid, R.id.tv_favorite_name) == listOf("B", "C") }
        assertEquals(listOf("B", "C"), texts(grid, R.id.tv_favorite_name))
        assertEquals(listOf(b.id, c.id), favorites().map { it.id })

        // a click opens the detail screen of its kind; back returns to the grid
        item(grid, R.id.tv_favorite_name, "C").performClick(); idle()
        assertTrue(libraryChild() is LocalMediaDetailFragment)
        assertEquals("C", activity.findViewById<TextView>(R.id.tv_detail_title).text.toString())
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        assertTrue(libraryChild() is FavoriteFragment)
    }

    @Test
    fun localDetailGroupsSeasonsSavesSkipAndPlaysWithPlaylist() {
        val dir = Files.createTempDirectory("show").toFile()
        for (name in listOf("Season 1/Show.S01E02.mkv", "Season 1/Show.S01E01.mkv", "Season 1/Show.S01E01.srt",
            "Season 2/第1集.mp4", "trailer.mp4", "notes.txt")) {
            File(dir, name).apply { parentFile!!.mkdirs() }.writeText("v")
        }
        val favorite = add(MediaArchiveHelper.buildLocalFavorite("Show", dir.path, overview = "好剧"))
        val episodes = openDetail("Show")
        assertTrue(libraryChild() is LocalMediaDetailFragment)
        assertEquals("好剧", activity.findViewById<TextView>(R.id.tv_detail_overview).text.toString())
        assertEquals(listOf("第1季", "第1集", "第2集", "第2季", "第1集", "其他", "trailer"), gridTexts(episodes))

        // skip head: OK, three times up, OK saves it
        val head = activity.findViewById<TvNumberPicker>(R.id.np_skip_head)
        head.requestFocus()
        for (key in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)) press(key)
        idle { stored(favorite).skipHeadMs == 3000L }
        assertEquals(3000L, stored(favorite).skipHeadMs)

        // play the first episode of season 1
        episodeButtons(episodes)[0].performClick(); idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val video = File(dir, "Season 1/Show.S01E01.mkv")
        assertEquals(Uri.fromFile(video), intent.data)
        assertEquals("Show.S01E01.mkv", intent.getStringExtra("title"))
        assertEquals(3000L, intent.getLongExtra("skip_head_ms", -1))
        assertEquals(0L, intent.getLongExtra("skip_tail_ms", -1))
        assertEquals(0, intent.getIntExtra("detail_playlist_index", -1))
        assertEquals(favorite.id, intent.getStringExtra("detail_favorite_id"))
        val playlist = playlist(intent)
        assertEquals(listOf("Show.S01E01.mkv", "Show.S01E02.mkv", "第1集.mp4", "trailer.mp4"), playlist.map { it["title"] })
        assertEquals(video.absolutePath, playlist[0]["fileId"])
        assertEquals(File(dir, "Season 1/Show.S01E01.srt").absolutePath, playlist[0]["subtitleFileId"])
        @Suppress("DEPRECATION")
        assertEquals(listOf(Uri.fromFile(File(dir, "Season 1/Show.S01E01.srt"))), intent.getParcelableArrayExtra("subs")!!.toList())

        // the record is stored and its episode marked
        idle { stored(favorite).record == "第1集" }
        assertEquals("第1集", stored(favorite).record)
        assertTrue(episodeButtons(episodes)[0].isSelected)
        assertTrue(!episodeButtons(episodes)[1].isSelected)

        // a value not confirmed is saved on leaving
        activity.findViewById<TvNumberPicker>(R.id.np_skip_tail).value = 7
        activity.onBackPressedDispatcher.onBackPressed()
        idle { stored(favorite).skipTailMs == 7000L }
        assertEquals(7000L, stored(favorite).skipTailMs)
    }

    @Test
    fun webDavDetailListsSeasonFoldersOnTheServerAndPlaysUrlsWithAuth() {
        RcloneWebDav().use { server ->
            for (name in listOf("Show/S01/ep01.mkv", "Show/S01/ep02.mkv", "Show/S01/ep01.srt", "Show/S02/ep01.mkv")) {
                File(server.root, name).apply { parentFile!!.mkdirs() }.writeText("v")
            }
            val json = """{"url":"${server.url}","username":"${server.user}","password":"${server.pass}","display_name":"NAS"}"""
            assertTrue(ConfigRepository(app).saveAll(mapOf("webdav" to json)).success)
            val account = runBlocking { repo.getAllWebDavAccounts() }.first { it.url == server.url }
            try {
                val favorite = add(MediaArchiveHelper.buildWebDavFavorite("Show", account.id, "/Show/"))
                val episodes = openDetail("Show")
                assertTrue(libraryChild() is WebDavMediaDetailFragment)
                assertEquals(listOf("第1季", "第1集", "第2集", "第2季", "第1集"), gridTexts(episodes))

                episodeButtons(episodes)[1].performClick()
                idle { shadowOf(activity).peekNextStartedActivity() != null }
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
                assertEquals("${server.url}/Show/S01/ep02.mkv", intent.dataString)
                assertEquals("WEBDAV", intent.getStringExtra("proxy_source_type"))
                assertEquals(server.user, intent.getStringExtra("auth_username"))
                assertEquals(server.pass, intent.getStringExtra("auth_password"))
                assertEquals(1, intent.getIntExtra("detail_playlist_index", -1))
                val playlist = playlist(intent)
                assertEquals(
                    listOf("S01/ep01.mkv", "S01/ep02.mkv", "S02/ep01.mkv").map { "${server.url}/Show/$it" },
                    playlist.map { it["fileId"] }
                )
                assertEquals("${server.url}/Show/S01/ep01.srt", playlist[0]["subtitleFileId"])
                idle { stored(favorite).record == "第2集" }
                assertEquals("第2集", stored(favorite).record)
            } finally {
                runBlocking { repo.removeWebDavAccount(account.id) }
            }
        }
    }

    // ==================== helpers ====================

    private fun idle(ms: Long = 3000, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle { libraryChild()?.view != null }
    }

    private fun libraryChild(): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.main_content) as MediaLibraryFragment)
            .childFragmentManager.findFragmentById(R.id.media_library_content_area)

    private fun favoritesGrid(): RecyclerView = (libraryChild() as FavoriteFragment).requireView().let { root ->
        (0 until (root as android.view.ViewGroup).childCount).map { root.getChildAt(it) }.first { it is RecyclerView } as RecyclerView
    }

    private fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle(50)
    }

    private fun add(favorite: MediaFavorite): MediaFavorite {
        assertTrue(runBlocking { repo.addMediaFavorite(favorite) }.isSuccess)
        return favorite
    }

    private fun favorites(): List<MediaFavorite> = runBlocking { repo.mediaFavoritesFlow.first() }

    private fun stored(favorite: MediaFavorite) = favorites().first { it.id == favorite.id }

    /** Starts the app, clicks the named favorite and waits for the episode grid. */
    private fun openDetail(name: String): RecyclerView {
        start()
        val grid = favoritesGrid()
        idle { texts(grid, R.id.tv_favorite_name).contains(name) }
        item(grid, R.id.tv_favorite_name, name).performClick()
        idle { activity.findViewById<RecyclerView>(R.id.rv_episodes)?.let { it.visibility == View.VISIBLE && (it.adapter?.itemCount ?: 0) > 0 } == true }
        return activity.findViewById(R.id.rv_episodes)
    }

    private fun RecyclerView.laidOut(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 900, 2000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun texts(list: RecyclerView, id: Int) = list.laidOut().map { it.findViewById<TextView>(id).text.toString() }

    private fun item(list: RecyclerView, id: Int, text: String) = list.laidOut().first { it.findViewById<TextView>(id).text.toString() == text }

    /** Season headers and episode buttons in grid order. */
    private fun gridTexts(list: RecyclerView) = list.laidOut().map {
        (it.findViewById<TextView>(R.id.tv_season_name) ?: it.findViewById(R.id.tv_episode_name)).text.toString()
    }

    private fun episodeButtons(list: RecyclerView) = list.laidOut().filter { it.findViewById<View>(R.id.tv_episode_name) != null }

    private fun playlist(intent: Intent): List<Map<String, Any>> =
        Gson().fromJson(intent.getStringExtra("detail_playlist_json"), object : TypeToken<List<Map<String, Any>>>() {}.type)
}
