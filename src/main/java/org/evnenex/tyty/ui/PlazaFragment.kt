/*
 * Fetches paged share listings from an HTTP endpoint configured in AppDataStore and shows them as
 * a poster grid with favourite marks and prev/next paging. onViewCreated binds views, builds the
 * grid, wires listeners, starts a favourites collector, then runs a first load, filtered by a
 * keyword from the arguments if one is given. Every load goes through loadData, which calls
 * doGetRequest on the IO dispatcher and, back on the main thread, copies total, page size and page
 * into fields read by calcTotalPages and updatePagingUI. The collector refills favoriteKeys, which
 * the adapter checks through isFavorited. All coroutines run in fragmentScope.
 */
package org.evnenex.tyty.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evnenex.tyty.R
import org.evnenex.tyty.data.model.PlazaPosterItem
import org.evnenex.tyty.data.model.PlazaResponse
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.ui.adapter.PlazaPosterAdapter
import org.evnenex.tyty.util.MediaArchiveHelper
import org.evnenex.tyty.util.TlsCompat

/**
 * 广场页面：分享码列表展示
 */
class PlazaFragment : Fragment() {

    /**
     * Main dispatcher lets results touch views directly; SupervisorJob keeps one failed child from
     * cancelling the scope, so later loads and collectors can still launch in it.
     */
    private val fragmentScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** The running load; a new search or page cancels it, so a late answer can't overwrite the grid. */
    private var loadJob: Job? = null

    /**
     * Built on first use, which must come after attach because requireContext throws otherwise.
     * TLS uses the trust manager and socket factory from TlsCompat, allows the MODERN_TLS and
     * COMPATIBLE_TLS specs, waits 15 s to connect and 30 s per read.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val trustManager = TlsCompat.buildTrustManager(requireContext())
        val sslSocketFactory = TlsCompat.createSocketFactory(trustManager)
        
        OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory, trustManager)
            .connectionSpecs(listOf(
                ConnectionSpec.MODERN_TLS,
                ConnectionSpec.COMPATIBLE_TLS
            ))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    private val gson: Gson by lazy { Gson() }
    private val dataStore by lazy { AppDataStore.getInstance(requireContext()) }

    private lateinit var etSearch: EditText
    private lateinit var btnSearch: TextView
    private lateinit var rvPosters: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutPaging: LinearLayout
    private lateinit var btnPrevPage: TextView
    private lateinit var btnNextPage: TextView
    private lateinit var tvPageInfo: TextView

    private lateinit var posterAdapter: PlazaPosterAdapter

    /**
     * Paging state is 1-based and set from the server's answer. pageSize starts at 18, the size
     * doGetRequest asks for, and is then replaced by the size the server reports.
     */
    private var currentPage = 1
    private var totalItems = 0
    private var pageSize = 18
    private var currentKeyword = ""
    /**
     * Holds favourite keys in the form built by isFavorited; each favourites emission replaces the
     * whole set.
     */
    private val favoriteKeys = linkedSetOf<String>()

    companion object {
        const val ARG_INITIAL_KEYWORD = "initial_keyword"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_plaza, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        setupRecyclerView()
        setupListeners()
        
        // 移动端 TV 遥控器适配
        setupFocusNavigation()
        observeFavorites()
        
        // orEmpty turns a missing argument into "", so a missing or blank keyword loads the
        // unfiltered first page.
        val initialKeyword = arguments?.getString(ARG_INITIAL_KEYWORD).orEmpty()
        if (initialKeyword.isNotBlank()) {
            currentKeyword = initialKeyword
            etSearch.setText(initialKeyword)
            etSearch.setSelection(initialKeyword.length)
            loadData(1, initialKeyword)
        } else {
            loadData(1)
        }
    }

