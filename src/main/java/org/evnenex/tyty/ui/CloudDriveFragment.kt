/*
 * Shows the 189 cloud drive screen: a list of saved accounts and, after one is opened, a browser
 * for its personal or family cloud folders. Clicking an account initialises it through the
 * repository, resets the browsing state and loads the root folder. Folder navigation is kept in
 * pathStack, and loadFiles always lists whichever folder is on top of it. Long-pressing a folder
 * offers to favourite it, and a collected favorites flow keeps the star state in the file list
 * current. Clicking a video resolves a playable URL, either through the CAS bridge or directly,
 * and starts the player activity with a serialized proxy source and an optional matching subtitle.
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.evnenex.tyty.R
import org.evnenex.tyty.cloud189.Cloud189Constants
import org.evnenex.tyty.cloud189.Cloud189PlaybackBridge
import org.evnenex.tyty.cloud189.model.Cloud189ProxySourceInfo
import org.evnenex.tyty.cloud189.model.Cloud189RefreshContext
import org.evnenex.tyty.cloud189.model.FamilyInfo
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.cloud189.model.UserInfoResult
import org.evnenex.tyty.cloud189.model.isCasFile
import org.evnenex.tyty.cloud189.repository.Cloud189Repository
import org.evnenex.tyty.cloud189.ui.Cloud189AccountAdapter
import org.evnenex.tyty.cloud189.ui.Cloud189FileAdapter
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.proto.TYAccount
import org.evnenex.tyty.util.MaskUtil
import org.evnenex.tyty.util.MediaArchiveHelper

/**
 * 网盘页面 Fragment
 * 管理天翼云盘账号列表与个人云、家庭云文件浏览
 */
class CloudDriveFragment : Fragment() {

    /**
     * Main dispatcher lets every launched block touch views directly. SupervisorJob keeps one
     * failed child from cancelling the others, such as the favorites collection. Its children are
     * cancelled in onDestroyView; a view recreated from the back stack launches into it again.
     */
    private val fragmentScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** The running listing; opening another folder cancels it, so its late answer can't replace the list. */
    private var loadFilesJob: Job? = null

    // UI 组件
    private lateinit var rvAccounts: RecyclerView
    /**
     * Rows call back into onAccountClick to open an account and showDeleteAccountDialog to remove
     * it.
     */
    private lateinit var accountAdapter: Cloud189AccountAdapter

    /**
     * Holds the back button, path label, tabs and file list, and is shown only in the FILE_BROWSER
     * state.
     */
    private lateinit var containerFileBrowser: LinearLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvCurrentPath: TextView
    private lateinit var btnTabPersonal: TextView
    private lateinit var btnTabFamily: TextView
    private lateinit var rvFiles: RecyclerView
    /**
     * Asks isFavorited for each row, so a new favorite key set only shows up after
     * refreshFavoriteState is called.
     */
    private lateinit var fileAdapter: Cloud189FileAdapter
    private lateinit var bottomBarHelper: BottomBarHelper
    /**
     * Assigned in onViewCreated before loadAccounts runs, because every load and play path calls
     * through it.
     */
    private lateinit var repository: Cloud189Repository

    // 当前状态
    private var currentAccount: TYAccount? = null
    /**
     * Filled from the init result and cleared on leaving the account; nothing else in this class
     * reads it.
     */
    private var userInfo: UserInfoResult? = null
    /**
     * Cached family list for the open account, so getFamilyList runs only once per account;
     * onAccountClick and onBackClick reset it to null.
     */
    private var familyList: List<FamilyInfo>? = null
    /**
     * Chooses which listing call loadFiles makes and how favorite keys are built.
     */
    private var currentCloudType = CloudType.PERSONAL
    /**
     * Only meaningful while currentCloudType is FAMILY; it is null on the personal tab.
     */
    private var currentFamilyId: String? = null
    /**
     * Folder trail from the root down, as (folder id, display name). onAccountClick, enterFamily
     * and the personal tab reset it to a single root entry, so a size above one means a subfolder
     * is open.
     */
    private val pathStack = mutableListOf<Pair<String, String>>()  // <id, name>
    /**
     * Read by requestFirstContentFocus and loadAccounts to decide where focus goes.
     */
    private var currentViewState = ViewState.ACCOUNT_LIST
    /**
     * The filtered listing of the folder now shown. The subtitle search reads it, so it is emptied
     * the moment a new listing starts.
     */
    private var currentVisibleFiles: List<FileItem> = emptyList()

