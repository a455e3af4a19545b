/*
 * Checks the media library from MainActivity's start: the favorites grid's order, posters and
 * delete dialog, and the detail screens for local and WebDAV folders. Each test adds favorites
 * through AppStateRepository, drives the screen through LibraryScreen, then checks the episode
 * grid, the skip values and record read back from the store, and the Intent and JSON playlist sent
 * to PlayerActivity. TmdbServer serves posters and an RcloneWebDav server holds the WebDAV files;
 * favorites are emptied before each test.
 */
package org.evnenex.tyty.library

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.data.repository.ConfigRepository
import org.evnenex.tyty.library.LibraryScreen.Companion.idle
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.stubs.TmdbServer
import org.evnenex.tyty.ui.FavoriteFragment
import org.evnenex.tyty.ui.LocalMediaDetailFragment
import org.evnenex.tyty.ui.TvNumberPicker
import org.evnenex.tyty.ui.WebDavMediaDetailFragment
import org.evnenex.tyty.util.MediaArchiveHelper
import org.evnenex.tyty.webdav.RcloneWebDav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The media library from the app's start: MainActivity shows Favorites in the media library, a
 * favorite opens its detail screen in media_library_content_area.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LibraryTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = AppStateRepository.getInstance(app)

    @Before
    fun clearFavorites() {
        // The DataStore lives on across tests in this JVM.
        runBlocking { favorites().forEach { repo.removeMediaFavorite(it.id) } }
    }

    @Test
    fun favoritesGridLastPlayedFirstOpensDetailAndLongPressDeletesAfterConfirm() {
        val dir = Files.createTempDirectory("fav").toFile()
        TmdbServer.start()
        // The folders under dir are never created; only B gets a poster name.
        val (_, b, c) = listOf("A", "B", "C").map {
            add(MediaArchiveHelper.buildLocalFavorite(it, File(dir, it).path, poster = if (it == "B") "santi.png" else ""))
        }
        // B's record is written with the larger value, so the grid sorts B, then C, then A, which
        // has no record.
        runBlocking {
            repo.updateMediaFavoritePlayRecord(c.id, "第1集", 1000)
            repo.updateMediaFavoritePlayRecord(b.id, "第1集", 2000)
        }
        val screen = LibraryScreen()
        // Waits for all three rows before reading the order.
        idle { screen.favoriteNames().size == 3 }
        assertEquals(listOf("B", "C", "A"), screen.favoriteNames())
        // the poster comes from the TMDB poster CDN
        val poster = screen.favorite("B").findViewById<ImageView>(R.id.iv_favorite_poster)
        // The poster loads over HTTP from TmdbServer, so poll up to 5 s.
        idle(5000) { poster.drawable != null }
        assertNotNull(poster.drawable)
        // A, given no poster, shows no image.
        assertNull(screen.favorite("A").findViewById<ImageView>(R.id.iv_favorite_poster).drawable)

        // long-press asks first: cancel keeps it, confirm removes it
        screen.favorite("A").performLongClick(); idle(100)
        // The latest dialog is the confirmation, its message formatted with the favorite's name.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.favorite_delete_message, "A"), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Cancel leaves all three in the store.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle(300)
        assertEquals(3, favorites().size)
        screen.favorite("A").performLongClick(); idle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle { screen.favoriteNames() == listOf("B", "C") }
        assertEquals(listOf("B", "C"), screen.favoriteNames())
        // Confirming deletes from the store as well as from the grid.
        assertEquals(listOf(b.id, c.id), favorites().map { it.id })

        // a click opens the detail screen of its kind; back returns to the grid
        screen.favorite("C").performClick(); idle(300)
        // A local favorite opens LocalMediaDetailFragment, titled with the favorite's name.
        assertTrue(screen.child() is LocalMediaDetailFragment)
        assertEquals("C", screen.activity.findViewById<TextView>(R.id.tv_detail_title).text.toString())
        screen.back()
        assertTrue(screen.child() is FavoriteFragment)
    }

    @Test
    fun localDetailGroupsSeasonsSavesSkipAndPlaysWithPlaylist() {
        val dir = Files.createTempDirectory("show").toFile()
        // Files are written out of episode order, with a subtitle, a loose video and a non-video
        // file, to test sorting and filtering.
        for (name in listOf("Season 1/Show.S01E02.mkv", "Season 1/Show.S01E01.mkv", "Season 1/Show.S01E01.srt",
            "Season 2/第1集.mp4", "trailer.mp4", "notes.txt")) {
            File(dir, name).apply { parentFile!!.mkdirs() }.writeText("v")
        }
        val favorite = add(MediaArchiveHelper.buildLocalFavorite("Show", dir.path, overview = "好剧"))
        val screen = LibraryScreen()
        val episodes = screen.openFavorite("Show")
        assertTrue(screen.child() is LocalMediaDetailFragment)
        assertEquals("好剧", screen.activity.findViewById<TextView>(R.id.tv_detail_overview).text.toString())
        // E01 sorts before E02 despite write order, the .srt and notes.txt get no button, and
        // trailer.mp4 goes to the trailing group, labeled by its name without extension.
        assertEquals(listOf("第1季", "第1集", "第2集", "第2季", "第1集", "其他", "trailer"), screen.gridTexts(episodes))

        // skip head: OK, three times up, OK saves it
        screen.activity.findViewById<TvNumberPicker>(R.id.np_skip_head).requestFocus()
        // Three UP steps between the OK presses give 3000 ms.
        screen.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        idle { stored(favorite).skipHeadMs == 3000L }
        assertEquals(3000L, stored(favorite).skipHeadMs)

        // play the first episode of season 1
        screen.episodeButtons(episodes)[0].performClick(); idle(100)
        // Local files need no network, so 100 ms of idle is enough for the Intent to be there.
        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val video = File(dir, "Season 1/Show.S01E01.mkv")
        val subtitle = File(dir, "Season 1/Show.S01E01.srt")
        assertEquals(Uri.fromFile(video), intent.data)
        assertEquals("Show.S01E01.mkv", intent.getStringExtra("title"))
        // Skip tail keeps 0, as it was never set.
        assertEquals(3000L, intent.getLongExtra("skip_head_ms", -1))
        assertEquals(0L, intent.getLongExtra("skip_tail_ms", -1))
        assertEquals(0, intent.getIntExtra("detail_playlist_index", -1))
        assertEquals(favorite.id, intent.getStringExtra("detail_favorite_id"))
        // The playlist flattens the grid in order, seasons then the trailing group, and each entry
        // carries the file's absolute path and its subtitle's.
        val playlist = playlist(intent)
        assertEquals(listOf("Show.S01E01.mkv", "Show.S01E02.mkv", "第1集.mp4", "trailer.mp4"), playlist.map { it["title"] })
        assertEquals(video.absolutePath, playlist[0]["fileId"])
        assertEquals(subtitle.absolutePath, playlist[0]["subtitleFileId"])
        @Suppress("DEPRECATION")
        assertEquals(listOf(Uri.fromFile(subtitle)), intent.getParcelableArrayExtra("subs")!!.toList())

        // the record is stored and its episode marked
        idle { stored(favorite).record == "第1集" }
        assertEquals("第1集", stored(favorite).record)
        // The played episode is marked selected in the grid, and only that one.
        assertTrue(screen.episodeButtons(episodes)[0].isSelected)
        assertFalse(screen.episodeButtons(episodes)[1].isSelected)

        // a value not confirmed is saved on leaving
        screen.activity.findViewById<TvNumberPicker>(R.id.np_skip_tail).value = 7
        screen.back()
        assertTrue(screen.child() is FavoriteFragment)
        idle { stored(favorite).skipTailMs == 7000L }
        assertEquals(7000L, stored(favorite).skipTailMs)
    }

    @Test
    fun webDavDetailListsSeasonFoldersOnTheServerSavesSkipAndPlaysUrlsWithAuth() {
        // use closes the server once the test ends, after the account is removed in finally.
        RcloneWebDav().use { server ->
            for (name in listOf("Show/S01/ep01.mkv", "Show/S01/ep02.mkv", "Show/S01/ep01.srt", "Show/S02/ep01.mkv")) {
                File(server.root, name).apply { parentFile!!.mkdirs() }.writeText("v")
            }
            // the account as the web config page adds it
            val json = """{"url":"${server.url}","username":"${server.user}","password":"${server.pass}","display_name":"NAS"}"""
            // The webdav key takes one account as JSON, the shape the web config page sends.
            assertTrue(ConfigRepository(app).saveAll(mapOf("webdav" to json)).success)
            // The saved account is found by URL to get the id the app gave it.
            val account = runBlocking { repo.getAllWebDavAccounts() }.first { it.url == server.url }
            try {
                val favorite = add(MediaArchiveHelper.buildWebDavFavorite("Show", account.id, "/Show/"))
                val screen = LibraryScreen()
                val episodes = screen.openFavorite("Show")
                assertTrue(screen.child() is WebDavMediaDetailFragment)
                // Folders S01 and S02 become season groups; the .srt gets no button.
                assertEquals(listOf("第1季", "第1集", "第2集", "第2季", "第1集"), screen.gridTexts(episodes))

                screen.activity.findViewById<TvNumberPicker>(R.id.np_skip_head).requestFocus()
                // One RIGHT step also raises the value by one second, giving 1000 ms.
                screen.press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
                idle { stored(favorite).skipHeadMs == 1000L }
                assertEquals(1000L, stored(favorite).skipHeadMs)

                screen.episodeButtons(episodes)[1].performClick()
                // peek waits without removing the Intent, which nextStartedActivity then takes.
                idle { shadowOf(screen.activity).peekNextStartedActivity() != null }
                val intent = shadowOf(screen.activity).nextStartedActivity
                assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
                // WebDAV plays straight from the server URL, with the credentials passed as
                // extras.
                assertEquals("${server.url}/Show/S01/ep02.mkv", intent.dataString)
                assertEquals("WEBDAV", intent.getStringExtra("proxy_source_type"))
                assertEquals(server.user, intent.getStringExtra("auth_username"))
                assertEquals(server.pass, intent.getStringExtra("auth_password"))
                assertEquals(1000L, intent.getLongExtra("skip_head_ms", -1))
                // Index 1 is ep02, the second entry of the playlist.
                assertEquals(1, intent.getIntExtra("detail_playlist_index", -1))
                val playlist = playlist(intent)
                assertEquals(
                    listOf("S01/ep01.mkv", "S01/ep02.mkv", "S02/ep01.mkv").map { "${server.url}/Show/$it" },
                    playlist.map { it["fileId"] }
                )
                // Only ep01 has a subtitle beside it.
                assertEquals("${server.url}/Show/S01/ep01.srt", playlist[0]["subtitleFileId"])
                idle { stored(favorite).record == "第2集" }
                assertEquals("第2集", stored(favorite).record)
            } finally {
                // Removes the account even when an assertion failed, since the store outlives the
                // test.
                runBlocking { repo.removeWebDavAccount(account.id) }
            }
        }
    }

    // ==================== helpers ====================

    private fun add(favorite: MediaFavorite): MediaFavorite {
        assertTrue(runBlocking { repo.addMediaFavorite(favorite) }.isSuccess)
        return favorite
    }

    /**
     * The first value of the favorites flow is the current snapshot of the store.
     */
    private fun favorites(): List<MediaFavorite> = runBlocking { repo.mediaFavoritesFlow.first() }

    private fun stored(favorite: MediaFavorite) = favorites().first { it.id == favorite.id }

    /**
     * Decodes detail_playlist_json generically, each entry a map of field name to value.
     */
    private fun playlist(intent: Intent): List<Map<String, Any>> =
        Gson().fromJson(intent.getStringExtra("detail_playlist_json"), object : TypeToken<List<Map<String, Any>>>() {}.type)
}