    override fun onDestroyView() {
        // Cancelling stops pending loads and the favourites collector so they don't touch views
        // after they are destroyed. Only the children are cancelled: a view recreated from the
        // back stack launches into the same scope.
        fragmentScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /** 直接调用传入关键词并执行搜索 */
    fun performSearchWithKeyword(keyword: String) {
        if (!isAdded) return
        // The lateinit check keeps a call that arrives before onViewCreated from touching an
        // unbound field.
        if (keyword.isBlank() || !::etSearch.isInitialized) return
        currentKeyword = keyword
        currentPage = 1
        etSearch.setText(keyword)
        etSearch.setSelection(keyword.length)
        loadData(1, keyword)
    }

    private fun bindViews(view: View) {
        etSearch = view.findViewById(R.id.et_search)
        btnSearch = view.findViewById(R.id.btn_search)
        rvPosters = view.findViewById(R.id.rv_posters)
        progressBar = view.findViewById(R.id.progress_bar)
        layoutPaging = view.findViewById(R.id.layout_paging)
        btnPrevPage = view.findViewById(R.id.btn_prev_page)
        btnNextPage = view.findViewById(R.id.btn_next_page)
        tvPageInfo = view.findViewById(R.id.tv_page_info)
    }

    private fun setupRecyclerView() {
        // 计算 spanCount:屏幕宽度/图片宽度(120dp)，范围 2~6
        val metrics = resources.displayMetrics
        val screenDpWidth = (metrics.widthPixels / metrics.density).toInt()
        // Example: 1080 px at density 3 is 360 dp, giving 3 columns; 2560 px at density 2 is 1280
        // dp, giving 10, clamped to 6.
        val spanCount = (screenDpWidth / 120).coerceIn(2, 6)

        rvPosters.layoutManager = GridLayoutManager(requireContext(), spanCount)
        // A favourite click joins share code and password, takes the poster file name, and opens
        // the archive dialog with the title as default name. The lambda turns the chosen name into
        // a share favourite. isFavorited is passed as a callback, so the adapter reads the live
        // set.
        posterAdapter = PlazaPosterAdapter(
            onFavoriteClick = { item ->
                val shareCode = MediaArchiveHelper.combineShareCode(item.shareCode, item.password)
                val posterFileName = MediaArchiveHelper.extractPosterFileName(item.posterUrl)
                MediaArchiveHelper.showArchiveDialog(
                    context = requireContext(),
                    scope = fragmentScope,
                    defaultName = item.title
                ) {
                    MediaArchiveHelper.buildShareFavorite(
                        name = it,
                        shareCode = shareCode,
                        poster = posterFileName,
                        overview = item.overview
                    )
                }
            },
            isFavorited = { item -> isFavorited(item) }
        )
        rvPosters.adapter = posterAdapter
    }

    private fun setupListeners() {
        btnSearch.setOnClickListener {
            // Text is trimmed, so whitespace alone counts as empty and shows the toast instead of
            // searching.
            val keyword = etSearch.text.toString().trim()
            if (keyword.isEmpty()) {
                Toast.makeText(context, R.string.media_library_search_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            currentKeyword = keyword
            currentPage = 1
            loadData(1, keyword)
        }

        btnPrevPage.setOnClickListener {
            if (currentPage > 1) {
                // currentPage changes only when the page arrives, so a failed load keeps it on the
                // page still shown.
                loadData(currentPage - 1, currentKeyword)
            }
        }

        btnNextPage.setOnClickListener {
            val totalPages = calcTotalPages()
            // Example: 40 items at 18 per page give 3 pages, so next works from pages 1 and 2
            // only.
            if (currentPage < totalPages) {
                loadData(currentPage + 1, currentKeyword)
            }
        }
    }

    private fun loadData(page: Int, keyword: String = "") {
        // Trailing slashes are stripped so appending "/api/shares" gives no double slash. With no
        // URL set, the method returns before showing the spinner or cancelling the running load.
        val apiUrl = dataStore.getString(AppDataStore.Keys.PLAZA_API, "")?.trimEnd('/')
        if (apiUrl.isNullOrEmpty()) {
            Toast.makeText(context, R.string.media_library_api_empty, Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        loadJob?.cancel()
        loadJob = fragmentScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    doGetRequest(apiUrl, page, keyword)
                }

                // A null result, which Gson gives for an empty body, clears the grid and hides
                // paging but leaves the old page fields as they were.
                if (response != null) {
                    totalItems = response.total
                    pageSize = response.pageSize
                    // The server's page is taken as it stands, so the shown page may differ from
                    // the one requested.
                    currentPage = response.page

                    // A null item list is treated as an empty page.
                    val items = response.items?.map { PlazaPosterItem.fromShareItem(it) } ?: emptyList()
                    posterAdapter.submitList(items)
                    updatePagingUI()

                    if (items.isEmpty()) {
                        Toast.makeText(context, R.string.plaza_empty, Toast.LENGTH_SHORT).show()
                    }
                    // Jumps back to the first poster so a new page isn't shown mid-scroll.
                    rvPosters.scrollToPosition(0)
                } else {
                    posterAdapter.submitList(emptyList())
                    layoutPaging.visibility = View.GONE
                    Toast.makeText(context, R.string.plaza_empty, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Leaving the screen or a newer load cancels this one: that passes, with no toast.
                ensureActive()
                // The message carries the exception text, such as "HTTP 500" thrown by
                // doGetRequest.
                Toast.makeText(context, getString(R.string.plaza_load_failed) + ": " + e.message, Toast.LENGTH_LONG).show()
            } finally {
                // Runs after success, failure and cancellation alike.
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun observeFavorites() {
        fragmentScope.launch {
            // The collector runs until onDestroyView cancels the scope's children.
            AppStateRepository.getInstance(requireContext()).mediaFavoritesFlow.collect { favorites ->
                favoriteKeys.clear()
                favoriteKeys.addAll(MediaArchiveHelper.extractFavoriteKeys(favorites))
                // The guard keeps an emission from refreshing an adapter that setupRecyclerView
                // hasn't created yet.
                if (::posterAdapter.isInitialized) {
                    posterAdapter.refreshFavoriteState()
                }
            }
        }
    }

    /**
     * Builds the key the same way a share favourite is keyed, joining code and password first, so
     * a match depends on extractFavoriteKeys yielding keys in this form.
     */
    private fun isFavorited(item: PlazaPosterItem): Boolean {
        val shareCode = MediaArchiveHelper.combineShareCode(item.shareCode, item.password)
        val favoriteKey = MediaArchiveHelper.buildTyShareFavoriteKey(shareCode)
        return favoriteKeys.contains(favoriteKey)
    }

    /**
     * Blocks on execute, so it must run off the main thread. It throws on a malformed URL, a
     * non-2xx status or a missing body, and otherwise returns what Gson parses. Example: page 2
     * with keyword "abc" requests
     * "$apiUrl/api/shares?drive_type=tianyi&page=2&page_size=18&keyword=abc", with the keyword
     * percent-encoded by addQueryParameter.
     */
    private fun doGetRequest(apiUrl: String, page: Int, keyword: String): PlazaResponse? {
        val baseUrl = "$apiUrl/api/shares".toHttpUrlOrNull()
            ?: throw Exception("Invalid API URL")

        val urlBuilder = baseUrl.newBuilder()
        urlBuilder.addQueryParameter("drive_type", "tianyi")
        urlBuilder.addQueryParameter("page", page.toString())
        urlBuilder.addQueryParameter("page_size", "18")

        if (keyword.isNotEmpty()) {
            urlBuilder.addQueryParameter("keyword", keyword)
        }

        val request = Request.Builder()
            .url(urlBuilder.build())
            .get()
            .build()

        // use closes the response, and with it the connection, whether parsing succeeds or throws.
        return okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("HTTP ${response.code}")
            }

            val body = response.body?.string() ?: throw Exception("Empty response")
            gson.fromJson(body, PlazaResponse::class.java)
        }
    }

    /**
     * Ceiling division: 40 items at 18 per page gives (40 + 17) / 18 = 3. Zero items gives 0,
     * raised to 1. A pageSize of zero or less returns 1 and avoids dividing by zero.
     */
    private fun calcTotalPages(): Int = if (pageSize > 0) ((totalItems + pageSize - 1) / pageSize).coerceAtLeast(1) else 1

    private fun updatePagingUI() {
        val totalPages = calcTotalPages()
        // No items means no paging bar; the page fields still hold the new values.
        if (totalItems <= 0) {
            layoutPaging.visibility = View.GONE
            return
        }
        layoutPaging.visibility = View.VISIBLE
        tvPageInfo.text = getString(R.string.plaza_page_format, currentPage)
        btnPrevPage.isEnabled = currentPage > 1
        // Disabled buttons are dimmed to 40% alpha, and enabled ones are drawn at full opacity.
        btnPrevPage.alpha = if (currentPage > 1) 1f else 0.4f
        btnNextPage.isEnabled = currentPage < totalPages
        btnNextPage.alpha = if (currentPage >= totalPages) 0.4f else 1f
    }

    private fun setupFocusNavigation() {
        // The callback given to TvEditTextHelper repeats the search button's logic, so both paths
        // trim, reject empty input and restart at page 1.
        TvEditTextHelper.setup(etSearch) {
            val keyword = etSearch.text.toString().trim()
            if (keyword.isEmpty()) {
                Toast.makeText(context, R.string.media_library_search_empty, Toast.LENGTH_SHORT).show()
            } else {
                currentKeyword = keyword
                currentPage = 1
                loadData(1, keyword)
            }
        }
        // Makes the buttons focusable so D-pad navigation can land on them.
        btnSearch.isFocusable = true
        btnPrevPage.isFocusable = true
        btnNextPage.isFocusable = true
    }

    /**
     * Needs the view bound, since etSearch is set only in onViewCreated.
     */
    fun requestFirstContentFocus() {
        etSearch.requestFocus()
    }
}
