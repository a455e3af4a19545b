/*
 * Each test starts MainActivity under Robolectric against the share-site and TMDB servers that
 * setUp starts. It drives the Plaza and API search tabs by clicking views and reads the results
 * through the RecyclerView adapters. Favorites in the repository link the screens to the poster
 * scraper: archiving a share adds a favorite, and PosterScrapeService fills in its poster and
 * overview. Scrape runs are seen only through their log lines, so awaitScrapes counts finished
 * runs for the whole test, including the one awaited in setUp.
 */
package org.evnenex.tyty.share

import org.evnenex.tyty.idleMain
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.evnenex.tyty.MainActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.data.repository.ConfigRepository
import org.evnenex.tyty.service.PosterScrapeService
import org.evnenex.tyty.stubs.ShareSiteServer
import org.evnenex.tyty.stubs.TmdbServer
import org.evnenex.tyty.ui.ApiSearchFragment
import org.evnenex.tyty.ui.MediaLibraryFragment
import org.evnenex.tyty.ui.PlazaFragment
import org.evnenex.tyty.util.MediaArchiveHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Plaza, API search and poster scraping from MainActivity, against the share-site and TMDB stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ShareSitesTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val repo get() = AppStateRepository.getInstance(app)

    @Before
    fun setUp() {
        val shareSite = ShareSiteServer.start()
        val tmdb = TmdbServer.start()
        // the scrape the app starts with must end first: a running scrape ignores a second start
        awaitScrapes(1)
        // DataStore instances live for the whole test JVM: every test starts without favorites
        runBlocking { favorites().forEach { repo.removeMediaFavorite(it.id) } }
        // the settings as POST /api/config stores them
        saveSettings("plaza_api" to "$shareSite/", "search_api" to shareSite, "tmdb_api" to "$tmdb/", "tmdb_key" to TmdbServer.KEY)
    }

    /**
     * Puts the pairs into one map for saveAll and asserts its success flag.
     */
    private fun saveSettings(vararg pairs: Pair<String, String>) =
        assertTrue(ConfigRepository(app).saveAll(mapOf(*pairs)).success)

    /**
     * Hands a time bound and a stop condition to idleMain; by default the condition is never true,
     * so only the time bound ends the wait.
     */
    private fun idle(ms: Long = 300, until: () -> Boolean = { false }) = idleMain(ms, until)

    /**
     * Reads the current favorites once, through the first value of the flow.
     */
    private fun favorites() = runBlocking { repo.mediaFavoritesFlow.first() }

    /**
     * Each of these messages marks the end of one scrape run, whether it was skipped, finished or
     * failed.
     */
    private val scrapeEnds = setOf("TMDB API or Key not configured, skip scraping", "No favorites need scraping", "Scraping completed", "Scraping failed")

    private fun awaitScrapes(count: Int) {
        // The count includes the run awaited in setUp, so the next run in a test is awaited with
        // 2.
        idle(10_000) { ShadowLog.getLogsForTag("PosterScrapeService").count { it.msg in scrapeEnds } >= count }
        // The wait itself does not fail, so the same count is asserted again; a run that never
        // ends fails here.
        assertTrue(ShadowLog.getLogsForTag("PosterScrapeService").count { it.msg in scrapeEnds } >= count)
    }

    /**
     * Builds a MainActivity intent with the remote-search flag, a tab type and a keyword; it is
     * used both to start the activity and, through newIntent, to reach an activity already
     * running.
     */
    private fun remoteSearch(type: String, keyword: String) = Intent(app, MainActivity::class.java).apply {
        putExtra("extra_remote_search", true)
        putExtra("extra_search_type", type)
        putExtra("extra_search_keyword", keyword)
    }

    /**
     * setup takes the activity through create, start, resume and visible, and the idle that
     * follows lets the first screen's work run.
     */
    private fun start(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.setup()
        idle()
        return controller
    }

    /**
     * Plaza and API search are child fragments of the MediaLibraryFragment in main_content, so
     * they are found through its child fragment manager.
     */
    private fun MainActivity.libraryChild(): Fragment? =
        (supportFragmentManager.findFragmentById(R.id.main_content) as MediaLibraryFragment)
            .childFragmentManager.findFragmentById(R.id.media_library_content_area)

    private fun openTab(tab: Int): Pair<MainActivity, Fragment> {
        val activity = start().get()
        // Clicking the tab label swaps the library's child; the !! fails the test if no child is
        // shown.
        activity.findViewById<TextView>(tab).performClick(); idle()
        return activity to activity.libraryChild()!!
    }

    /** each row as the adapter binds it */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.rows(): List<View> {
        // Creates and binds a new holder for every position instead of reading the laid-out rows,
        // so rows off screen are included; these views are never attached to the list.
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until a.itemCount).map { a.createViewHolder(this, a.getItemViewType(it)).apply { a.bindViewHolder(this, it) }.itemView }
    }

    private fun RecyclerView.texts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }

    /** the row on screen, laid out if need be */
    private fun RecyclerView.shown(position: Int): View {
        // If no holder for the position appears within 2 s, the list is measured and laid out by
        // hand at 960×4000 so the row exists; the !! fails if it still does not.
        idle(2000) { findViewHolderForAdapterPosition(position) != null }
        if (findViewHolderForAdapterPosition(position) == null) {
            measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 960, 4000)
        }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun RecyclerView.awaitTexts(id: Int, expectedFirst: String?): List<String> {
        // Waits until the first row's text equals expectedFirst, where null stands for an empty
        // list because firstOrNull of no rows is null. It then returns the texts, which the
        // caller's assertEquals checks.
        idle(5000) { texts(id).firstOrNull() == expectedFirst }
        return texts(id)
    }

    private fun confirmArchiveDialog(): AlertDialog {
        // Waits for a dialog to show, presses its positive button, then waits until a favorite
        // appears in the repository.
        idle(2000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(2000) { favorites().isNotEmpty() }
        return dialog
    }

    private fun dialogName(dialog: AlertDialog): String {
        // Walks the dialog's view tree depth-first and returns the first EditText found; the tests
        // read the favorite's name from it.
        fun find(v: View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)!!.text.toString()
    }

    @Test
    fun plazaPagesThroughSharesAndStopsAtBothEnds() {
        val (_, plaza) = openTab(R.id.tab_plaza)
        val view = plaza.requireView()
        val grid = view.findViewById<RecyclerView>(R.id.rv_posters)
        val prev = view.findViewById<TextView>(R.id.btn_prev_page)
        val next = view.findViewById<TextView>(R.id.btn_next_page)
        val pageInfo = view.findViewById<TextView>(R.id.tv_page_info)

        // 21 tianyi shares in the data file (the aliyun one is not listed): 18 on page 1
        val page1 = grid.awaitTexts(R.id.tv_title, "三体 (2023)")
        // 21 shares at 18 per page give 18 rows on page 1 and 3 on page 2, so next is enabled only
        // on page 1.
        assertEquals(18, page1.size)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layout_paging).visibility)
        assertEquals(app.getString(R.string.plaza_page_format, 1), pageInfo.text.toString())
        assertFalse(prev.isEnabled)
        assertTrue(next.isEnabled)

        next.performClick()
        val page2 = grid.awaitTexts(R.id.tv_title, "让子弹飞 (2010)")
        assertEquals(listOf("让子弹飞 (2010)", "霸王别姬 (1993)", "三体 (2023) 幕后花絮"), page2)
        assertEquals(app.getString(R.string.plaza_page_format, 2), pageInfo.text.toString())
        assertFalse(next.isEnabled)
        assertTrue(prev.isEnabled)

        // past the last page nothing is asked for
        next.performClick(); idle(500)
        // A click past the last page must leave both the grid and the page label as they were.
        assertEquals(page2, grid.texts(R.id.tv_title))
        assertEquals(app.getString(R.string.plaza_page_format, 2), pageInfo.text.toString())

        prev.performClick()
        assertEquals(page1, grid.awaitTexts(R.id.tv_title, "三体 (2023)"))
        assertFalse(prev.isEnabled)
        // Likewise, a click before page 1 keeps the label at page 1.
        prev.performClick(); idle(500)
        assertEquals(app.getString(R.string.plaza_page_format, 1), pageInfo.text.toString())
    }

    @Test
    fun plazaSearchesByRemoteKeywordImeAndButtonAndSaysWhenNothingIsFound() {
        // the web page's remote search opens Plaza with initial_keyword
        val controller = start(remoteSearch("广场", "狂飙"))
        // The cast fails unless the remote search opened Plaza.
        val plaza = controller.get().libraryChild() as PlazaFragment
        val view = plaza.requireView()
        val grid = view.findViewById<RecyclerView>(R.id.rv_posters)
        val search = view.findViewById<EditText>(R.id.et_search)
        assertEquals(listOf("狂飙 (2023)"), grid.awaitTexts(R.id.tv_title, "狂飙 (2023)"))

        // IME submit
        search.setText("三体")
        // IME_ACTION_SEARCH is the action the keyboard's search key sends.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("三体 (2023)", "三体 (2023) 幕后花絮"), grid.awaitTexts(R.id.tv_title, "三体 (2023)"))

        // a second remote search reaches the shown Plaza through performSearchWithKeyword
        controller.newIntent(remoteSearch("广场", "繁花")); idle()
        assertEquals(listOf("繁花 (2023)"), grid.awaitTexts(R.id.tv_title, "繁花 (2023)"))
        assertEquals("繁花", search.text.toString())

        // the button, with no match: an empty grid, no paging and the empty message
        search.setText("没有这部剧")
        view.findViewById<TextView>(R.id.btn_search).performClick()
        // Waiting with null means waiting for an empty grid.
        assertEquals(emptyList<String>(), grid.awaitTexts(R.id.tv_title, null))
        assertEquals(app.getString(R.string.plaza_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view.findViewById<View>(R.id.layout_paging).visibility)
    }

    @Test
    fun plazaPosterClickArchivesShareFavoriteAndMarksIt() {
        val (_, plaza) = openTab(R.id.tab_plaza)
        val grid = plaza.requireView().findViewById<RecyclerView>(R.id.rv_posters)
        grid.awaitTexts(R.id.tv_title, "三体 (2023)")

        // the poster image comes from image.tmdb.org (the stand-in's file)
        val poster = grid.shown(0).findViewById<ImageView>(R.id.iv_poster)
        // The image loads asynchronously, so the test waits up to 5 s for a drawable before
        // asserting one.
        idle(5000) { poster.drawable != null }
        assertNotNull(poster.drawable)

        // The click goes to the laid-out holder's view, so it reaches the listener the adapter
        // set.
        grid.shown(0).performClick()
        val dialog = confirmArchiveDialog()
        assertEquals("三体 (2023)", dialogName(dialog))
        val saved = favorites().single()
        assertEquals("三体 (2023)", saved.name)
        // The code is the link's code followed by the access code in full-width parentheses, the
        // same format shareCodeIsTakenFromLinkOrCodeParameter checks.
        assertEquals("FRztim9VaxJF（访问码：fxc2）", saved.tyShare.shareCode)
        // Poster and overview are already set when the share is archived from Plaza, without any
        // scrape.
        assertEquals("santi.png", saved.poster)
        assertEquals("纳米科学家汪淼卷入一桩离奇的科学家自杀案，由此发现人类与三体文明的接触。", saved.overview)

        idle(1000)
        val green = ContextCompat.getColor(app, R.color.green)
        // rows() binds fresh holders, so the title colours reflect the favorites saved so far:
        // only row 0 is green.
        val rows = grid.rows()
        assertEquals(green, rows[0].findViewById<TextView>(R.id.tv_title).currentTextColor)
        assertTrue(rows.drop(1).none { it.findViewById<TextView>(R.id.tv_title).currentTextColor == green })
    }

    @Test
    fun apiSearchArchivesTianyiResultAndItsPosterIsScraped() {
        val (_, api) = openTab(R.id.tab_api_search)
        val view = api.requireView()
        val list = view.findViewById<RecyclerView>(R.id.rv_results)
        view.findViewById<EditText>(R.id.et_search).setText("三体")
        view.findViewById<TextView>(R.id.btn_search).performClick()

        // only the tianyi group: the aliyun share of the same title is left out
        assertEquals(listOf("三体 (2023)", "三体 (2023) 幕后花絮"), list.awaitTexts(R.id.tv_note, "三体 (2023)"))
        assertEquals(app.getString(R.string.search_result_password, "fxc2"), list.texts(R.id.tv_password)[0])

        // a link with no share code in it: a message, no dialog
        list.shown(1).performClick(); idle()
        assertEquals(app.getString(R.string.archive_share_code_empty), ShadowToast.getTextOfLatestToast())
        // No dialog has been shown in this test, so getLatestDialog is still null.
        assertNull(ShadowDialog.getLatestDialog())

        list.shown(0).performClick()
        val dialog = confirmArchiveDialog()
        assertEquals("三体 (2023)", dialogName(dialog))
        val saved = favorites().single()
        assertEquals("FRztim9VaxJF（访问码：fxc2）", saved.tyShare.shareCode)

        // the archive starts the scrape: TMDB's tv result of 2023 gives poster and overview
        awaitScrapes(2)
        idle(1000) { favorites().single().poster.isNotEmpty() }
        assertEquals("santi.png", favorites().single().poster)
        assertEquals("纳米科学家汪淼卷入一桩离奇的科学家自杀案，由此发现人类与三体文明的接触。", favorites().single().overview)
        // The colour is read from freshly bound rows, after the favorite was saved.
        assertEquals(ContextCompat.getColor(app, R.color.green), list.rows()[0].findViewById<TextView>(R.id.tv_note).currentTextColor)
    }

    @Test
    fun leavingSearchOrPlazaBeforeItsAnswerShowsNoFailure() {
        // a toast for a screen already gone has no context: the app would crash
        val crashes = mutableListOf<Throwable>()
        // Exceptions reaching the test thread's uncaught handler are collected instead of ending
        // the run; the handler is cleared again before the asserts.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val (activity, api) = openTab(R.id.tab_api_search)
        api.requireView().findViewById<EditText>(R.id.et_search).setText("三体")
        api.requireView().findViewById<TextView>(R.id.btn_search).performClick()
        // the search, then Plaza's first page, each left for the next tab while its request is out
        for (tab in listOf(R.id.tab_plaza, R.id.tab_favorite)) {
            activity.findViewById<TextView>(tab).performClick()
            // Idling the main looper after each click completes the tab switch while the previous
            // screen's request is still out.
            shadowOf(getMainLooper()).idle()
        }
        // Waits up to 3 s for either a toast or a crash; the asserts below fail on both.
        idle(3000) { ShadowToast.getTextOfLatestToast() != null || crashes.isNotEmpty() }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareCodeIsTakenFromLinkOrCodeParameter() {
        // A /t/ link plus an access code gives code（访问码：code2）. A code query parameter with an
        // empty access code gives just the code. A link that already holds an access code keeps it
        // and ignores the parameter. The h5 hash link yields an empty string.
        assertEquals("AbCd1234（访问码：x1y2）", MediaArchiveHelper.extractShareCodeFromUrl("https://cloud.189.cn/t/AbCd1234", "x1y2"))
        assertEquals("AbCd1234", MediaArchiveHelper.extractShareCodeFromUrl("https://cloud.189.cn/web/share?code=AbCd1234&type=1", ""))
        assertEquals("AbCd1234（访问码：x1y2）", MediaArchiveHelper.extractShareCodeFromUrl("https://cloud.189.cn/t/AbCd1234（访问码：x1y2）", "zzzz"))
        assertEquals("", MediaArchiveHelper.extractShareCodeFromUrl("https://h5.cloud.189.cn/share.html#/t/AbCd1234", "x1y2"))
    }

    @Test
    fun scrapeFillsPosterOnlyForNamesWithYearAndNeedsTheKey() {
        runBlocking {
            // The four favorites cover a name with a year, another name with a year, a name with
            // no year, and a name with its own poster.
            for (favorite in listOf(
                MediaArchiveHelper.buildShareFavorite("流浪地球 (2019)", "a1"),
                MediaArchiveHelper.buildShareFavorite("三体 (2023)", "a2"),
                MediaArchiveHelper.buildShareFavorite("狂飙", "a3"),
                MediaArchiveHelper.buildShareFavorite("繁花 (2023)", "a4", poster = "own.png")
            )) repo.addMediaFavorite(favorite)
        }
        fun posters() = favorites().associate { it.name to it.poster }

        // a key TMDB refuses: nothing is written
        saveSettings("tmdb_key" to "not-the-key")
        // With a key that TMDB refuses, the run ends and every poster stays as it was.
        PosterScrapeService.startScraping(app)
        // Count 2 is setUp's run plus this one, so the next run below is awaited with 3.
        awaitScrapes(2)
        assertEquals(mapOf("流浪地球 (2019)" to "", "三体 (2023)" to "", "狂飙" to "", "繁花 (2023)" to "own.png"), posters())

        saveSettings("tmdb_key" to TmdbServer.KEY)
        PosterScrapeService.startScraping(app)
        awaitScrapes(3)
        // tv first (三体 of 2023, not 2024), then movie (流浪地球); no year or a poster already: left alone
        assertEquals(mapOf("流浪地球 (2019)" to "liulangdiqiu.png", "三体 (2023)" to "santi.png", "狂飙" to "", "繁花 (2023)" to "own.png"), posters())
        assertEquals("太阳即将毁灭，人类推动地球逃离太阳系。", favorites().first { it.name == "流浪地球 (2019)" }.overview)
    }

    @Test
    fun filmYearFiltersTheMovieSearch() {
        runBlocking { repo.addMediaFavorite(MediaArchiveHelper.buildShareFavorite("星际邮差 (2021)", "a5")) }
        PosterScrapeService.startScraping(app)
        awaitScrapes(2)
        // single() also checks that no other favorite was added.
        assertEquals("xingjiyouchai2021.png", favorites().single().poster)
    }
}