    // 收藏状态
    private val favoriteKeys: MutableSet<String> = mutableSetOf()

    /**
     * Tells apart the two storage spaces of one account; the family space also needs
     * currentFamilyId.
     */
    private enum class CloudType {
        PERSONAL,  // 天翼个人云
        FAMILY     // 天翼家庭云
    }

    /**
     * Which of the two stacked layouts is visible; switchView is the only place that changes it.
     */
    private enum class ViewState {
        ACCOUNT_LIST,  // 账号列表视图
        FILE_BROWSER   // 文件浏览视图
    }

    /**
     * Only inflates the layout; all view lookup and wiring waits for onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_cloud_drive, container, false)
    }

    /**
     * Wires both lists and buttons, loads the saved accounts and starts watching favorites. The
     * screen opens in the ACCOUNT_LIST state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // 初始化账号列表视图
        rvAccounts = view.findViewById(R.id.rv_cloud189_accounts)

        // Both callbacks receive the account object bound to the clicked row.
        accountAdapter = Cloud189AccountAdapter(
            onItemClick = { account -> onAccountClick(account) },
            onDeleteClick = { account -> showDeleteAccountDialog(account) }
        )
        // Plain vertical list; the adapter supplies the row views.
        rvAccounts.layoutManager = LinearLayoutManager(requireContext())
        rvAccounts.adapter = accountAdapter

        // 初始化文件浏览视图
        containerFileBrowser = view.findViewById(R.id.container_file_browser)

        // Back moves up one folder, or leaves the account once the root is reached.
        btnBack = view.findViewById(R.id.btn_back)
        tvCurrentPath = view.findViewById(R.id.tv_current_path)
        btnTabPersonal = view.findViewById(R.id.btn_tab_personal)
        btnTabFamily = view.findViewById(R.id.btn_tab_family)
        rvFiles = view.findViewById(R.id.rv_cloud189_files)

        // Short clicks open folders or play videos; long clicks are ignored by onFolderLongClick
        // unless the item is a folder.
        fileAdapter = Cloud189FileAdapter(
            onItemClick = { item -> onFileItemClick(item) },
            onLongClick = { item -> onFolderLongClick(item) },
            isFavorited = { item -> isFavorited(item) }
        )
        // Vertical list of the current folder's entries.
        rvFiles.layoutManager = LinearLayoutManager(requireContext())
        rvFiles.adapter = fileAdapter

        // 设置按钮点击事件
        btnBack.setOnClickListener { onBackClick() }
        // The tab buttons change the cloud type and reload from that space's root.
        btnTabPersonal.setOnClickListener { onTabPersonalClick() }
        btnTabFamily.setOnClickListener { onTabFamilyClick() }

        // 获取存储库实例
        repository = Cloud189Repository.getInstance(requireContext())

        // 加载账号列表
        loadAccounts()


        // 初始化 BottomBar 辅助类
        bottomBarHelper = BottomBarHelper(this, view)
        // Called after the fragment's own views are wired.
        bottomBarHelper.setup()

        // 设置焦点导航
        setupFocusNavigation(view)

        // 监听收藏变化
        observeFavorites()
    }

    /**
     * 切换视图显示
     */
    private fun switchView(state: ViewState) {
        // Stored first because the posted focus request reads currentViewState when it runs.
        currentViewState = state
        when (state) {
            ViewState.ACCOUNT_LIST -> {
                rvAccounts.visibility = View.VISIBLE
                containerFileBrowser.visibility = View.GONE
                // Posted so focus is requested after the newly visible list has been laid out.
                rvAccounts.post { requestFirstContentFocus() }
            }
            ViewState.FILE_BROWSER -> {
                rvAccounts.visibility = View.GONE
                containerFileBrowser.visibility = View.VISIBLE
                // Same deferral for the file browser, whose focus target is the back button.
                containerFileBrowser.post { requestFirstContentFocus() }
            }
        }
    }

