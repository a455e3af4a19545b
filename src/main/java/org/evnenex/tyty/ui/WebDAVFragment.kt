/*
 * Lets the user pick a stored WebDAV account, browse its folders, favorite folders and start
 * playback of a video with a matching subtitle. The screen has two states: the account list, or
 * the file browser with a back button, a path label and a file list, and switchView shows one or
 * the other. Browsing is driven by pathStack: clicking a folder pushes an entry, back pops one,
 * and each change calls loadFiles for the top entry. All async work runs in one fragment-wide
 * scope whose children are cancelled when the view is destroyed. A favorites flow keeps
 * favoriteKeys current so folder hearts redraw live. onViewCreated must run first, because the
 * other methods use the lateinit views and repository it assigns.
 */
package org.evnenex.tyty.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.proto.WebDavAccount
import org.evnenex.tyty.util.MediaArchiveHelper
import org.evnenex.tyty.webdav.model.WebDavFileItem
import org.evnenex.tyty.webdav.repository.WebDavRepository
import org.evnenex.tyty.webdav.ui.WebDavAccountAdapter
import org.evnenex.tyty.webdav.ui.WebDavFileAdapter

/**
 * WebDAV 账号管理和文件浏览 Fragment
 */
class WebDAVFragment : Fragment() {

    // ==================== Companion Object ====================

    companion object {
        @JvmStatic
        fun newInstance(): WebDAVFragment {
            // Takes no arguments; every instance starts on the account list with an empty path
            // stack.
            return WebDAVFragment()
        }
    }

    // ==================== UI Components ====================

    private lateinit var bottomBarHelper: BottomBarHelper

    private lateinit var rvAccounts: RecyclerView
    private lateinit var accountAdapter: WebDavAccountAdapter

    /**
     * Holds the back button, path label and file list, so switchView can show or hide them
     * together.
     */
    private lateinit var containerFileBrowser: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvCurrentPath: TextView
    private lateinit var rvFiles: RecyclerView
    private lateinit var fileAdapter: WebDavFileAdapter

    // ==================== Data ====================

    private lateinit var repository: WebDavRepository
    /** 协程作用域的子协程随 View 生命周期取消；View 重建后仍用此作用域。 */
    private val fragmentScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** The running listing; opening another folder cancels it, so its late answer can't replace the list. */
    private var loadFilesJob: Job? = null

    /** 当前视图状态 */
    private var currentViewState = ViewState.ACCOUNT_LIST

    /** 当前选中的账号 */
    private var currentAccount: WebDavAccount? = null

    /** 文件浏览路径栈 (currentPath, currentPathName) */
    private val pathStack = mutableListOf<Pair<String, String>>()

    /** 当前可见的文件列表（字幕匹配需要） */
    private var currentVisibleFiles: List<WebDavFileItem> = emptyList()

    /** WebDAV 收藏键集合（用于列表心形状态实时刷新） */
    private val favoriteKeys = mutableSetOf<String>()

    // ViewState 枚举
    private enum class ViewState {
        ACCOUNT_LIST,      // 显示账号列表
        FILE_BROWSER       // 显示文件浏览
    }

    // ==================== Lifecycle ====================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_webdav, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化 UI 组件
        rvAccounts = view.findViewById(R.id.rv_webdav_accounts)
        // A tap opens the account's root folder, and a long press asks whether to delete the
        // account.
        accountAdapter = WebDavAccountAdapter(
            onAccountClick = { account -> onAccountClick(account) },
            onAccountLongClick = { account -> showDeleteAccountDialog(account) }
        )
        rvAccounts.layoutManager = LinearLayoutManager(requireContext())
        rvAccounts.adapter = accountAdapter

        containerFileBrowser = view.findViewById(R.id.container_file_browser)
        btnBack = view.findViewById(R.id.btn_back)
        tvCurrentPath = view.findViewById(R.id.tv_current_path)
        rvFiles = view.findViewById(R.id.rv_webdav_files)
        // The adapter calls isFolderFavorited for each row it binds, and isFavorited reads
        // favoriteKeys and currentAccount at that moment.
        fileAdapter = WebDavFileAdapter(
            onItemClick = { item -> onFileItemClick(item) },
            onItemLongClick = { item -> onFolderLongClick(item) },
            isFolderFavorited = { item -> isFavorited(item) }
        )
        rvFiles.layoutManager = LinearLayoutManager(requireContext())
        rvFiles.adapter = fileAdapter

        btnBack.setOnClickListener {
            onBackClick()
        }

        // 初始化数据仓库
        repository = WebDavRepository.getInstance(requireContext())

        // 加载账号列表
        loadAccounts()

