/*
 * Searches a configured HTTP API for shared resources and lists the hits, and each row can be
 * archived as a favorite. A button click, the TV editor's submit action and outside calls to
 * performSearchWithKeyword all lead to performSearch. performSearch reads the API base from
 * AppDataStore, runs doSearchRequest on the IO dispatcher and hands the mapped items to the
 * adapter on the main thread. Meanwhile observeFavorites keeps favoriteKeys in step with the
 * repository flow, and the adapter calls isFavorited against that set to mark rows. onViewCreated
 * must run before any search, because it binds the views and creates the adapter.
 */
package org.evnenex.tyty.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.evnenex.tyty.R
import org.evnenex.tyty.data.model.SearchRequest
import org.evnenex.tyty.data.model.SearchResponse
import org.evnenex.tyty.data.model.SearchResultItem
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.ui.adapter.SearchResultAdapter
import org.evnenex.tyty.util.MediaArchiveHelper
import org.evnenex.tyty.util.TlsCompat

/**
 * API 搜索 Fragment — 通过配置的搜索 API 搜索资源
 */
class ApiSearchFragment : Fragment() {

    private lateinit var etSearch: EditText
    private lateinit var btnSearch: TextView
    private lateinit var rvResults: RecyclerView
    private lateinit var progressBar: ProgressBar
    lateinit var searchResultAdapter: SearchResultAdapter

    /**
     * Dispatchers.Main brings code back to the main thread after each withContext, so views are
     * updated there. With SupervisorJob, a failing child does not cancel its siblings, such as the
     * favorites collector.
     */
    private val fragmentScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** The running search; a new one cancels it, so a late answer can't overwrite the results. */
    private var searchJob: Job? = null
    /**
     * Replaced as a whole on each favorites emission and read by isFavorited. Keys from
     * extractFavoriteKeys must match the form built by buildTyShareFavoriteKey, or no row shows as
     * favorited.
     */
    val favoriteKeys = mutableSetOf<String>()