    /**
     * 设置焦点导航
     */
    private fun setupFocusNavigation(root: View) {
        // 账号列表
        rvAccounts.isFocusable = true
        // Both lists may take focus themselves, so key navigation works even before they have
        // rows.
        rvAccounts.isFocusableInTouchMode = true

        // 文件列表
        rvFiles.isFocusable = true
        rvFiles.isFocusableInTouchMode = true

        // Tab和返回按钮
        btnBack.isFocusable = true
        // Makes the back button and both tabs reachable by key navigation.
        btnTabPersonal.isFocusable = true
        btnTabFamily.isFocusable = true
    }

    /**
     * 请求第一个内容焦点
     */
    private fun requestFirstContentFocus() {
        // Picks the focus target from the state that is current when the posted call runs, not
        // when it was posted.
        when (currentViewState) {
            ViewState.ACCOUNT_LIST -> {
                (rvAccounts.layoutManager?.findViewByPosition(0) ?: rvAccounts).requestFocus()
            }
            // The back button is the fixed entry point of the browser layout.
            ViewState.FILE_BROWSER -> {
                btnBack.requestFocus()
            }
        }
    }

    /**
     * 账号点击处理
     */
    private fun onAccountClick(account: TYAccount) {
        // Runs on the main dispatcher, so state and views are updated right after the suspending
        // init call returns.
        fragmentScope.launch {
            val result = repository.initAccount(account)
            if (result.isSuccess) {
                // Keeps the account returned by init rather than the clicked one, so later calls
                // use what init produced.
                val authResult = result.getOrThrow()
                currentAccount = authResult.account
                userInfo = authResult.userInfo

                // 重置状态
                familyList = null
                currentFamilyId = null
                currentCloudType = CloudType.PERSONAL
                pathStack.clear()
                // Root entry that onBackClick treats as the floor of the folder trail.
                pathStack.add(Cloud189Constants.ROOT_FOLDER_ID to getString(R.string.cloud189_root_folder))

                // 更新 UI
                updateTabDisplay()
                // The view is switched before loading, so the path label and emptied list show at
                // once.
                switchView(ViewState.FILE_BROWSER)

                // 加载文件
                loadFiles()
            } else {
                // Prefers the exception's own message and falls back to a generic string when it
                // is null.
                Toast.makeText(
                    context,
                    result.exceptionOrNull()?.message ?: getString(R.string.cloud189_init_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * 显示删除账号确认对话框
     */
    private fun showDeleteAccountDialog(account: TYAccount) {
        // Masks the account id with maskIfPhone before it appears in the message. Cancel does
        // nothing; confirm calls deleteAccount.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.cloud189_account_delete_title)
            .setMessage(getString(R.string.cloud189_account_delete_message, MaskUtil.maskIfPhone(account.id)))
            .setNegativeButton(R.string.archive_dialog_cancel, null)
            .setPositiveButton(R.string.archive_dialog_confirm) { _, _ ->
                deleteAccount(account)
            }
            .show()
    }

    /**
     * 删除账号
     */
    private fun deleteAccount(account: TYAccount) {
        // Reloads the whole account list only when the delete succeeded.
        fragmentScope.launch {
            val result = repository.deleteAccount(account.id)
            if (result.isSuccess) {
                Toast.makeText(
                    context,
                    R.string.cloud189_account_delete_success,
                    Toast.LENGTH_SHORT
                ).show()
                loadAccounts()
            } else {
                Toast.makeText(
                    context,
                    result.exceptionOrNull()?.message ?: getString(R.string.cloud189_account_delete_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * 加载文件列表
     */
    private fun loadFiles() {
        // Does nothing while no account is open.
        val account = currentAccount ?: return
        // The top of pathStack is the folder to list; with an empty stack it falls back to the
        // root id.
        val folderId = pathStack.lastOrNull()?.first ?: Cloud189Constants.ROOT_FOLDER_ID

        // 更新路径显示
        updatePathDisplay()

        // 清空显示
        currentVisibleFiles = emptyList()
        // Clears the old rows at once, so a stale folder is never shown under the new path.
        fileAdapter.submitList(emptyList())

        loadFilesJob?.cancel()
        // Keeps the job so the next call can cancel it before its result is applied.
        loadFilesJob = fragmentScope.launch {
            val result = when (currentCloudType) {
                CloudType.PERSONAL -> repository.listPersonalFiles(account, folderId)
                // The family listing needs a selected family; without one a failed Result is made
                // here, and it ends in the error toast below.
                CloudType.FAMILY -> {
                    val familyId = currentFamilyId
                    if (familyId != null) {
                        repository.listFamilyFiles(account, familyId, folderId)
                    } else {
                        Result.failure(Exception("未选择家庭"))
                    }
                }
            }

            if (result.isSuccess) {
                val files = result.getOrThrow()
                // Only entries that pass shouldShowFile are kept and later searched for subtitles.
                val filteredFiles = files.filter { Cloud189FileAdapter.shouldShowFile(it) }
                currentVisibleFiles = filteredFiles
                fileAdapter.submitList(filteredFiles)
            } else {
                // After a failure the list stays empty, and currentVisibleFiles stays empty as
                // well.
                Toast.makeText(
                    context,
                    getString(R.string.cloud189_load_failed) + ": " +
                        (result.exceptionOrNull()?.message ?: getString(R.string.cloud189_load_failed)),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * 观察收藏变化
     */
    private fun observeFavorites() {
        // Collects for the life of the view; cancelChildren in onDestroyView ends it.
        fragmentScope.launch {
            AppStateRepository.getInstance(requireContext())
                .mediaFavoritesFlow
                .collect { items ->
                    favoriteKeys.clear()
                    favoriteKeys.addAll(MediaArchiveHelper.extractFavoriteKeys(items))
                    // Guards against an emission arriving before the adapter exists.
                    if (::fileAdapter.isInitialized) {
                        fileAdapter.refreshFavoriteState()
                    }
                }
        }
    }

    /**
     * 检查是否已收藏
     */
    private fun isFavorited(item: FileItem): Boolean {
        // Only folders can be favorites, so files always show as not favorited.
        if (!item.isFolder) return false
        val accountId = currentAccount?.id ?: return false
        // The key depends on the cloud type. The same folder id under a personal space and a
        // family space gives different keys.
        val key = when (currentCloudType) {
            CloudType.PERSONAL -> {
                MediaArchiveHelper.buildTyPersonalFavoriteKey(accountId, item.fileId)
            }
            CloudType.FAMILY -> {
                // Family folders cannot match without a selected family id.
                val familyId = currentFamilyId ?: return false
                MediaArchiveHelper.buildTyFamilyFavoriteKey(accountId, familyId, item.fileId)
            }
        }
        return favoriteKeys.contains(key)
    }

    /**
     * 文件项点击处理
     */
    private fun onFileItemClick(item: FileItem) {
        // Folders push onto pathStack and reload. Non-video files are ignored.
        if (item.isFolder) {
            // 进入文件夹
            pathStack.add(item.fileId to item.fileName)
            loadFiles()
        } else {
            // 播放视频
            if (Cloud189FileAdapter.isVideoFile(item.fileName)) {
                playVideoFile(item)
            }
        }
    }

    /**
     * 文件夹长按处理
     */
    private fun onFolderLongClick(item: FileItem) {
        // Long-press is meaningful only for folders.
        if (!item.isFolder) return

        val account = currentAccount ?: return

        // The trailing lambda receives the chosen alias and builds the favorite record for the
        // space now browsed.
        MediaArchiveHelper.showArchiveDialog(
            requireContext(),
            fragmentScope,
            item.fileName
        ) { alias ->
            when (currentCloudType) {
                CloudType.PERSONAL -> {
                    MediaArchiveHelper.buildPersonalFavorite(
                        alias,
                        account.id,
                        item.fileId
                    )
                }
                CloudType.FAMILY -> {
                    MediaArchiveHelper.buildFamilyFavorite(
                        alias,
                        account.id,
                        item.fileId,
                        currentFamilyId ?: ""
                    )
                }
            }
        }
    }

    /**
     * 播放视频文件
     */
    private fun playVideoFile(item: FileItem) {
        // Shows a toast and stops when no account is open.
        val account = currentAccount ?: run {
            Toast.makeText(context, R.string.cloud189_account_not_init, Toast.LENGTH_SHORT).show()
            return
        }

        fragmentScope.launch {
            // Personal playback passes a null family id to every download call.
            val familyId = if (currentCloudType == CloudType.FAMILY) currentFamilyId else null

            // 检查是否为 CAS 文件
            if (isCasFile(item.fileName, item.fileSize)) {
                // CAS 文件：先获取下载地址，再通过 Bridge 获取完整播放参数
                val casResult = repository.getFileDownloadUrl(account, item.fileId, familyId, null)
                // Stops after a toast when the download URL cannot be obtained.
                if (casResult.isFailure) {
                    Toast.makeText(
                        context,
                        getString(R.string.cloud189_play_failed) + ": " +
                            (casResult.exceptionOrNull()?.message ?: getString(R.string.cloud189_play_failed)),
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }

                val casUrl = casResult.getOrThrow()

                // 查找字幕文件
                val subtitleFile = findBestSubtitleForVideo(item, currentVisibleFiles)

                Cloud189PlaybackBridge.fetchCasDownloadInfo(
                    requireContext(),
                    account.id,
                    casUrl,
                    subtitleFile?.fileId,
                    subtitleFile?.fileName,
                    familyId,
                    null,
                    object : Cloud189PlaybackBridge.ShareDownloadInfoCallback {
                        // The callback builds the player intent from the URLs and proxy info that
                        // the bridge supplies.
                        override fun onSuccess(
                            downloadUrl: String,
                            subtitleDownloadUrl: String?,
                            subtitleFileName: String?,
                            proxySourceInfo: Cloud189ProxySourceInfo
                        ) {
                            try {
                                val playerIntent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                                    // Targets the player activity by class name, so the implicit
                                    // VIEW action does not offer a chooser.
                                    setClassName(requireContext(), PLAYER_ACTIVITY_CLASS_NAME)
                                    putExtra("title", item.fileName)
                                    putExtra(EXTRA_PROXY_SOURCE_TYPE, "CLOUD189")
                                    // The proxy source is passed as JSON text, so it travels as a
                                    // plain string extra.
                                    putExtra(EXTRA_CLOUD189_PROXY_SOURCE_INFO, Gson().toJson(proxySourceInfo))
                                    // Subtitle extras are added only when a non-empty subtitle URL
                                    // came back.
                                    if (!subtitleDownloadUrl.isNullOrEmpty()) {
                                        putExtra(DETAIL_SUBTITLE_URL, subtitleDownloadUrl)
                                        putExtra(DETAIL_SUBTITLE_NAME, subtitleFileName)
                                    }
                                }
                                startActivity(playerIntent)
                            } catch (e: Exception) {
                                Toast.makeText(context, "无法打开播放器: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }

                        // Bridge failures end in a toast with the bridge's own message.
                        override fun onError(message: String) {
                            Toast.makeText(
                                context,
                                getString(R.string.cloud189_play_failed) + ": " + message,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                )
                // Keeps the normal download path from also running for a CAS file.
                return@launch
            }

            // 普通文件处理（标准方式）
            val infoResult = repository.getFileDownloadInfo(account, item.fileId, familyId, null)
            if (!infoResult.isSuccess) {
                Toast.makeText(
                    context,
                    getString(R.string.cloud189_play_failed) + ": " +
                        (infoResult.exceptionOrNull()?.message ?: getString(R.string.cloud189_play_failed)),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            val downloadInfo = infoResult.getOrThrow()

            // A subtitle URL is fetched through the API client directly rather than the
            // repository.
            val apiClient = repository.getApiClient(account)

            // 查找字幕文件
            val subtitleFile = findBestSubtitleForVideo(item, currentVisibleFiles)

            // 获取字幕下载 URL
            val subtitleDownloadUrl = subtitleFile?.let {
                // A failed subtitle lookup becomes null, so playback goes on without a subtitle.
                apiClient.getFileDownloadUrl(it.fileId, familyId).getOrNull()
            }

            // 创建代理源信息
            val proxySourceInfo = Cloud189ProxySourceInfo(
                Cloud189RefreshContext(account.id, item.fileId, familyId, null),
                downloadInfo
            )

            // 打开播放器
            try {
                // Same explicit intent and extras as the CAS callback, but the URL comes from
                // finalUrl.
                val playerIntent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadInfo.finalUrl)).apply {
                    setClassName(requireContext(), PLAYER_ACTIVITY_CLASS_NAME)
                    putExtra("title", item.fileName)
                    putExtra(EXTRA_PROXY_SOURCE_TYPE, "CLOUD189")
                    putExtra(EXTRA_CLOUD189_PROXY_SOURCE_INFO, Gson().toJson(proxySourceInfo))
                    if (!subtitleDownloadUrl.isNullOrEmpty()) {
                        putExtra(DETAIL_SUBTITLE_URL, subtitleDownloadUrl)
                        putExtra(DETAIL_SUBTITLE_NAME, subtitleFile?.fileName)
                    }
                }
                startActivity(playerIntent)
            } catch (e: Exception) {
                Toast.makeText(context, "无法打开播放器: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 查找最佳字幕匹配（优先同名）
     */
    private fun findBestSubtitleForVideo(videoItem: FileItem, files: List<FileItem>): FileItem? {
        // Base names compare without extension and case; a name with no dot keeps its whole text.
        // For example, "Movie.mkv" gives "movie".
        val videoBase = videoItem.fileName.substringBeforeLast('.', videoItem.fileName).lowercase()
        // A name such as ".mkv" gives a blank base and yields no subtitle.
        if (videoBase.isBlank()) {
            return null
        }

        // Only subtitle files that are not folders are candidates.
        return files.asSequence()
            .filter { !it.isFolder && Cloud189FileAdapter.isSubtitleFile(it.fileName) }
            .filter {
                val base = it.fileName.substringBeforeLast('.', it.fileName).lowercase()
                // With video "Movie.mkv", "movie.srt" matches exactly and "Movie.en.ass" (base
                // "movie.en") matches by prefix, but "Movies.srt" does not.
                base == videoBase || base.startsWith("$videoBase.")
            }
            .sortedBy { item ->
                val base = item.fileName.substringBeforeLast('.', item.fileName).lowercase()
                // Exact matches rank 0 and prefixed ones rank 1. sortedBy is stable, so ties keep
                // listing order and "movie.srt" wins over "Movie.en.ass".
                if (base == videoBase) 0 else 1
            }
            .firstOrNull()
    }

    /**
     * 返回按钮处理
     */
    private fun onBackClick() {
        // Above the root entry it pops one folder and reloads.
        if (pathStack.size > 1) {
            // 返回上一级目录
            pathStack.removeAt(pathStack.size - 1)
            loadFiles()
        } else {
            // 返回账号列表
            currentAccount = null
            userInfo = null
            familyList = null
            currentFamilyId = null
            pathStack.clear()
            fileAdapter.submitList(emptyList())
            switchView(ViewState.ACCOUNT_LIST)
        }
    }

    /**
     * 个人云按钮点击
     */
    private fun onTabPersonalClick() {
        // Ignored when already on the personal tab, so the current folder is not reset.
        if (currentCloudType == CloudType.PERSONAL) return

        currentCloudType = CloudType.PERSONAL
        currentFamilyId = null
        pathStack.clear()
        pathStack.add(Cloud189Constants.ROOT_FOLDER_ID to getString(R.string.cloud189_root_folder))
        updateTabDisplay()
        loadFiles()
    }

    /**
     * 家庭云按钮点击
     */
    private fun onTabFamilyClick() {
        // Ignored when already in family mode; picking another family needs a switch to personal
        // first.
        if (currentCloudType == CloudType.FAMILY) return

        val account = currentAccount ?: return

        // Launched because the family list may need a network call and a re-init.
        fragmentScope.launch {
            // 获取家庭列表
            if (familyList == null) {
                var result = repository.getFamilyList(account)

                // 如果失败，尝试重新初始化
                if (!result.isSuccess) {
                    // A missing message becomes empty text, so the retry checks below fail and the
                    // first result stands.
                    val errorMsg = result.exceptionOrNull()?.message ?: ""
                    // Only these two error texts trigger one re-init and a single retry with the
                    // refreshed account.
                    if (errorMsg.contains("InvalidSessionKey") || errorMsg.contains("InvalidArgument")) {
                        val initResult = repository.initAccount(account)
                        if (initResult.isSuccess) {
                            val authResult = initResult.getOrThrow()
                            // Stores the re-initialised account so later calls use it.
                            currentAccount = authResult.account
                            result = repository.getFamilyList(authResult.account)
                        }
                    }
                }

                if (!result.isSuccess) {
                    Toast.makeText(context, "获取家庭列表失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // Cached only on success, so a failed fetch is tried again on the next tab click.
                familyList = result.getOrThrow()
            }

            val families = familyList ?: return@launch

            if (families.isEmpty()) {
                Toast.makeText(context, "没有家庭云", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // A single family is entered at once; with several the user picks one from a dialog.
            if (families.size == 1) {
                // 只有一个家庭，直接进入
                enterFamily(families[0])
            } else {
                // 多个家庭，显示选择对话框
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.cloud189_select_family))
                    .setItems(families.map { it.remarkName ?: it.familyId ?: "未知" }.map { MaskUtil.maskIfPhone(it) }.toTypedArray()) { _, which ->
                        enterFamily(families[which])
                    }
                    .show()
            }
        }
    }

    /**
     * 进入家庭云
     */
    private fun enterFamily(family: FamilyInfo) {
        // Sets the family id before loadFiles, which needs it for the family listing.
        currentCloudType = CloudType.FAMILY
        currentFamilyId = family.familyId
        pathStack.clear()
        // The root label is the family's remark name when present, else a default string; either
        // way it passes through maskIfPhone.
        pathStack.add(Cloud189Constants.ROOT_FOLDER_ID to MaskUtil.maskIfPhone(family.remarkName ?: getString(R.string.cloud189_family_root)))
        updateTabDisplay()
        loadFiles()
    }

    /**
     * 更新路径显示
     */
    private fun updatePathDisplay() {
        // Builds a trail such as "root / Movies / 2020" from the display names in pathStack.
        val path = pathStack.map { it.second }.joinToString(" / ")
        tvCurrentPath.text = path
    }

    /**
     * 更新 Tab 显示
     */
    private fun updateTabDisplay() {
        // The active tab is drawn white and the other dark gray.
        when (currentCloudType) {
            CloudType.PERSONAL -> {
                btnTabPersonal.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                btnTabFamily.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.darker_gray))
            }
            CloudType.FAMILY -> {
                btnTabPersonal.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.darker_gray))
                btnTabFamily.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
            }
        }
    }

    /**
     * Cancels the listing, favorites collection and pending plays; fragmentScope itself stays
     * active for a recreated view.
     */
    override fun onDestroyView() {
        fragmentScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Replaces the account rows from the repository.
     */
    private fun loadAccounts() {
        fragmentScope.launch {
            try {
                val accounts = repository.getAllAccounts()
                accountAdapter.submitList(accounts)
                // 如果当前在账号列表视图，请求焦点
                if (currentViewState == ViewState.ACCOUNT_LIST) {
                    rvAccounts.post { requestFirstContentFocus() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Intent extra keys and the player class name, shared by both playback paths.
     */
    companion object {
        // Extra keys for player
        private const val EXTRA_PROXY_SOURCE_TYPE = "proxy_source_type"
        private const val EXTRA_CLOUD189_PROXY_SOURCE_INFO = "cloud189_proxy_source_info"
        private const val DETAIL_SUBTITLE_URL = "detail_subtitle_url"
        private const val DETAIL_SUBTITLE_NAME = "detail_subtitle_name"
        /**
         * Passed to setClassName as a string, so the player activity class is never referenced
         * directly.
         */
        private const val PLAYER_ACTIVITY_CLASS_NAME = "org.evnenex.tyty.PlayerActivity"
        /**
         * Makes newInstance a real static method for Java callers.
         */
        @JvmStatic
        fun newInstance(): CloudDriveFragment = CloudDriveFragment()
    }
}