        // 设置底部导航栏
        bottomBarHelper = BottomBarHelper(
            fragment = this,
            rootView = view
        )
        // Runs after loadAccounts has been launched. The account list arrives later, in a
        // coroutine.
        bottomBarHelper.setup()

        // 设置焦点导航
        setupFocusNavigation()
        // 观察收藏状态，保证心形图标实时刷新
        observeFavorites()
    }

    /**
     * 设置遥控器焦点导航
     */
    private fun setupFocusNavigation() {
        // 使列表可获得焦点
        rvAccounts.isFocusable = true
        // Without focusable-in-touch-mode, requestFocus on these lists fails while the device is
        // in touch mode, so remote-control navigation could not start from them.
        rvAccounts.isFocusableInTouchMode = true

        rvFiles.isFocusable = true
        rvFiles.isFocusableInTouchMode = true

        btnBack.isFocusable = true
    }

    /**
     * 请求第一个内容项的焦点
     */
    private fun requestFirstContentFocus() {
        when (currentViewState) {
            ViewState.ACCOUNT_LIST -> {
                // findViewByPosition returns null when row 0 is not laid out yet, for example when
                // the list is empty or before the first layout pass. The RecyclerView itself then
                // takes focus.
                val firstAccount = rvAccounts.layoutManager?.findViewByPosition(0)
                val focusTarget = firstAccount ?: rvAccounts
                focusTarget.requestFocus()
            }
            ViewState.FILE_BROWSER -> {
                // The back button is the target because the file list is cleared while a folder
                // loads and may have no rows to focus.
                btnBack.requestFocus()
            }
        }
    }

    // ==================== View State Management ====================

    /**
     * 切换视图状态
     */
    private fun switchView(state: ViewState) {
        currentViewState = state

        when (state) {
            ViewState.ACCOUNT_LIST -> {
                rvAccounts.visibility = View.VISIBLE
                containerFileBrowser.visibility = View.GONE

                // 切换后立即尝试恢复焦点，避免必须点击才能上下移动
                rvAccounts.post {
                    // Posting defers the focus request until after the layout pass that the
                    // visibility change queued, so the newly shown views can accept focus.
                    requestFirstContentFocus()
                }
            }
            ViewState.FILE_BROWSER -> {
                rvAccounts.visibility = View.GONE
                containerFileBrowser.visibility = View.VISIBLE

                // 切换后把焦点落到可操作元素
                containerFileBrowser.post {
                    requestFirstContentFocus()
                }
            }
        }
    }

    // ==================== Account Management ====================

    /**
     * 点击账号：进入文件浏览
     */
    private fun onAccountClick(account: WebDavAccount) {
        // Set before loadFiles, which returns at once when currentAccount is null.
        currentAccount = account

        // 重置路径栈
        pathStack.clear()
        // The root entry always sits at the bottom of the stack, and onBackClick treats a stack of
        // size 1 as the root.
        pathStack.add("/" to getString(R.string.webdav_root_folder))

        // 切换到文件浏览视图
        switchView(ViewState.FILE_BROWSER)

        // 加载根目录文件
        loadFiles()
    }

    /**
     * 长按账号：确认删除
     */
    private fun showDeleteAccountDialog(account: WebDavAccount) {
        // A blank display name falls back to the account URL in the confirmation text.
        val accountName = account.displayName.takeIf { it.isNotBlank() } ?: account.url

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.webdav_account_delete_title)
            .setMessage(getString(R.string.webdav_account_delete_message, accountName))
            .setNegativeButton(R.string.archive_dialog_cancel, null)
            .setPositiveButton(R.string.archive_dialog_confirm) { _, _ ->
                deleteAccount(account)
            }
            .show()
    }

    /**
     * 删除账号
     */
    private fun deleteAccount(account: WebDavAccount) {
        fragmentScope.launch {
            // removeAccount reports its outcome as a Result. Only on success is the list reloaded,
            // so the deleted row disappears.
            repository.removeAccount(account.id)
                .onSuccess {
                    Toast.makeText(
                        context,
                        R.string.webdav_account_delete_success,
                        Toast.LENGTH_SHORT
                    ).show()
                    loadAccounts()
                }
                .onFailure { error ->
                    Toast.makeText(
                        context,
                        error.message ?: getString(R.string.webdav_account_delete_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
        }
    }

    /**
     * 加载账号列表
     */
    private fun loadAccounts() {
        fragmentScope.launch {
            // A failure while reading accounts is caught and leaves the current list on screen
            // unchanged, with no message.
            runCatching {
                repository.getAllAccounts()
            }.onSuccess { accounts ->
                accountAdapter.submitList(accounts)

                // 如果在账号列表视图，刷新后也要恢复焦点
                if (currentViewState == ViewState.ACCOUNT_LIST) {
                    // Posted so the focus request runs after the adapter has laid out the new
                    // rows.
                    rvAccounts.post { requestFirstContentFocus() }
                }
            }
        }
    }

    // ==================== File Browser ====================

    /**
     * 加载文件列表
     */
    private fun loadFiles() {
        val account = currentAccount ?: return
        // Falls back to the root path if the stack is empty.
        val currentPath = pathStack.lastOrNull()?.first ?: "/"

        // 更新路径显示
        updatePathDisplay()

        // 清空列表（显示加载状态）
        currentVisibleFiles = emptyList()
        // Emptying the list first means rows of the previous folder are never shown under the new
        // path label.
        fileAdapter.submitList(emptyList())

        // 异步加载文件
        loadFilesJob?.cancel()
        loadFilesJob = fragmentScope.launch {
            // The stored account: the web config page may have changed its credentials since the
            // account list was loaded. Playback takes them from currentAccount too.
            val stored = repository.getAccount(account.id) ?: account
            // Stored credentials replace currentAccount only if it still names the same account.
            // After back was pressed, currentAccount is null and stays null.
            if (currentAccount?.id == stored.id) currentAccount = stored
            repository.listFiles(stored, currentPath)
                .onSuccess { items ->
                    val visibleItems = items.filter { WebDavFileAdapter.shouldShowFile(it) }
                    currentVisibleFiles = visibleItems
                    fileAdapter.submitList(visibleItems)
                }
                .onFailure { error ->
                    Toast.makeText(
                        context,
                        "${getString(R.string.webdav_load_failed)}: ${error.message ?: getString(R.string.webdav_load_failed)}",
                        Toast.LENGTH_LONG
                    ).show()
                }
        }
    }

    /**
     * 订阅收藏列表变更，用于实时更新文件夹收藏心形状态。
     */
    private fun observeFavorites() {
        fragmentScope.launch {
            // collect suspends for as long as the view lives. The cancelChildren call in
            // onDestroyView ends it.
            AppStateRepository.getInstance(requireContext()).mediaFavoritesFlow.collect { favorites ->
                // 每次收藏数据变更都刷新键缓存
                favoriteKeys.clear()
                // Clearing first drops keys of favorites that were removed since the last
                // emission.
                favoriteKeys.addAll(MediaArchiveHelper.extractFavoriteKeys(favorites))
                // 初始化前可能提前收到数据，这里做安全判空
                if (::fileAdapter.isInitialized) {
                    // Emissions can arrive before onViewCreated has assigned the adapter. The
                    // isInitialized check skips the redraw in that case.
                    fileAdapter.refreshFavoriteState()
                }
            }
        }
    }

    /**
     * 判断文件夹是否已收藏
     */
    private fun isFavorited(item: WebDavFileItem): Boolean {
        // Files never show a heart, and with no open account no key can be built.
        if (!item.isFolder) return false
        val accountId = currentAccount?.id ?: return false
        val key = MediaArchiveHelper.buildWebDavFavoriteKey(accountId, item.path)
        return favoriteKeys.contains(key)
    }

    /**
     * 点击文件项
     */
    private fun onFileItemClick(item: WebDavFileItem) {
        if (item.isFolder) {
            // 文件夹：进入下一级目录
            pathStack.add(item.path to item.name)
            // The pushed entry pairs the folder path with its display name, so the path label can
            // show names while listing uses paths.
            loadFiles()
        } else {
            // 文件：检查是否为视频并播放
            if (WebDavFileAdapter.isVideoFile(item.name)) {
                // Files that are neither folders nor videos do nothing when tapped.
                playVideoFile(item)
            }
        }
    }

    /**
     * 长按文件夹：弹出收藏对话框。
     */
    private fun onFolderLongClick(item: WebDavFileItem) {
        // Only folders can be favorited, so long presses on files are ignored.
        if (!item.isFolder) return

        // The dialog's work runs in fragmentScope, so it is cancelled with the view.
        MediaArchiveHelper.showArchiveDialog(
            context = requireContext(),
            scope = fragmentScope,
            defaultName = item.name,
            onBuildFavorite = { archiveName ->
                MediaArchiveHelper.buildWebDavFavorite(
                    name = archiveName,
                    accountId = currentAccount?.id.orEmpty(),
                    webDavPath = item.path
                )
            }
        )
    }

    /**
     * 播放视频文件
     */
    private fun playVideoFile(item: WebDavFileItem) {
        val account = currentAccount ?: return

        fragmentScope.launch {
            // The video URL is fetched first. The subtitle is searched for only once that
            // succeeds.
            repository.getFileDownloadUrl(account, item.path)
                .onSuccess { videoUrl ->
                    val matchedSubtitle = findBestSubtitleForVideo(item, currentVisibleFiles)
                    // A failed subtitle URL becomes null through getOrNull, and playback continues
                    // without a subtitle.
                    val subtitleUrl = matchedSubtitle?.let { subtitleItem ->
                        repository.getFileDownloadUrl(account, subtitleItem.path).getOrNull()
                    }
                    // 跳转到播放器（携带 WebDAV 认证信息）
                    try {
                        // An explicit intent: ACTION_VIEW with the video URL as data, aimed at
                        // PlayerActivity rather than resolved by the system.
                        val playerIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(videoUrl),
                            requireContext(),
                            PlayerActivity::class.java
                        ).apply {
                            putExtra("title", item.name)
                            // 设置 sourceType 为 WEBDAV
                            putExtra("proxy_source_type", "WEBDAV")
                            // 传递 WebDAV 认证凭据
                            putExtra("auth_username", account.username)
                            putExtra("auth_password", account.password)
                            // Subtitle extras are added only when a URL was obtained, so the
                            // player gets either both the URL and the name or neither.
                            if (!subtitleUrl.isNullOrEmpty()) {
                                putExtra("detail_subtitle_url", subtitleUrl)
                                putExtra("detail_subtitle_name", matchedSubtitle?.name)
                            }
                        }
                        startActivity(playerIntent)
                    } catch (e: Exception) {
                        // Catches failures from requireContext and startActivity, for example when
                        // the fragment has been detached while the URL was fetched.
                        Toast.makeText(
                            context,
                            "无法打开播放器: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                .onFailure { error ->
                    Toast.makeText(
                        context,
                        "${getString(R.string.webdav_play_failed)}: ${error.message ?: getString(R.string.webdav_play_failed)}",
                        Toast.LENGTH_LONG
                    ).show()
                }
        }
    }

    /**
     * 为视频寻找“同名优先、前缀兜底”的字幕文件。
     */
    private fun findBestSubtitleForVideo(
        videoItem: WebDavFileItem,
        files: List<WebDavFileItem>
    ): WebDavFileItem? {
        // The base name is everything before the last dot, lowercased. A name without a dot is
        // kept whole. For "Movie.2020.mkv" the base is "movie.2020".
        val videoBaseName = videoItem.name
            .substringBeforeLast('.', videoItem.name)
            .lowercase(Locale.ROOT)
        // A name such as ".mkv" yields an empty base, and there is nothing to match against.
        if (videoBaseName.isBlank()) return null

        return files
            .asSequence()
            .filter { !it.isFolder && WebDavFileAdapter.isSubtitleFile(it.name) }
            .filter { subtitle ->
                val subtitleBase = subtitle.name
                    .substringBeforeLast('.', subtitle.name)
                    .lowercase(Locale.ROOT)
                // With base "movie.2020", "Movie.2020.srt" (base "movie.2020") matches exactly,
                // and "movie.2020.en.srt" (base "movie.2020.en") matches by prefix.
                // "movie.2020x.srt" does not match, because the dot after the base is required.
                subtitleBase == videoBaseName || subtitleBase.startsWith("$videoBaseName.")
            }
            .sortedBy { item ->
                val subtitleBase = item.name
                    .substringBeforeLast('.', item.name)
                    .lowercase(Locale.ROOT)
                // Exact matches rank 0 and prefix matches rank 1. sortedBy is stable, so within a
                // rank the listing order decides which subtitle comes first.
                if (subtitleBase == videoBaseName) 0 else 1
            }
            .firstOrNull()
    }

    /**
     * 点击返回按钮
     */
    private fun onBackClick() {
        // More than the root entry means a parent folder exists to return to.
        if (pathStack.size > 1) {
            // 返回上一级目录
            pathStack.removeAt(pathStack.size - 1)
            loadFiles()
        } else {
            // 已在根目录，返回账号列表
            currentAccount = null
            // Leaving the account resets the browser, so the next account click starts from a
            // fresh stack and an empty list.
            pathStack.clear()
            fileAdapter.submitList(emptyList())
            switchView(ViewState.ACCOUNT_LIST)
        }
    }

    /**
     * 更新路径显示
     */
    private fun updatePathDisplay() {
        // A stack of ("/", root label) and ("/Movies", "Movies") displays as "root label /
        // Movies".
        val pathText = pathStack.joinToString(" / ") { it.second }
        tvCurrentPath.text = pathText
    }

    // ==================== Lifecycle Cleanup ====================

    override fun onDestroyView() {
        // Cancelling here stops pending loads and the favorites collection, so their callbacks do
        // not touch views after the view is destroyed. Only the children are cancelled: a view
        // recreated from the back stack launches into the same scope.
        fragmentScope.coroutineContext.cancelChildren()
        // Children are cancelled before the superclass tears down the view, so no pending callback
        // runs against destroyed views.
        super.onDestroyView()
    }
}