    /** 缓存带 TrustManager 的 OkHttpClient，避免每次搜索重复构建 */
    private val okHttpClient: OkHttpClient by lazy {
        // First used inside doSearchRequest on an IO thread. If the fragment is detached by then,
        // requireContext throws IllegalStateException, which reaches the search's catch block.
        val trustManager = TlsCompat.buildTrustManager(requireContext())
        val sslSocketFactory = TlsCompat.createSocketFactory(trustManager)
        // OkHttp tries the connection specs in list order, so COMPATIBLE_TLS only comes into play
        // when a MODERN_TLS handshake fails.
        OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory, trustManager)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val gson by lazy { Gson() }
    private val dataStore by lazy { AppDataStore.getInstance(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_api_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etSearch = view.findViewById(R.id.et_search)
        btnSearch = view.findViewById(R.id.btn_search)
        rvResults = view.findViewById(R.id.rv_results)
        progressBar = view.findViewById(R.id.progress_bar)

        rvResults.layoutManager = LinearLayoutManager(requireContext())

        searchResultAdapter = SearchResultAdapter(
            { item ->
                val shareCode = MediaArchiveHelper.extractShareCodeFromUrl(item.url, item.password)
                // No share code could be taken from the URL and password, so there is nothing to
                // archive.
                if (shareCode.isEmpty()) {
                    Toast.makeText(context, R.string.archive_share_code_empty, Toast.LENGTH_SHORT).show()
                } else {
                    // fragmentScope is passed in, so anything the helper launches there is
                    // cancelled by onDestroyView. The lambda turns the name confirmed in the
                    // dialog into a favorite for this share code.
                    MediaArchiveHelper.showArchiveDialog(requireContext(), fragmentScope, item.note) { name ->
                        MediaArchiveHelper.buildShareFavorite(name, shareCode)
                    }
                }
            },
            { item -> isFavorited(item) }
        )
        rvResults.adapter = searchResultAdapter

        // 监听 DataStore 收藏状态变化，实时刷新列表 UI
        observeFavorites()

        btnSearch.setOnClickListener {
            val keyword = etSearch.text.toString().trim()
            if (keyword.isEmpty()) {
                Toast.makeText(context, R.string.media_library_search_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            performSearch(keyword)
        }

        // D-pad 导航
        setupFocusNavigation()
    }

    private fun performSearch(keyword: String) {
        // Trailing slashes are trimmed so that a base of host/ becomes host/api/search rather than
        // host//api/search.
        val apiUrl = dataStore.getString(AppDataStore.Keys.SEARCH_API, "")?.trimEnd('/')
        if (apiUrl.isNullOrEmpty()) {
            Toast.makeText(context, R.string.media_library_api_empty, Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE

        searchJob?.cancel()
        searchJob = fragmentScope.launch {
            try {
                val results = withContext(Dispatchers.IO) {
                    doSearchRequest(apiUrl, keyword)
                }
                // withContext resumes on the launching dispatcher, so the adapter and toast are
                // touched on the main thread.
                searchResultAdapter.submitList(results)
                if (results.isEmpty()) {
                    Toast.makeText(context, "未找到相关资源", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Leaving the screen or a newer search cancels this one: that passes, with no toast.
                ensureActive()
                // Reached for a non-2xx status, a missing body, a non-zero API code, or network
                // and JSON errors. For an API error the text is the server's message.
                Toast.makeText(context, "搜索失败: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    fun performSearchWithKeyword(keyword: String) {
        if (!isAdded) return // Fragment 未附加到 Activity，跳过
        // A call that arrives before onViewCreated finds etSearch unbound and is skipped. Blank
        // keywords are dropped silently, unlike the button path, which shows a toast.
        if (keyword.isNotBlank() && ::etSearch.isInitialized) {
            etSearch.setText(keyword)
            // Moves the cursor to the end of the filled-in text.
            etSearch.setSelection(keyword.length)
            performSearch(keyword)
        }
    }

    /**
     * 监听 DataStore mediaFavoritesFlow，收藏状态变化时实时刷新列表 UI
     */
    private fun observeFavorites() {
        fragmentScope.launch {
            val repo = AppStateRepository.getInstance(requireContext())
            // collect keeps running until onDestroyView cancels fragmentScope's children.
            repo.mediaFavoritesFlow.collect { favorites ->
                favoriteKeys.clear()
                // Clearing first lets removed favorites drop out of the set instead of lingering.
                favoriteKeys.addAll(MediaArchiveHelper.extractFavoriteKeys(favorites))
                // 收藏状态变化后，通知 Adapter 刷新 UI
                if (::searchResultAdapter.isInitialized) {
                    searchResultAdapter.refreshFavoriteState()
                }
            }
        }
    }

    private fun isFavorited(item: SearchResultItem): Boolean {
        val shareCode = MediaArchiveHelper.extractShareCodeFromUrl(item.url, item.password)
        // Items without a share code can never show as favorited.
        if (shareCode.isEmpty()) return false
        val key = MediaArchiveHelper.buildTyShareFavoriteKey(shareCode)
        return favoriteKeys.contains(key)
    }

    /**
     * Blocks the calling thread, so it is only called inside withContext(Dispatchers.IO).
     */
    private fun doSearchRequest(apiUrl: String, keyword: String): List<SearchResultItem> {
        val jsonBody = gson.toJson(SearchRequest(keyword))
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonBody.toRequestBody(mediaType)
        val req = Request.Builder()
            .url("$apiUrl/api/search")
            .post(requestBody)
            .build()

        // use closes the response even when one of the checks below throws.
        return okHttpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            val bodyStr = resp.body?.string() ?: throw Exception("Empty response")
            val response = gson.fromJson(bodyStr, SearchResponse::class.java)
            // A non-zero code counts as a failure even when the HTTP status was successful.
            if (response.code != 0) throw Exception(response.message)
            // Only the "tianyi" group is kept. If data, mergedByType or that key is missing, the
            // result is an empty list, which performSearch reports as no resources found.
            response.data?.mergedByType?.get("tianyi")?.map { raw ->
                SearchResultItem(
                    note = raw.note,
                    url = raw.url,
                    password = raw.password
                )
            } ?: emptyList()
        }
    }

    override fun onDestroyView() {
        // Cancelling stops the favorites collector. Any search still in flight no longer delivers
        // results to the destroyed views. Only the children are cancelled: a view recreated from
        // the back stack launches into the same scope.
        fragmentScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * 通过 TvEditTextHelper 配置 EditText 的 TV 操作，提交时执行搜索；
     * 搜索按钮保持可聚焦
     */
    private fun setupFocusNavigation() {
        // Uses the same empty-keyword check as the search button, so submitting from the keyboard
        // behaves the same as clicking.
        TvEditTextHelper.setup(etSearch) {
            val keyword = etSearch.text.toString().trim()
            if (keyword.isEmpty()) {
                Toast.makeText(context, R.string.media_library_search_empty, Toast.LENGTH_SHORT).show()
                return@setup
            }
            performSearch(keyword)
        }
        // Kept focusable so the D-pad can move from the text field to the button.
        btnSearch.isFocusable = true
    }

    /** 将焦点转入内容区（EditText），供外部上下切换调用 */
    fun requestFirstContentFocus() {
        etSearch.requestFocus()
    }

    companion object {
        /**
         * Lets Java callers use ApiSearchFragment.newInstance() without going through Companion.
         */
        @JvmStatic
        fun newInstance(): ApiSearchFragment = ApiSearchFragment()
    }
}
