/*
 * Drives the app's WebDAV screen and its repository against a live rclone server that is started
 * for each test and stopped after it. UI tests save an account through ConfigRepository.saveAll,
 * build MainActivity with Robolectric, switch to the WebDAV tab and click rows of the two
 * RecyclerViews, finding each row by its tv_file_name text. The main looper is paused under
 * Robolectric while the server answers on real threads, so every wait goes through idleUntil,
 * which runs the looper and polls a condition until a deadline. Repository tests call listFiles
 * and getFileDownloadUrl directly, and fetch checks that a returned URL really serves the file.
 */
package org.evnenex.tyty.webdav

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evnenex.tyty.MainActivity
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.data.repository.ConfigRepository
import org.evnenex.tyty.proto.WebDavAccount
import org.evnenex.tyty.ui.WebDAVFragment
import org.evnenex.tyty.webdav.repository.WebDavRepository
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The WebDAV screen against a real WebDAV server (rclone), from the app's start: the account is
 * added as the web config page adds it, MainActivity opens the WebDAV tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1600dp-mdpi")
class WebDavTest {

    /**
     * A new server per test means a new port and temp folder, so server.url, display names and ids
     * differ between tests.
     */
    private lateinit var server: RcloneWebDav
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var view: View
    /**
     * These getters look the views up on every access and need view, which openWebDavScreen sets.
     */
    private val accounts get() = view.findViewById<RecyclerView>(R.id.rv_webdav_accounts)
    private val files get() = view.findViewById<RecyclerView>(R.id.rv_webdav_files)
    private val path get() = view.findViewById<TextView>(R.id.tv_current_path).text.toString()
    /**
     * The path label shows this text at an account's top level; a subfolder appends " / Name", as
     * in "$root / Movies".
     */
    private val root get() = app.getString(R.string.webdav_root_folder)

    @Before
    fun startServer() {
        server = RcloneWebDav()
    }

    @After
    fun stopServer() {
        server.close()
        // The DataStore lives on across tests in this JVM: leave no account of this server behind.
        runBlocking {
            val repository = WebDavRepository.getInstance(app)
            // Only accounts whose url equals this test's server URL are removed; others in the
            // store are left alone.
            repository.getAllAccounts().filter { it.url == server.url }.forEach { repository.removeAccount(it.id) }
        }
    }

    @Test
    fun accountsFromWebConfigAreListedAndLongPressDeletesAfterConfirm() {
        val account = addAccount()
        openWebDavScreen()
        // The account row appears only after the list loads asynchronously, so the test waits for
        // it before touching it.
        idleUntil { account.displayName in names(accounts) }

        row(accounts, account.displayName).performLongClick()
        confirmLatestDialog()

        idleUntil { account.displayName !in names(accounts) }
        // A null from the repository shows the delete reached storage, not only the list on
        // screen.
        assertNull(runBlocking { WebDavRepository.getInstance(app).getAccount(account.id) })
    }

