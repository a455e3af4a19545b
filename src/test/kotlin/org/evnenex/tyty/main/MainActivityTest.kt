/*
 * Robolectric tests that drive MainActivity through its tabs, remote-search intents, local file
 * browsing and the dialog that saves a folder as a favorite. Each test starts the activity with
 * start(), which runs the lifecycle to resumed and idles the main looper. It then clicks views,
 * idles again and checks the shown fragments, toasts, dialogs or started intents. Favorites and
 * API keys live in application-wide repository and DataStore singletons, so clearState empties
 * them before every test. Local-file tests first build a fixed tree on external storage with
 * makeStorage, then open the local tab with openLocal and read rows through the RecyclerView
 * helpers.
 */
package org.evnenex.tyty.main

import org.evnenex.tyty.idleMain
import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evnenex.tyty.MainActivity
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.Prefs
import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.ui.ApiSearchFragment
import org.evnenex.tyty.ui.CloudDriveFragment
import org.evnenex.tyty.ui.FavoriteFragment
import org.evnenex.tyty.ui.LocalFragment
import org.evnenex.tyty.ui.MediaLibraryFragment
import org.evnenex.tyty.ui.PlazaFragment
import org.evnenex.tyty.ui.WebDAVFragment
import org.evnenex.tyty.util.MediaArchiveHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The Robolectric application of the running test, used for resources, permissions, the
     * repository and the DataStore.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use asks getInstance for the repository instead of holding one reference.
     */
    private val repo get() = AppStateRepository.getInstance(app)

    @Before
    fun clearState() {
        // The DataStore instances live for the whole test JVM: start every test without favorites
        // and without a search API.
        runBlocking {
            // The archive test counts favorites exactly (one after saving, thirty at the limit),
            // so removing each stored id must leave the list empty.
            favorites().forEach { repo.removeMediaFavorite(it.id) }
        }
        // With the search API unset, a remote 盘搜 search shows the media_library_api_empty toast,
        // which remoteSearchOpensScreenOnCreateAndOnNewIntent expects.
        AppDataStore.getInstance(app).putString(AppDataStore.Keys.SEARCH_API, null)
        AppDataStore.getInstance(app).putString(AppDataStore.Keys.PLAZA_API, null)
    }

    /**
     * The defaults are 300 ms and a condition that is never met; callers pass a longer time and a
     * condition when they wait for asynchronous work such as the web-config text or the list
     * items.
     */
    private fun idle(ms: Long = 300, until: () -> Boolean = { false }) = idleMain(ms, until)

    private fun start(intent: Intent? = null): ActivityController<MainActivity> {
        // Without an intent the activity gets Robolectric's default launch intent; with one it is
        // created as a remote search would create it.
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked.
        controller.setup()
        idle()
        return controller
    }

    /**
     * The top-level screen is the fragment hosted in main_content.
     */
    private fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.main_content)

    /**
     * The cast throws ClassCastException unless the media library is the current screen, so call
     * this only while that tab is shown.
     */
    private fun MainActivity.libraryChild(): Fragment? =
        (screen() as MediaLibraryFragment).childFragmentManager.findFragmentById(R.id.media_library_content_area)

    private fun remoteSearch(type: String, keyword: String) =
        Intent(app, MainActivity::class.java).apply {
            // These flags, together with the three extras below, make up the remote-search intent;
            // the tests show the type choosing the screen (盘搜 gives ApiSearchFragment, 广场 gives
            // PlazaFragment) and the keyword filling its search box.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_remote_search", true)
            putExtra("extra_search_type", type)
            putExtra("extra_search_keyword", keyword)
        }

    @Test
    fun screensReachableAndWebConfigTokenShown() {
        val activity = start().get()
        assertTrue(activity.screen() is MediaLibraryFragment)
        assertTrue(activity.libraryChild() is FavoriteFragment)

        val webConfig = activity.findViewById<TextView>(R.id.tv_web_config)
        // The web-config text fills in asynchronously, so the test waits up to 2000 ms for it to
        // become non-empty.
        idle(2000) { webConfig.text.isNotEmpty() }
        // The !! fails the test if no web token has been stored by the time the text is shown.
        val token = Prefs(app).getWebToken()!!
        // The text is passed as the failure message so a mismatch shows what was displayed; it
        // must carry port 34543 and the current token.
        assertTrue(webConfig.text.toString(), webConfig.text.contains(":34543/?token=$token"))

        activity.findViewById<TextView>(R.id.tab_plaza).performClick(); idle()
        assertTrue(activity.libraryChild() is PlazaFragment)
        val apiTab = activity.findViewById<TextView>(R.id.tab_api_search)
        apiTab.performClick(); idle()
        assertTrue(activity.libraryChild() is ApiSearchFragment)
        // D-pad down from the library's tab row moves into the screen's content
        apiTab.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        // Focus must land on the API search box, not just anywhere inside the fragment.
        assertTrue(activity.libraryChild()!!.requireView().findViewById<EditText>(R.id.et_search).isFocused)

        // Each bottom tab replaces the top-level screen and marks itself selected; the media
        // library comes last so the activity ends on its starting screen.
        for ((tab, type) in listOf(
            R.id.tab_local to LocalFragment::class.java,
            R.id.tab_webdav to WebDAVFragment::class.java,
            R.id.tab_cloud189 to CloudDriveFragment::class.java,
            R.id.tab_media_library to MediaLibraryFragment::class.java
        )) {
            activity.findViewById<TextView>(tab).performClick(); idle()
            assertEquals(type, activity.screen()!!.javaClass)
            assertTrue(activity.findViewById<TextView>(tab).isSelected)
        }
    }

    @Test
    fun remoteSearchOpensScreenOnCreateAndOnNewIntent() {
        // onCreate: 盘搜 opens API search with the keyword and runs the search (no API set: its toast)
        val controller = start(remoteSearch("盘搜", "流浪地球"))
        val activity = controller.get()
        val api = activity.libraryChild() as ApiSearchFragment
        assertEquals("流浪地球", api.requireView().findViewById<EditText>(R.id.et_search).text.toString())
        // The toast proves the search ran on create even though no API is configured.
        assertEquals(app.getString(R.string.media_library_api_empty), ShadowToast.getTextOfLatestToast())

        // onNewIntent: 广场 on the running activity
        activity.findViewById<TextView>(R.id.tab_local).performClick(); idle()
        controller.newIntent(remoteSearch("广场", "三体")); idle()
        val plaza = activity.libraryChild() as PlazaFragment
        assertEquals("三体", plaza.requireView().findViewById<EditText>(R.id.et_search).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tab_media_library).isSelected)

        // onNewIntent while API search is already shown searches in place
        controller.newIntent(remoteSearch("盘搜", "繁花")); idle()
        // The screen is still an ApiSearchFragment and its box now holds the new keyword.
        val api2 = activity.libraryChild() as ApiSearchFragment
        assertEquals("繁花", api2.requireView().findViewById<EditText>(R.id.et_search).text.toString())
    }

    private fun makeStorage(): File {
        // Both the newer video-read permission and the older storage permission are granted, so
        // listing works on either permission model.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE)
        val root = Environment.getExternalStorageDirectory()
        root.mkdirs()
        // The tree holds two folders, a video, two subtitle files and a text file; the expected
        // listing drops notes.txt, puts folders before files and orders case-insensitively
        // (a_shows before B_movies).
        File(root, "a_shows/s1").mkdirs()
        File(root, "a_shows/ep1.mp4").writeText("v")
        File(root, "B_movies").mkdirs()
        File(root, "movie.mkv").writeText("video")
        File(root, "movie.srt").writeText("1")
        File(root, "movie2.srt").writeText("2")
        File(root, "notes.txt").writeText("x")
        return root
    }

    private fun RecyclerView.names(): List<String> {
        // Measuring and laying out at 1920x1080 makes the RecyclerView bind its rows;
        // findViewHolderForAdapterPosition returns null for unbound positions, so the !! fails if
        // the list outgrows that area.
        measure(1920, 1080); layout(0, 0, 1920, 1080)
        return (0 until adapter!!.itemCount).map {
            findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_file_name).text.toString()
        }
    }

    private fun RecyclerView.row(name: String): android.view.View {
        // Only laid-out children are searched; first throws NoSuchElementException when no row has
        // that name.
        measure(1920, 1080); layout(0, 0, 1920, 1080)
        return (0 until childCount).map { getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_file_name).text.toString() == name }
    }

    private fun openLocal(): Pair<MainActivity, RecyclerView> {
        val activity = start().get()
        activity.findViewById<TextView>(R.id.tab_local).performClick(); idle()
        val list = activity.findViewById<RecyclerView>(R.id.rv_local_files)
        // Listing is asynchronous, so the helper waits up to 2 s for the adapter to report any
        // item.
        idle(2000) { (list.adapter?.itemCount ?: 0) > 0 }
        return activity to list
    }

    @Test
    fun localBrowsingOpensFoldersGoesBackAndPlaysWithSubtitle() {
        val root = makeStorage()
        val (activity, list) = openLocal()
        assertEquals(listOf("a_shows", "B_movies", "movie.mkv", "movie.srt", "movie2.srt"), list.names())

        // Clicking a folder row opens it; its listing again puts the folder s1 before the file
        // ep1.mp4.
        list.row("a_shows").performClick(); idle()
        assertEquals(listOf("s1", "ep1.mp4"), list.names())
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        // Back from a subfolder returns to the root listing, whose first entry is a_shows.
        assertEquals("a_shows", list.names().first())

        list.row("movie.mkv").performClick(); idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(Uri.fromFile(File(root, "movie.mkv")), started.data)
        // The array-returning getParcelableArrayExtra is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val subs = started.getParcelableArrayExtra("subs")!!.map { it as Uri }
        // Only movie.srt, whose base name equals the video's, is attached; movie2.srt is left out
        // even though it sits in the same folder.
        assertEquals(listOf(Uri.fromFile(File(root, "movie.srt"))), subs)
        assertEquals(listOf("movie.srt"), started.getStringArrayExtra("subs.name")!!.toList())
    }

    @Test
    fun backGoesUpFromAnEmptyFolderAndLeavesAtTheRoot() {
        makeStorage()
        val (activity, list) = openLocal()
        list.row("B_movies").performClick(); idle()
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        // Back inside the empty B_movies folder goes up a level instead of finishing the activity.
        assertFalse(activity.isFinishing)
        assertEquals("a_shows", list.names().first())
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        // A second back at the root finishes the activity.
        assertTrue(activity.isFinishing)
    }

    private fun longPressAndConfirm(list: RecyclerView, folder: String, name: String?) {
        // Waits up to 1 s for the long press to show its dialog before reading it.
        list.row(folder).performLongClick(); idle(1000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // A null name keeps the dialog's prefilled text, which is the folder's name.
        if (name != null) findEdit(dialog).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1000)
    }

    private fun findEdit(dialog: AlertDialog): EditText {
        // Depth-first search of the dialog's view tree that returns the first EditText found.
        fun search(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { search(v.getChildAt(it)) }
            else -> null
        }
        // The !! fails the test when the dialog holds no EditText.
        return search(dialog.window!!.decorView)!!
    }

    /**
     * Blocks for the first emission of the favorites flow, giving the current list.
     */
    private fun favorites() = runBlocking { repo.mediaFavoritesFlow.first() }

    @Test
    fun archiveDialogRefusesEmptyNameDuplicateAndLimitAndSavesFolder() {
        val root = makeStorage()
        val (_, list) = openLocal()

        // the name is prefilled with the folder's name; an empty name is refused
        list.row("B_movies").performLongClick(); idle(1000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("B_movies", findEdit(first).text.toString())
        // A name of only spaces gets the same archive_name_empty refusal as an empty one.
        findEdit(first).setText("  ")
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(app.getString(R.string.archive_name_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(favorites().isEmpty())

        // success: saved as a local favorite and the folder is marked
        longPressAndConfirm(list, "B_movies", "电影")
        assertEquals(app.getString(R.string.archive_success), ShadowToast.getTextOfLatestToast())
        val saved = favorites().single()
        assertEquals("电影", saved.name)
        // The saved favorite points at the folder's absolute path.
        assertEquals(File(root, "B_movies").absolutePath, saved.local.directoryPath)
        idle(500)
        // Laying the list out again rebinds the rows, so the B_movies row picks up the green
        // colour of a saved folder.
        list.names()
        assertEquals(
            ContextCompat.getColor(app, R.color.green),
            list.row("B_movies").findViewById<TextView>(R.id.tv_file_name).currentTextColor
        )

        // the same folder again is a duplicate
        longPressAndConfirm(list, "B_movies", null)
        assertEquals(app.getString(R.string.archive_duplicate), ShadowToast.getTextOfLatestToast())
        assertEquals(1, favorites().size)

        // at 30 favorites the dialog does not open
        runBlocking {
            // One saved favorite plus 29 more gives 30, the limit named in the expected toast.
            repeat(29) { repo.addMediaFavorite(MediaArchiveHelper.buildLocalFavorite("f$it", "/x/$it")) }
        }
        val before = ShadowDialog.getLatestDialog()
        list.row("a_shows").performLongClick(); idle(1000)
        assertEquals(app.getString(R.string.archive_limit_reached, 30), ShadowToast.getTextOfLatestToast())
        // The latest dialog is still the earlier one, so the long press opened no new dialog.
        assertTrue(before === ShadowDialog.getLatestDialog())
        assertEquals(30, favorites().size)
        assertFalse(favorites().any { it.local.directoryPath == File(root, "a_shows").absolutePath })
    }
}
