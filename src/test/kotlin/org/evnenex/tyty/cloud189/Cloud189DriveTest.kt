package org.evnenex.tyty.cloud189

import org.evnenex.tyty.idleMain
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evnenex.tyty.MainActivity
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.cloud189.model.Cloud189ProxySourceInfo
import org.evnenex.tyty.cloud189.repository.Cloud189Repository
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.data.repository.ConfigRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.proto.TYAccount
import org.evnenex.tyty.stubs.Cloud189Server
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * 天翼云盘 against the Cloud189 stand-in: accounts imported as the web config page imports them,
 * the drive screen opened from MainActivity's tab, the media library's share calls through the
 * repository and Cloud189PlaybackBridge.
 */
@RunWith(RobolectricTestRunner::class)
class Cloud189DriveTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the singleton for the current Robolectric application.
     */
    private val repo get() = AppStateRepository.getInstance(app)
    /**
     * The server's working copy: tests read and write paths under personal/<account id>,
     * family/<family id>, shares and .recycle.
     */
    private lateinit var data: File
    /**
     * Assigned only by openDrive, so helpers that call find must run after it.
     */
    private lateinit var activity: MainActivity

    /**
     * Ids of the two imported accounts. owner's id also names its folder under personal/.
     */
    private val owner = "13800138000"
    private val other = "13900139000"

    @Before
    fun setUp() {
        data = Files.createTempDirectory("cloud189").toFile()
        // The copy lets tests add, delete and upload files without changing DATA_DIR for later
        // tests.
        Cloud189Server.DATA_DIR.copyRecursively(data)
        Cloud189Server.start(data)
        // Reset because playsACasStubByFlashUploadIntoAFreshPlayerFolder turns it on. Otherwise a
        // later test could upload into the family space.
        AppDataStore.getInstance(app).putBoolean(AppDataStore.Keys.CAS_PLAY_IN_FAMILY, false)
        runBlocking {
            // Starts from no accounts and no favorites, so the import and favorite counts below
            // begin at zero.
            repo.replaceAllTYAccounts(emptyList())
            repo.mediaFavoritesFlow.first().forEach { repo.removeMediaFavorite(it.id) }
        }
        // cloud189_accounts as POST /api/config hands it on.
        val saved = ConfigRepository(app).saveAll(mapOf("cloud189_accounts" to Cloud189Server.accountsPayload()))
        // On failure, the message carries the per-key errors.
        assertTrue(saved.errors.toString(), saved.success)
    }

    @After
    fun tearDown() {
        data.deleteRecursively()
    }

    // ── jobs ──

    @Test
    fun listsImportedAccountsAndDeletesOneAfterConfirm() {
        openDrive()
        // Names appear masked, in import order.
        assertEquals(listOf("138****8000", "139****9000"), accountNames())

        // Index 1 is the second imported account.
        row(R.id.rv_cloud189_accounts, 1).findViewById<View>(R.id.btn_delete_account).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirm dialog names the account about to go.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().contains("139****9000"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle { accountNames().size == 1 }

        assertEquals(listOf("138****8000"), accountNames())
        // Checks storage too, not only the list, so the delete must reach AppStateRepository.
        assertEquals(listOf(owner), runBlocking { repo.getAllTYAccounts() }.map { it.id })
    }

    @Test
    fun openingAnAccountInitsItAndShowsThePersonalRoot() {
        openAccount()

        assertEquals("个人云", text(R.id.tv_current_path))
        // The personal root holds one movie folder and one folder of .cas stubs.
        assertEquals(listOf("电影", "秒传"), fileNames())
        // initAccount fetched and stored the login cookie the cookie calls need.
        assertTrue(stored(owner).cookieLoginUser.isNotEmpty())
    }

    @Test
    fun browsesPersonalAndFamilyFoldersAndBacksOut() {
        openAccount()
        openFolder("电影")
        assertEquals("个人云 / 电影", text(R.id.tv_current_path))
        assertEquals(listOf("示例电影.mp4", "示例电影.srt"), fileNames())
        // The back button reloads the root, so the wait is on the listing, not on the path text.
        click(R.id.btn_back)
        idle { fileNames() == listOf("电影", "秒传") }

        // Two families: a chooser, names as the server gives them.
        click(R.id.btn_tab_family)
        // The chooser appears only after the family list has been fetched.
        idle { ShadowDialog.getLatestDialog() is AlertDialog }
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, chooser.listView.adapter.count)
        assertEquals("我的家庭", chooser.listView.adapter.getItem(0))
        // A null view is enough for the list's item-click callback. Position 0 picks the first
        // family.
        chooser.listView.performItemClick(null, 0, 0)
        idle { fileNames() == listOf("家庭视频") }
        openFolder("家庭视频")
        assertEquals(listOf("生日.mp4"), fileNames())

        // The remote's back key goes up a folder, then to the account list.
        activity.onBackPressedDispatcher.onBackPressed()
        idle { fileNames() == listOf("家庭视频") }
        activity.onBackPressedDispatcher.onBackPressed()
        // The second back leaves the browser: the account list shows again and the browser is
        // GONE.
        idle()
        assertEquals(View.VISIBLE, find<View>(R.id.rv_cloud189_accounts).visibility)
        assertEquals(View.GONE, find<View>(R.id.container_file_browser).visibility)
    }

    @Test
    fun backBeforeAFolderListsKeepsTheParentListing() {
        // a big file: the stand-in hashes it, so 电影 lists slowly
        java.io.RandomAccessFile(File(data, "personal/$owner/电影/大片.mkv"), "rw").use { it.setLength(1L shl 28) }
        openAccount()
        // A click without waiting, so back is pressed while the slow listing is still running.
        clickFile("电影")
        click(R.id.btn_back)
        // Waits up to 3 s and stops early only if the late listing takes over. The test expects
        // the full wait, then finds the parent path and rows unchanged.
        idle(3000) { "大片.mkv" in fileNames() }
        assertEquals("个人云", text(R.id.tv_current_path))
        assertEquals(listOf("电影", "秒传"), fileNames())
    }

    @Test
    fun playsAVideoWithItsSubtitleThroughTheDownloadUrl() {
        openAccount()
        openFolder("电影")
        clickFile("示例电影.mp4")
        // The intent PlayerActivity was started with, or a failure naming the latest toast.
        val intent = idleForPlayer()

        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        assertEquals("示例电影.mp4", intent.getStringExtra("title"))
        assertEquals("CLOUD189", intent.getStringExtra("proxy_source_type"))
        assertEquals("示例电影.srt", intent.getStringExtra("detail_subtitle_name"))
        val info = Gson().fromJson(intent.getStringExtra("cloud189_proxy_source_info"), Cloud189ProxySourceInfo::class.java)
        // Playback carries which account to refresh the download URL with.
        assertEquals(owner, info.refreshContext.accountId)
        // The intent plays the snapshot's final URL, the end of the redirect walk.
        assertEquals(intent.dataString, info.downloadUrlSnapshot.finalUrl)
        // The redirect walk ends on the URL that serves the file, with Range.
        val movie = File(data, "personal/$owner/电影/示例电影.mp4").readBytes()
        // "bytes=100-199" is inclusive, 100 bytes. It matches copyOfRange(100, 200), whose end is
        // exclusive. get also demands a 206.
        assertArrayEquals(movie.copyOfRange(100, 200), get(intent.dataString!!, "bytes=100-199"))
        // The subtitle URL serves the whole file with 200.
        assertArrayEquals(File(data, "personal/$owner/电影/示例电影.srt").readBytes(), get(intent.getStringExtra("detail_subtitle_url")!!))
    }

    @Test
    fun playsACasStubByFlashUploadIntoAFreshPlayerFolder() {
        // The .cas stub refers to this shared file, so playback must serve exactly these bytes.
        val shared = File(data, "shares/纪录片/第1集.mp4").readBytes()
        openAccount()
        openFolder("秒传")
        clickFile("纪录片第1集.mp4.cas")
        val first = idleForPlayer()
        assertArrayEquals(shared, get(first.dataString!!))
        val folderName = AppDataStore.getInstance(app).getOrCreatePlayerFolder()
        // TYTY- followed by exactly ten digits.
        assertTrue(folderName.matches(Regex("TYTY-\\d{10}")))
        // The flash upload lands in the player folder in the personal space.
        assertTrue(File(data, "personal/$owner/$folderName/纪录片第1集.mp4").isFile)

        // Played again: the old player folder is deleted and purged from the recycle bin.
        clickFile("纪录片第1集.mp4.cas")
        idleForPlayer()
        // Playing again leaves exactly one folder of that name, not a second copy beside it.
        assertEquals(1, File(data, "personal/$owner").listFiles()!!.count { it.name == folderName })
        assertTrue(File(data, ".recycle").walk().none { it.name == folderName })

        // casPlayInFamily: the player folder goes to the main family (userRole 1).
        AppDataStore.getInstance(app).putBoolean(AppDataStore.Keys.CAS_PLAY_IN_FAMILY, true)
        clickFile("纪录片第1集.mp4.cas")
        val family = idleForPlayer()
        assertArrayEquals(shared, get(family.dataString!!))
        assertTrue(File(data, "family/300001/$folderName/纪录片第1集.mp4").isFile)
        val info = Gson().fromJson(family.getStringExtra("cloud189_proxy_source_info"), Cloud189ProxySourceInfo::class.java)
        // Playback of a family copy keeps the family id for URL refresh.
        assertEquals("300001", info.refreshContext.familyId)
    }

    @Test
    fun archivesPersonalAndFamilyFolders() {
        openAccount()
        longClickFile("电影")
        confirmArchiveDialog()
        // The favorite is written asynchronously after the confirm.
        idle { runBlocking { repo.mediaFavoritesFlow.first() }.size == 1 }
        val personal = runBlocking { repo.mediaFavoritesFlow.first() }.single()
        assertTrue(personal.hasTyPersonal())
        assertEquals(owner, personal.tyPersonal.accountId)
        // Archived folders show their name in R.color.green once the list rebinds.
        idle { nameColor("电影") == app.getColor(R.color.green) }
        assertEquals(app.getColor(R.color.green), nameColor("电影"))

        click(R.id.btn_tab_family)
        // Waits for the family chooser. The latest dialog may still be the archive confirm, which
        // has no list view.
        idle { ShadowDialog.getLatestDialog() is AlertDialog && (ShadowDialog.getLatestDialog() as AlertDialog).listView != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle { fileNames() == listOf("家庭视频") }
        longClickFile("家庭视频")
        confirmArchiveDialog()
        idle { runBlocking { repo.mediaFavoritesFlow.first() }.size == 2 }
        // The second favorite is the only one that is a family entry.
        val family = runBlocking { repo.mediaFavoritesFlow.first() }.single { it.hasTyFamily() }
        assertEquals("300001", family.tyFamily.familyId)
        assertEquals(owner, family.tyFamily.accountId)
    }

    @Test
    fun shareInfoListingAndSavingForTheMediaLibrary() {
        val repository = Cloud189Repository.getInstance(app)
        val account = stored(owner)
        // Init first, so the stored account has its session before the share calls.
        runBlocking { repository.initAccount(account).getOrThrow() }

        val info = runBlocking { repository.getShareInfoByCode("Ab3dEf9K") }.getOrThrow()
        assertEquals(90001L, info.shareId)
        val root = runBlocking {
            // Lists the share's root, given the id, mode, file id and folder flag from the share
            // info.
            repository.listShareDir(account, info.shareId!!, info.shareMode!!, info.fileId!!, info.isFolder)
        }.getOrThrow()
        assertEquals(listOf("第二季", "第1集.mp4", "第1集.srt"), root.map { it.fileName })
        val season = runBlocking {
            // Lists the first entry, the season folder, passing its file id twice, as in the root
            // call's trailing arguments.
            repository.listShareDir(account, info.shareId!!, info.shareMode!!, root[0].fileId, true, "", root[0].fileId)
        }.getOrThrow()
        assertEquals(listOf("第2集.mp4"), season.map { it.fileName })
        // A share with an access code answers only with it.
        assertNull(runBlocking { repository.getShareInfoByCode("Xy7kLm2P", "0000") }.getOrThrow().shareId)
        assertEquals(90002L, runBlocking { repository.getShareInfoByCode("Xy7kLm2P", "k2p9") }.getOrThrow().shareId)

        var url: String? = null
        var subtitleUrl: String? = null
        // Callback-based. onError throws, so a failure ends the test on whichever thread calls
        // back.
        Cloud189PlaybackBridge.fetchShareDownloadInfo(
            app, root[1].fileId, root[1].fileName, info.shareId!!, info.shareMode!!, "",
            root[2].fileId, root[2].fileName,
            object : Cloud189PlaybackBridge.ShareDownloadInfoCallback {
                override fun onSuccess(downloadUrl: String, subtitleDownloadUrl: String?, subtitleFileName: String?, proxySourceInfo: Cloud189ProxySourceInfo) {
                    url = downloadUrl
                    subtitleUrl = subtitleDownloadUrl
                }
                override fun onError(message: String) = throw AssertionError(message)
            }
        )
        // Up to 20 s, because the save and download walk spans several requests.
        idle(20_000) { url != null }
        assertArrayEquals(File(data, "shares/纪录片/第1集.mp4").readBytes(), get(url!!))
        assertArrayEquals(File(data, "shares/纪录片/第1集.srt").readBytes(), get(subtitleUrl!!))
        val folder = AppDataStore.getInstance(app).getOrCreatePlayerFolder()
        // Fetching share download info saves both the video and its subtitle into the player
        // folder, and nothing else.
        assertEquals(setOf("第1集.mp4", "第1集.srt"), File(data, "personal/$owner/$folder").list()!!.toSet())
    }

    // ── session refresh and error paths ──

    @Test
    fun expiredSessionsAreRefreshedWithTheAccessToken() {
        // Another login replaces the imported session keys.
        anotherLogin(owner)
        openAccount()
        assertEquals(listOf("电影", "秒传"), fileNames())
        val refreshed = stored(owner)
        // The stored key no longer has the imported "SK-<id>" form, so the refreshed session was
        // saved.
        assertNotEquals("SK-$owner", refreshed.sessionKey)

        // Expired again while browsing: the listing refreshes and retries.
        anotherLogin(owner)
        openFolder("电影")
        assertEquals(listOf("示例电影.mp4", "示例电影.srt"), fileNames())

        // The same for a family listing.
        click(R.id.btn_tab_family)
        idle { ShadowDialog.getLatestDialog() is AlertDialog }
        // Expired after the chooser appears, so the family listing itself meets the dead key.
        anotherLogin(owner)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle(10_000) { fileNames().isNotEmpty() }
        assertEquals(listOf("家庭视频"), fileNames())

        // An account stored without session keys is refreshed before anything else.
        runBlocking {
            // Blank keys on a stored account.
            repo.updateTYAccount(stored(owner).toBuilder().setSessionKey("").setFamilySessionKey("").build())
        }
        val result = runBlocking { Cloud189Repository.getInstance(app).initAccount(stored(owner)) }.getOrThrow()
        // initAccount reports the refresh and returns the account with a new session key.
        assertTrue(result.sessionRefreshed)
        assertTrue(result.account.sessionKey.isNotEmpty())
    }

    @Test
    fun deletingWithAnExpiredSessionRefreshesIt() {
        val repository = Cloud189Repository.getInstance(app)
        // Finds the movie folder's id in the listing of folder "-11".
        val movies = runBlocking { repository.listPersonalFiles(stored(owner), "-11") }.getOrThrow().first { it.fileName == "电影" }
        anotherLogin(owner)
        val deleted = runBlocking {
            // Each entry is a map of fileId, fileName and isFolder; 1 marks a folder.
            repository.deleteFiles(stored(owner), listOf(mapOf("fileId" to movies.fileId, "fileName" to movies.fileName, "isFolder" to 1)))
        }
        // The delete retries after the refresh and succeeds.
        assertEquals(true, deleted.getOrNull())
        assertFalse(File(data, "personal/$owner/电影").exists())
    }

    @Test
    fun aSessionRefreshedWhileBrowsingIsSavedForPlayback() {
        openAccount()
        anotherLogin(owner)
        openFolder("电影")
        clickFile("示例电影.mp4")
        // Only the player start is checked: the key refreshed while browsing must be the one the
        // download URL is fetched with.
        assertEquals(PlayerActivity::class.java.name, idleForPlayer().component?.className)
    }

    @Test
    fun deadAccountsAndMissingDataFailWithAMessage() {
        // Session and access token both unknown to the server: init fails, the list stays.
        runBlocking {
            repo.replaceAllTYAccounts(listOf(stored(owner).toBuilder().setSessionKey("gone").setAccessToken("gone").build()))
        }
        openDrive()
        row(R.id.rv_cloud189_accounts, 0).performClick()
        idle { ShadowToast.getTextOfLatestToast() != null }
        // The user is asked to send the config again.
        assertEquals("天翼账号已失效，请重新发送配置", ShadowToast.getTextOfLatestToast())
        // A failed init leaves the account list on screen.
        assertEquals(View.VISIBLE, find<View>(R.id.rv_cloud189_accounts).visibility)

        // A .cas whose md5 the cloud does not hold cannot be flash uploaded.
        runBlocking { repo.replaceAllTYAccounts(emptyList()) }
        // Restores the valid imported accounts for the .cas part.
        ConfigRepository(app).saveAll(mapOf("cloud189_accounts" to Cloud189Server.accountsPayload()))
        val cas = File(data, "personal/$owner/秒传/未知.mkv.cas")
        // Builds an unknown stub from a known one. It decodes the Base64 JSON, swaps each
        // 32-character uppercase hex run for a fixed other value and encodes it again.
        cas.writeText(File(data, "personal/$owner/秒传/纪录片第1集.mp4.cas").readText().let {
            String(java.util.Base64.getDecoder().decode(it.trim()))
                .replace(Regex("[0-9A-F]{32}"), "0123456789ABCDEF0123456789ABCDEF")
                .let { json -> java.util.Base64.getEncoder().encodeToString(json.toByteArray()) }
        })
        row(R.id.rv_cloud189_accounts, 0).performClick()
        idle { fileNames().isNotEmpty() }
        openFolder("秒传")
        clickFile("未知.mkv.cas")
        // Up to 20 s for the failure toast, which names the file as not flash-uploadable.
        idle(20_000) { ShadowToast.getTextOfLatestToast()?.contains("不可秒传") == true }
        // On failure, the message shows the toast text.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("播放失败"))

        // A file id the server does not know: download info fails instead of throwing.
        val missing = runBlocking { Cloud189Repository.getInstance(app).getFileDownloadInfo(stored(owner), "42") }
        // An unknown file id gives a failed Result instead of an exception.
        assertTrue(missing.isFailure)
    }

    // ── helpers ──

    private fun openDrive() {
        // setup runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.tab_cloud189).performClick()
        // The account list loads asynchronously after the tab opens.
        idle { rows(R.id.rv_cloud189_accounts).isNotEmpty() }
    }

    private fun openAccount() {
        openDrive()
        row(R.id.rv_cloud189_accounts, 0).performClick()
        // A non-empty fileNames also means the browser is visible, since fileNames is empty while
        // it is hidden.
        idle(10_000) { fileNames().isNotEmpty() }
    }

    private fun openFolder(name: String) {
        clickFile(name)
        // Both checks are needed: the path can change before the new rows arrive, and the old rows
        // are non-empty.
        idle(10_000) { text(R.id.tv_current_path).endsWith(name) && fileNames().isNotEmpty() }
    }

    private fun clickFile(name: String) = fileRow(name).performClick()

    private fun longClickFile(name: String) = fileRow(name).performLongClick()

    /**
     * Throws NoSuchElementException when no laid-out row has that name.
     */
    private fun fileRow(name: String): View =
        rows(R.id.rv_cloud189_files).first { it.findViewById<TextView>(R.id.tv_file_name).text == name }

    private fun nameColor(name: String) = fileRow(name).findViewById<TextView>(R.id.tv_file_name).currentTextColor

    private fun confirmArchiveDialog() {
        // Waits until the archive confirm is showing before pressing its positive button.
        idle { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun idleForPlayer(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so successive calls see successive
        // starts.
        idle(20_000) { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        // The failure message includes the latest toast, which usually explains why playback did
        // not start.
        return assertNotNull("PlayerActivity not started: ${ShadowToast.getTextOfLatestToast()}", intent).let { intent!! }
    }

    private fun accountNames() = rows(R.id.rv_cloud189_accounts).map { it.findViewById<TextView>(R.id.tv_account_name).text.toString() }

    /**
     * Empty while the browser is hidden, so waits on non-empty rows also wait for the browser.
     */
    private fun fileNames(): List<String> =
        if (find<View>(R.id.container_file_browser).visibility != View.VISIBLE) emptyList()
        else rows(R.id.rv_cloud189_files).map { it.findViewById<TextView>(R.id.tv_file_name).text.toString() }

    private fun rows(id: Int): List<View> {
        val list = find<RecyclerView>(id)
        // Measures and lays out at 960×2000 exact pixels, so the RecyclerView attaches rows for
        // its current data. Only rows that fit in that height come back.
        list.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 960, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun row(id: Int, index: Int) = rows(id)[index]

    private fun text(id: Int) = find<TextView>(id).text.toString()

    private fun click(id: Int) {
        find<View>(id).performClick()
        idle()
    }

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    /**
     * Throws if the account is not stored.
     */
    private fun stored(id: String): TYAccount = runBlocking { repo.getTYAccountById(id) }!!

    /** A login elsewhere: the server hands out new keys and drops the ones the app holds. */
    private fun anotherLogin(id: String) {
        val url = "https://api.cloud.189.cn/getSessionForPC.action?appId=x&accessToken=AT-$id"
        // The call must get a successful reply, or the test fails here.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertTrue(it.isSuccessful) }
    }

    private fun get(url: String, range: String? = null): ByteArray {
        val request = Request.Builder().url(url).apply { if (range != null) header("Range", range) }.build()
        return OkHttpClient().newCall(request).execute().use { response ->
            assertEquals(if (range != null) 206 else 200, response.code)
            response.body.bytes()
        }
    }

    /**
     * A fixed 500 ms with no condition, for work that needs no particular end state.
     */
    private fun idle(ms: Long = 500) = idleMain(ms)

    /** Waits up to [ms] for [until]: a slow machine may need seconds for a listing. */
    private fun idle(ms: Long = 10_000, until: () -> Boolean) = idleMain(ms, until)
}