    @Test
    fun openingAccountBrowsesFoldersFirstWithPathAndBackGoesUp() {
        // Folders come before files, and names compare case-insensitively: "a b 电影.mp4" precedes
        // "Alpha.mkv" because a space (32) sorts below 'l', while a case-sensitive order would put
        // 'A' (65) before 'a' (97). readme.txt is not listed.
        openAccount(addAccount())
        // 只显示文件夹、视频和字幕；文件夹在前，再按名称
        assertEquals(listOf("Movies", "zeta", "a b 电影.mp4", "Alpha.mkv"), names(files))
        assertEquals(root, path)

        row(files, "Movies").performClick()
        idleUntil { "Movie.mkv" in names(files) }
        // "Movie.en.srt" < "Movie.mkv" ('e' < 'm'), and "Movie.srt" < "Movie2.srt" ('.' is 46, '2'
        // is 50). Extras, a folder, leads, and notes.txt is hidden.
        assertEquals(listOf("Extras", "Movie.en.srt", "Movie.mkv", "Movie.srt", "Movie2.srt"), names(files))
        assertEquals("$root / Movies", path)

        val back = view.findViewById<View>(R.id.btn_back)
        back.performClick()
        idleUntil { "Alpha.mkv" in names(files) }
        assertEquals(root, path)

        // A second back at the account's top level leaves the file browser and shows the accounts
        // list again.
        back.performClick()
        idleUntil { accounts.visibility == View.VISIBLE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.container_file_browser).visibility)
    }

    @Test
    fun backBeforeAFolderListsKeepsTheParentListing() {
        // a folder of many files lists slowly
        File(server.root, "Photos").mkdir()
        // Ten thousand entries keep the Photos listing pending while back is pressed, so its late
        // result arrives after the root is shown again.
        repeat(10_000) { File(server.root, "Photos/$it.jpg").createNewFile() }
        File(server.root, "Photos/slides.mp4").writeText("s")
        openAccount(addAccount())
        row(files, "Photos").performClick()
        view.findViewById<View>(R.id.btn_back).performClick()
        org.evnenex.tyty.idleMain(3000) { "slides.mp4" in names(files) }
        assertEquals(root, path)
        // The root listing now has Photos between Movies and zeta, and none of the files inside
        // Photos.
        assertEquals(listOf("Movies", "Photos", "zeta", "a b 电影.mp4", "Alpha.mkv"), names(files))
    }

    @Test
    fun playingVideoStartsPlayerWithFileUrlAuthAndMatchingSubtitle() {
        openAccount(addAccount())
        row(files, "Movies").performClick()
        idleUntil { "Movie.mkv" in names(files) }

        row(files, "Movie.mkv").performClick()
        // Robolectric records started activities instead of launching them; peek waits without
        // consuming, then nextStartedActivity takes the intent.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // The player gets the bare file URL, and the credentials travel separately as extras.
        assertEquals("${server.url}/Movies/Movie.mkv", intent.dataString)
        assertEquals("WEBDAV", intent.getStringExtra("proxy_source_type"))
        assertEquals(server.user, intent.getStringExtra("auth_username"))
        assertEquals(server.pass, intent.getStringExtra("auth_password"))
        // 同名字幕优先于 Movie.en.srt；Movie2.srt 不匹配
        assertEquals("${server.url}/Movies/Movie.srt", intent.getStringExtra("detail_subtitle_url"))
        assertEquals("Movie.srt", intent.getStringExtra("detail_subtitle_name"))

        // The URL with the account's credentials serves the file's bytes.
        val request = Request.Builder().url(intent.dataString!!)
            .header("Authorization", Credentials.basic(server.user, server.pass)).build()
        // The body is read inside use so the response is closed after the assertion.
        OkHttpClient().newCall(request).execute().use { assertEquals("movie bytes", it.body.string()) }
    }

    @Test
    fun longPressFolderArchivesItAsWebDavFavorite() {
        val account = addAccount()
        openAccount(account)

        row(files, "Movies").performLongClick()
        confirmLatestDialog()

        val repo = AppStateRepository.getInstance(app)
        // The favorite's key is the account id, a pipe, then the folder path with a trailing
        // slash, e.g. "<id>|/Movies/". Each poll reads the flow's current first value again.
        idleUntil { runBlocking { repo.mediaFavoritesFlow.first() }.any { it.webdav.webdavPath == "${account.id}|/Movies/" } }
        val favorite = runBlocking { repo.mediaFavoritesFlow.first() }.first { it.webdav.webdavPath == "${account.id}|/Movies/" }
        assertEquals("Movies", favorite.name)
        // 收藏后文件夹名变为收藏色
        val green = ContextCompat.getColor(app, R.color.green)
        // The row is rebound only after the favorite is stored, so the colour check has to wait
        // too.
        idleUntil { row(files, "Movies").findViewById<TextView>(R.id.tv_file_name).currentTextColor == green }
    }

    @Test
    fun listingDecodesHrefsStripsBasePathAndPutsFoldersFirst() {
        // The account url without scheme and with a trailing slash, as a user may type it.
        val account = WebDavAccount.newBuilder().setId("parser-${server.port}")
            .setUrl("127.0.0.1:${server.port}/dav/").setUsername(server.user).setPassword(server.pass).build()
        val repository = WebDavRepository.getInstance(app)

        // The repository lists readme.txt too, so type filtering happens on the screen. Sizes are
        // byte counts, e.g. "alpha" gives 5, and folders report 0.
        val rootItems = runBlocking { repository.listFiles(account, "/") }.getOrThrow()
        assertEquals(
            listOf("/Movies/", "/zeta/", "/a b 电影.mp4", "/Alpha.mkv", "/readme.txt"),
            rootItems.map { it.path }
        )
        assertEquals(listOf(true, true, false, false, false), rootItems.map { it.isFolder })
        assertEquals(listOf(0L, 0L, 2L, 5L, 6L), rootItems.map { it.size })

        val extras = runBlocking { repository.listFiles(account, "/Movies/Extras/") }.getOrThrow()
        assertEquals(listOf("/Movies/Extras/clip.mp4"), extras.map { it.path })
        // The URL gains the missing scheme, keeps the /dav base with a single slash, and
        // percent-encodes the name: a space as %20 and each non-ASCII character as its UTF-8
        // bytes.
        assertEquals("http://127.0.0.1:${server.port}/dav/a%20b%20%E7%94%B5%E5%BD%B1.mp4",
            repository.getFileDownloadUrl(account, rootItems[2].path).getOrThrow())
    }

    @Test
    fun wrongPasswordShowsLoadFailureAndNoFiles() {
        // With a 401 no files ever load, so waiting for a non-empty list would time out.
        openAccount(addAccount(password = "wrong"), expectFiles = false)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        val toast = ShadowToast.getTextOfLatestToast()
        // The toast must begin with the load-failure text and carry the 401 status; the toast
        // itself is the assertion message on failure.
        assertTrue(toast, toast.startsWith(app.getString(R.string.webdav_load_failed)) && "401" in toast)
        assertEquals(emptyList<String>(), names(files))
    }

    @Test
    fun plusInAFileNameStaysAPlusForPlayback() {
        File(server.root, "Tom+Jerry.mp4").writeText("tom")
        val account = account("plus", server.url)
        val item = runBlocking { repository.listFiles(account, "/") }.getOrThrow().single { it.name == "Tom+Jerry.mp4" }
        // The name's '+' must reach the server as a plus, not as a space, or fetch gets no 200.
        assertEquals("tom", fetch(repository.getFileDownloadUrl(account, item.path).getOrThrow()))
    }

    @Test
    fun basePathWithSpacesAndChineseListsItsFilesOnly() {
        File(server.root, "纪录片 Docs/海洋.mp4").apply { parentFile!!.mkdirs() }.writeText("sea")
        // The account URL carries a further base path with a space and Chinese text; listing "/"
        // must be relative to it, so the base is stripped from "/海洋.mp4".
        val account = account("base", "${server.url}/纪录片 Docs/")
        val items = runBlocking { repository.listFiles(account, "/") }.getOrThrow()
        assertEquals(listOf("/海洋.mp4"), items.map { it.path })
        assertEquals("sea", fetch(repository.getFileDownloadUrl(account, items[0].path).getOrThrow()))
    }

    @Test
    fun passwordCorrectedThroughWebConfigIsUsedByTheNextListing() {
        val account = addAccount(password = "wrong")
        openAccount(account, expectFiles = false)
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains("401") == true }

        // Saving again for the same URL with the right password must update the stored account,
        // since the same row, by displayName, is reopened below and must list files.
        addAccount()
        view.findViewById<View>(R.id.btn_back).performClick()
        idleUntil { account.displayName in names(accounts) }
        row(accounts, account.displayName).performClick()
        idleUntil { "Alpha.mkv" in names(files) }
    }

    @Test
    fun digestServerListsWithTheRightPassword() {
        DigestWebDav(server).use { digest ->
            val items = runBlocking { repository.listFiles(account("digest", digest.url), "/") }.getOrThrow()
            assertTrue("Alpha.mkv" in items.map { it.name })
        }
    }

    // ==================== helpers ====================

    private val repository get() = WebDavRepository.getInstance(app)

    /**
     * Ids carry the port so they differ per server; these accounts go straight to the repository
     * without being saved through the config page.
     */
    private fun account(id: String, url: String): WebDavAccount = WebDavAccount.newBuilder()
        .setId("$id-${server.port}").setUrl(url).setUsername(server.user).setPassword(server.pass).build()

    private fun fetch(url: String): String {
        val request = Request.Builder().url(url).header("Authorization", Credentials.basic(server.user, server.pass)).build()
        return OkHttpClient().newCall(request).execute().use {
            // Checking 200 first makes a wrong URL or failed auth fail here with its status code,
            // not as a body mismatch.
            assertEquals(200, it.code)
            it.body.string()
        }
    }

    /** Adds the account as the web config page does (POST /api/config {"webdav": {...}}). */
    private fun addAccount(password: String = server.pass): WebDavAccount {
        // display_name includes the port so each test's row has a name that no other test's
        // account shares.
        val json = """{"url":"${server.url}","username":"${server.user}","password":"$password","display_name":"NAS ${server.port}"}"""
        val result = ConfigRepository(app).saveAll(mapOf("webdav" to json))
        assertTrue(result.errors.toString(), result.success)
        // The account is read back by URL so its id and displayName are the ones the app stored.
        return runBlocking { AppStateRepository.getInstance(app).getAllWebDavAccounts() }.first { it.url == server.url }
    }

    private fun openWebDavScreen() {
        // setup() runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tab_webdav).performClick()
        // The fragment transaction and its view come later, so the test waits before reading the
        // fragment's view.
        idleUntil { (activity.supportFragmentManager.findFragmentById(R.id.main_content) as? WebDAVFragment)?.view != null }
        view = activity.supportFragmentManager.findFragmentById(R.id.main_content)!!.requireView()
    }

    private fun openAccount(account: WebDavAccount, expectFiles: Boolean = true) {
        openWebDavScreen()
        idleUntil { account.displayName in names(accounts) }
        row(accounts, account.displayName).performClick()
        if (expectFiles) idleUntil { names(files).isNotEmpty() }
    }

    private fun confirmLatestDialog() {
        // The dialog shows asynchronously; BUTTON_POSITIVE is its confirm button.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Only laid-out child views count, so names() and row() see the rows on screen, not adapter
     * items off screen.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    private fun names(list: RecyclerView): List<String> =
        rows(list).map { it.findViewById<TextView>(R.id.tv_file_name).text.toString() }

    /**
     * Throws NoSuchElementException when no row on screen has that name.
     */
    private fun row(list: RecyclerView, name: String): View =
        rows(list).first { it.findViewById<TextView>(R.id.tv_file_name).text.toString() == name }

    /**
     * idleFor runs tasks due on the paused main looper; the sleep gives the server and background
     * threads real time. The condition is checked after each idle, and the loop fails with "timed
     * out" (IllegalStateException) once the deadline passes.
     */
    private fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }
}
