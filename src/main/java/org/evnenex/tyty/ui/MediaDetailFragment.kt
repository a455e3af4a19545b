/*
 * Shows one saved media favorite with its poster, title, overview, two pickers for intro and outro
 * skip seconds, and a grid of episodes grouped by season, then finds a playback link for a tapped
 * episode and opens PlayerActivity. The favorite travels in the arguments as protobuf bytes.
 * onCreate parses it, and onViewCreated binds the views, fills the static info, builds the adapter
 * and starts loadEpisodes. loadEpisodes picks the account and folder from the personal, family or
 * share source and sets currentAccount, currentShareInfo and currentShareAccessCode, so a tap only
 * works after that load has set them. resolvePlaybackUrls then uses either a direct lookup or a
 * bridge callback, and skip values are written back through AppStateRepository.
 */
package org.evnenex.tyty.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.cloud189.Cloud189PlaybackBridge
import org.evnenex.tyty.cloud189.model.Cloud189ProxySourceInfo
import org.evnenex.tyty.cloud189.model.Cloud189RefreshContext
import org.evnenex.tyty.cloud189.model.ShareInfoResult
import org.evnenex.tyty.cloud189.model.isCasFile
import org.evnenex.tyty.cloud189.repository.Cloud189Repository
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.model.Episode
import org.evnenex.tyty.model.Season
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.proto.TYAccount
import org.evnenex.tyty.ui.adapter.EpisodeAdapter
import org.evnenex.tyty.util.EpisodeParser
import org.evnenex.tyty.util.MediaArchiveHelper
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 媒体详情页面
 *
 * 功能：
 * - 显示海报、简介
 * - 配置跳过片头片尾的时间（秒转毫秒）
 * - 显示可播放文件列表（按季分组）
 * - 点击文件直接播放
 */
class MediaDetailFragment : Fragment() {

    companion object {
        /**
         * Argument key under which newInstance stores the serialized favorite and onCreate reads
         * it back.
         */
        private const val ARG_FAVORITE_BYTES = "favorite_bytes"
        private const val TAG = "MediaDetailFragment"

        /**
         * 创建 MediaDetailFragment 实例
         * @param favorite 媒体收藏数据
         */
        fun newInstance(favorite: MediaFavorite): MediaDetailFragment {
            // The favorite is stored as its protobuf byte form in the arguments bundle, so it is
            // still there when the fragment is re-created and is parsed back in onCreate.
            return MediaDetailFragment().apply {
                arguments = Bundle().apply {
                    putByteArray(ARG_FAVORITE_BYTES, favorite.toByteArray())
                }
            }
        }
    }

    // ==================== View References ====================

    private lateinit var ivPoster: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvOverview: TextView
    /**
     * Picker values are whole seconds; they are multiplied by 1000 when saved or passed to the
     * player.
     */
    private lateinit var npSkipHead: TvNumberPicker
    private lateinit var npSkipTail: TvNumberPicker
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var tvEpisodeStatus: TextView
    /**
     * Visible only while a bridge request in resolvePlaybackUrls is pending, switched through
     * setPlayLoading.
     */
    private lateinit var pbPlayLoading: ProgressBar

    // ==================== State ====================

    private lateinit var favorite: MediaFavorite
    /**
     * Set in onViewCreated, so it must not be used before the view exists.
     */
    internal lateinit var cloud189Repository: Cloud189Repository
    private lateinit var appStateRepository: AppStateRepository
    private lateinit var episodeAdapter: EpisodeAdapter
    
    // 缓存当前账户和分享信息
    private var currentAccount: TYAccount? = null
    /**
     * Reset to empty for personal and family sources, so a later play never sends a share code
     * left over from another source.
     */
    internal var currentShareAccessCode: String = ""
    /**
     * Share lookup result from loadEpisodes. It is null for personal and family sources, which
     * makes the share extras fall back to 0 in playEpisode.
     */
    private var currentShareInfo: ShareInfoResult? = null

    // 可播放集数的平铺列表（用于传播放列表给 PlayerActivity）
    private var orderedEpisodes: List<Episode> = emptyList()
    /**
     * playEpisode reads this to ignore taps. It is true only from setPlayLoading(true) until a
     * bridge callback fires or the request fails in resolvePlaybackUrls.
     */
    private var isPlayLoading = false

    // ==================== Lifecycle ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bytes argument means the fragment was not built through newInstance, and
        // creation fails at once.
        val bytes = requireArguments().getByteArray(ARG_FAVORITE_BYTES)
            ?: throw IllegalArgumentException("Missing favorite_bytes argument")
        favorite = MediaFavorite.parseFrom(bytes)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_media_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The repositories must be set before loadEpisodes, refreshFavoriteRecord and
        // saveSkipSettings use them.
        cloud189Repository = Cloud189Repository.getInstance(requireContext())
        appStateRepository = AppStateRepository.getInstance(requireContext())

        bindViews(view)

        // 使选择器和列表可获得焦点
        npSkipHead.isFocusable = true
        npSkipHead.isFocusableInTouchMode = true
        npSkipTail.isFocusable = true
        npSkipTail.isFocusableInTouchMode = true
        rvEpisodes.isFocusable = true
        rvEpisodes.isFocusableInTouchMode = true

        // Order matters: populateStaticInfo sets the pickers, and setupEpisodeList creates the
        // adapter that loadEpisodes submits to and refreshFavoriteRecord checks.
        populateStaticInfo()
        setupEpisodeList()
        loadEpisodes()

        // Posted so focus is requested once the view is attached, when isShown can report the
        // pickers as visible.
        view.post { requestFocusToDetailContent("detail-onViewCreated") }
    }

    override fun onResume() {
        super.onResume()
        // Runs on each return to this screen, for example after PlayerActivity closes, so the
        // highlighted episode follows the newest stored record.
        refreshFavoriteRecord()
    }

    /**
     * 从 Repository 重新读取最新播放记录并刷新剧集列表高亮
     */
    private fun refreshFavoriteRecord() {
        // Skips the refresh when setupEpisodeList has not yet created the adapter.
        if (!::episodeAdapter.isInitialized) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // first() takes one snapshot of the stored list; it does not keep collecting
                // updates.
                val favorites = appStateRepository.mediaFavoritesFlow.first()
                val latestFavorite = favorites.firstOrNull { it.id == favorite.id }
                if (latestFavorite != null) {
                    // The whole favorite is replaced, so the stored skip values replace the
                    // in-memory ones too. If no entry with this id is found, the current copy is
                    // kept.
                    favorite = latestFavorite
                    episodeAdapter.updateCurrentRecord(favorite.record)
                }
            } catch (e: Exception) {
                Log.e(TAG, "refresh play record failed", e)
            }
        }
    }

    override fun onDestroyView() {
        // Saved before super so the pickers still hold the user's last values; saveSkipSettings
        // returns early when nothing changed.
        saveSkipSettings()
        super.onDestroyView()
    }

    private fun requestFocusToDetailContent(reason: String) {
        // Focus goes to the head picker if it is shown, otherwise to the episode list, otherwise
        // to the root view. isShown is false unless the view and every ancestor are visible and
        // attached.
        val target = when {
            this::npSkipHead.isInitialized && npSkipHead.isShown -> npSkipHead
            this::rvEpisodes.isInitialized && rvEpisodes.isShown -> rvEpisodes
            else -> view
        }
        target?.requestFocus()
    }

    private fun isViewInThisFragmentTree(v: View?): Boolean {
        // Walks up the parent chain from v and compares each view by identity with this fragment's
        // root. It returns false when the fragment has no view or v sits in another tree.
        val root = view ?: return false
        var current: View? = v
        while (current != null) {
            if (current === root) return true
            current = current.parent as? View
        }
        return false
    }

    // ==================== UI Setup ====================

    private fun bindViews(view: View) {
        ivPoster = view.findViewById(R.id.iv_detail_poster)
        tvTitle = view.findViewById(R.id.tv_detail_title)
        tvOverview = view.findViewById(R.id.tv_detail_overview)
        npSkipHead = view.findViewById(R.id.np_skip_head)
        npSkipTail = view.findViewById(R.id.np_skip_tail)
        rvEpisodes = view.findViewById(R.id.rv_episodes)
        tvEpisodeStatus = view.findViewById(R.id.tv_episode_status)
        pbPlayLoading = view.findViewById(R.id.pb_play_loading)
    }

    private fun populateStaticInfo() {
        tvTitle.text = favorite.name
        // A blank overview, including one that is only whitespace, shows the placeholder string.
        tvOverview.text = favorite.overview.ifBlank {
            getString(R.string.media_detail_overview_empty)
        }

        // 封面
        val posterUrl = MediaArchiveHelper.buildPosterDisplayUrl(favorite.poster)
        // No image is requested when the helper returns an empty URL, so ivPoster keeps what the
        // layout inflated.
        if (posterUrl.isNotEmpty()) {
            Glide.with(this)
                .load(posterUrl)
                .fitCenter()
                .into(ivPoster)
        }

        // 跳过片头片尾的时间（毫秒转秒）
        val headSeconds = (favorite.skipHeadMs / 1000).toInt()
        // Integer division truncates: 90500 ms shows as 90 s. When the view is destroyed,
        // saveSkipSettings then writes 90000 because the values no longer match.
        val tailSeconds = (favorite.skipTailMs / 1000).toInt()
        npSkipHead.value = headSeconds
        npSkipTail.value = tailSeconds

        // 跳过时间保存监听 - 数值确认时保存（onDestroyView 中也会保存）
        npSkipHead.onValueConfirmedListener = { saveSkipSettings() }
        // Both pickers share one save path. It compares against favorite, so confirming a value
        // without changing it writes nothing.
        npSkipTail.onValueConfirmedListener = { saveSkipSettings() }
    }

    private fun setupEpisodeList() {
        // 先计算列数
        val displayMetrics = resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        // About one column per 80 dp, clamped to 4..10. For example, 720 px at density 1.5 is 480
        // dp, giving 6 columns; a 960 dp screen would give 12 and is cut to 10.
        val columnCount = (dpWidth / 80).toInt().coerceIn(4, 10)
        val layoutManager = GridLayoutManager(requireContext(), columnCount)

        // 创建适配器
        episodeAdapter = EpisodeAdapter { episode -> playEpisode(episode) }
        // 设置当前播放记录
        episodeAdapter.updateCurrentRecord(favorite.record)

        // 设置 SpanSizeLookup —— 复用已计算的列数
        layoutManager.spanSizeLookup = episodeAdapter.createSpanSizeLookup(columnCount)

        // The adapter is seeded with favorite.record before it is attached, and the span lookup
        // uses the same column count as the grid, so season headers can span the full row width.
        rvEpisodes.layoutManager = layoutManager
        rvEpisodes.adapter = episodeAdapter
    }

    // ==================== Load Episodes ====================

    /**
     * 加载可播放文件列表
     */
    private fun loadEpisodes() {
        // Tied to the view lifecycle so the load stops when the view goes away. Every early exit
        // shows a status message in place of the list.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                showStatus(getString(R.string.media_detail_loading))

                // 获取账户
                val account: TYAccount
                val containerId: String
                val familyId: String?
                val shareInfo: ShareInfoResult?
                
                when {
                    // Exactly one source branch runs. Personal and family sources use their stored
                    // account id, share sources use the first account, and each branch sets
                    // containerId to the folder to list.
                    favorite.hasTyPersonal() -> {
                        val accountId = favorite.tyPersonal.accountId
                        containerId = favorite.tyPersonal.folderId
                        // 个人：使用指定账户
                        account = cloud189Repository.getAccount(accountId)
                            ?: run {
                                showStatus(getString(R.string.media_detail_account_not_found))
                                return@launch
                            }
                        familyId = null
                        shareInfo = null
                        currentShareInfo = null
                        // Clearing the share state keeps playEpisode and the player extras from
                        // using share data for this source.
                        currentShareAccessCode = ""
                    }
                    favorite.hasTyFamily() -> {
                        val accountId = favorite.tyFamily.accountId
                        containerId = favorite.tyFamily.folderId
                        // 家庭：使用指定账户 + familyId
                        account = cloud189Repository.getAccount(accountId)
                            ?: run {
                                showStatus(getString(R.string.media_detail_account_not_found))
                                return@launch
                            }
                        // A non-null familyId is what later selects listFamilyFiles over
                        // listPersonalFiles.
                        familyId = favorite.tyFamily.familyId
                        shareInfo = null
                        currentShareInfo = null
                        currentShareAccessCode = ""
                    }
                    favorite.hasTyShare() -> {
                        // Share sources store no account id, so the first saved account is used.
                        account = cloud189Repository.getFirstAccount() ?: run {
                            showStatus(getString(R.string.media_detail_account_not_found))
                            return@launch
                        }
                        familyId = null
                        
                        // 通过分享码获取 shareId 和 shareMode
                        val (shareCode, accessCode) = parseShareCodeAndAccessCode(favorite.tyShare.shareCode)
                        // The stored share text is split into a share code and an optional access
                        // code; an empty share code ends the load.
                        if (shareCode.isEmpty()) {
                            showStatus(getString(R.string.media_detail_load_failed))
                            return@launch
                        }
                        
                        // A failed lookup is logged and shown as a generic load failure.
                        val shareInfoResult = cloud189Repository.getShareInfoByCode(shareCode, accessCode)
                        val info = shareInfoResult.getOrNull() ?: run {
                            shareInfoResult.exceptionOrNull()?.let { e ->
                                Log.e(TAG, "getShareInfoByCode failed", e)
                            }
                            showStatus(getString(R.string.media_detail_load_failed))
                            return@launch
                        }
                        
                        // resCode is compared as text. Only these three codes get their own
                        // message; any other value falls through to the field checks below.
                        when (info.resCode?.toString()) {
                            "ShareNotFound" -> {
                                showStatus(getString(R.string.media_detail_share_not_found))
                                return@launch
                            }
                            "ShareAuditNotPass" -> {
                                showStatus(getString(R.string.media_detail_share_audit_not_pass))
                                return@launch
                            }
                            "ShareAuditWaiting" -> {
                                showStatus(getString(R.string.media_detail_share_audit_waiting))
                                return@launch
                            }
                        }
                        
                        val shareId = info.shareId
                        val shareMode = info.shareMode
                        val fileId = info.fileId
                        // All three values are needed: shareId and shareMode for listing and
                        // playback, and fileId as the share's root folder, which becomes
                        // containerId.
                        if (shareId == null || shareMode == null || fileId.isNullOrBlank()) {
                            showStatus(getString(R.string.media_detail_load_failed))
                            return@launch
                        }
                        
                        containerId = fileId
                        shareInfo = info
                        currentShareInfo = info
                        // The share state is kept for playEpisode, resolvePlaybackUrls and the
                        // player extras.
                        currentShareAccessCode = accessCode
                    }
                    else -> {
                        showStatus("不支持的来源类型")
                        return@launch
                    }
                }
                
                // Stored before initAccount, so it stays set even if initialisation or listing
                // then fails.
                currentAccount = account

                // 初始化账户
                val initResult = cloud189Repository.initAccount(account)
                // initAccount runs before any listing call, and a failure ends the load with the
                // init status.
                if (initResult.isFailure) {
                    // initAccount's own catch also takes the cancellation of leaving the screen.
                    ensureActive()
                    Log.e(TAG, "initAccount failed", initResult.exceptionOrNull())
                    showStatus(getString(R.string.media_detail_init_failed))
                    return@launch
                }

                // 获取文件列表
                val filesResult = when {
                    // Share listing is used whenever shareInfo is set; otherwise familyId chooses
                    // between personal and family listing.
                    shareInfo != null -> {
                        // 分享模式
                        val shareInfoId = shareInfo.shareId
                        val shareInfoMode = shareInfo.shareMode
                        // shareId and shareMode are read into locals so this check lets them be
                        // passed as non-null arguments.
                        if (shareInfoId == null || shareInfoMode == null) {
                            showStatus(getString(R.string.media_detail_load_failed))
                            return@launch
                        }
                        cloud189Repository.listShareDir(
                            account = account,
                            shareId = shareInfoId,
                            shareMode = shareInfoMode,
                            fileId = containerId,
                            isFolder = shareInfo.isFolder,
                            accessCode = currentShareAccessCode
                        )
                    }
                    familyId == null -> {
                        cloud189Repository.listPersonalFiles(account, containerId)
                    }
                    else -> {
                        cloud189Repository.listFamilyFiles(account, familyId, containerId)
                    }
                }
                // A failed listing is logged with its cause and ends the load.
                if (filesResult.isFailure) {
                    Log.e(TAG, "listFiles failed", filesResult.exceptionOrNull())
                    showStatus(getString(R.string.media_detail_load_failed))
                    return@launch
                }

                // A successful but null result is treated like an empty folder.
                val files = filesResult.getOrNull().orEmpty()
                if (files.isEmpty()) {
                    showStatus(getString(R.string.media_detail_empty_files))
                    return@launch
                }

                // 解析文件结构，子文件夹按来源类型加载
                val seasons = EpisodeParser.parseFilesToSeasons(files) { folderId ->
                    loadSubFolder(shareInfo, this@MediaDetailFragment, account, familyId, folderId)
                }

                // 检查是否有剧集
                val hasEpisodes = seasons.any { season -> season.episodes.isNotEmpty() }
                // The parser can call loadSubFolder for nested folders, passing the same share,
                // account and family context. The list is shown only if at least one season has an
                // episode.
                if (!hasEpisodes) {
                    showStatus(getString(R.string.media_detail_empty_files))
                    return@launch
                }

                // 构建 Adapter 列表
                val displayItems = buildListItems(seasons)
                // buildListItems also rebuilds orderedEpisodes, which playEpisode sends as the
                // player's playlist, so this must happen before any tap can start playback.
                episodeAdapter.submitList(displayItems)

                tvEpisodeStatus.visibility = View.GONE
                rvEpisodes.visibility = View.VISIBLE
                // Posted to run after the list has become visible. If the view is gone by then,
                // view is null and nothing runs.
                view?.post {
                    // 仅当焦点不在本 Fragment 视图树中时才补请求焦点
                    val focused = activity?.currentFocus
                    if (focused == null || !isViewInThisFragmentTree(focused)) {
                        requestFocusToDetailContent("detail-loadEpisodes")
                    }
                }

            } catch (e: Exception) {
                // Leaving the screen cancels the load: that passes, with no status to show.
                ensureActive()
                // Any other exception, including one from the parser, ends in the generic failure
                // status; the exception itself is not logged here.
                showStatus(getString(R.string.media_detail_load_failed))
            }
        }
    }

    /**
     * 解析分享码和访问码
     * 格式可能为: shareCode 或 shareCode（访问码：accessCode）或 https://cloud.189.cn/t/shareCode（访问码：accessCode）
     */
    private fun parseShareCodeAndAccessCode(shareCodeParam: String): Pair<String, String> {
        // Blank input returns two empty strings, which loadEpisodes treats as a failed load.
        if (shareCodeParam.isBlank()) return Pair("", "")

        var input = shareCodeParam.trim()
        var accessCode = ""
        // 提取访问码，并从输入中移除访问码部分
        val idx = input.indexOf("（访问码：")
        // The marker is five characters long, so idx + 5 is where the code starts:
        // 'abc123（访问码：x9y8）' gives the access code 'x9y8' and leaves the input 'abc123'.
        if (idx >= 0) {
            val endIdx = input.indexOf('）', idx)
            // If no closing bracket follows the marker, the access code stays empty and the marker
            // text stays in the input.
            if (endIdx > idx) {
                accessCode = input.substring(idx + 5, endIdx).trim()
                input = (input.substring(0, idx) + input.substring(endIdx + 1)).trim()
            }
        }

        val shareCode = when {
            // For a share link, only the text after the /t/ path is kept, up to any '&':
            // '…/t/AbCd&x' yields 'AbCd'.
            input.contains("cloud.189.cn/t/") -> {
                input.substringAfter("cloud.189.cn/t/")
                    .substringBefore('&')
                    .trim()
            }
            // A query form such as 'page?code=AbCd&x=1' yields 'AbCd'; any other input is taken as
            // the bare code.
            input.contains("code=") -> {
                input.substringAfter("code=")
                    .substringBefore('&')
                    .trim()
            }
            else -> input
        }
        return Pair(shareCode, accessCode)
    }

    /**
     * 构建带季分组的可播放列表
     */
    private fun buildListItems(
        seasons: List<Season>
    ): List<EpisodeAdapter.ListItem> {
        // The adapter rows mix season headers and episode buttons, while playableEpisodes holds
        // only the episodes, in the same order, which gives the player a flat playlist.
        val items = mutableListOf<EpisodeAdapter.ListItem>()
        val playableEpisodes = mutableListOf<Episode>()

        for (season in seasons) {
            // A season with an empty name adds no header, so its episodes follow the previous
            // group directly.
            if (season.seasonName.isNotEmpty()) {
                items.add(EpisodeAdapter.ListItem.SeasonHeader(season.seasonName))
            }
            for (episode in season.episodes) {
                items.add(EpisodeAdapter.ListItem.EpisodeButton(episode))
                playableEpisodes.add(episode)
            }
        }

        // Replaced on each build; playEpisode finds the start index in this list by fileId.
        orderedEpisodes = playableEpisodes
        return items
    }

    // ==================== Play ====================

    private fun playEpisode(episode: Episode) {
        // Repeated taps are ignored while a bridge request is pending.
        if (isPlayLoading) return

        // 显示 Toast 提示
        Toast.makeText(
            requireContext(),
            getString(R.string.media_detail_play_preparing),
            Toast.LENGTH_SHORT
        ).show()

        // currentAccount is set only after loadEpisodes has chosen an account. Before that, a tap
        // shows the not-found toast after the preparing one.
        val account = currentAccount
        if (account == null) {
            Toast.makeText(requireContext(), getString(R.string.media_detail_account_not_found), Toast.LENGTH_SHORT).show()
            return
        }

        // 在协程中获取下载链接并启动播放
        viewLifecycleOwner.lifecycleScope.launch {
            // The link is resolved first. If that throws, the play record is left unchanged and no
            // activity starts; otherwise the record is saved as displayName and highlighted before
            // the player opens.
            try {
                // 确定 familyId
                val familyId = if (favorite.hasTyFamily()) favorite.tyFamily.familyId else null

                // 拿到当前可播放 URL
                val playbackResult = resolvePlaybackUrls(account, episode)

                // 立即更新播放记录
                appStateRepository.updateMediaFavoritePlayRecord(
                    id = favorite.id,
                    record = episode.displayName,
                    lastPlayedAtMillis = System.currentTimeMillis()
                )
                // 更新 Adapter 高亮
                episodeAdapter.updateCurrentRecord(episode.displayName)

                // startIndex is -1 when the tapped episode's fileId is not in orderedEpisodes.
                val playlist = orderedEpisodes
                val startIndex = playlist.indexOfFirst { it.fileItem.fileId == episode.fileItem.fileId }

                // Each playlist entry carries only the first subtitle of its episode, with empty
                // strings when it has none.
                val playlistJson = Gson().toJson(
                    playlist.map { targetEpisode ->
                        mapOf(
                            "fileId" to targetEpisode.fileItem.fileId,
                            "title" to targetEpisode.fileItem.fileName,
                            "record" to targetEpisode.displayName,
                            "subtitleFileId" to (targetEpisode.subtitleFileItems.firstOrNull()?.fileId ?: ""),
                            "subtitleFileName" to (targetEpisode.subtitleFileItems.firstOrNull()?.fileName ?: "")
                        )
                    }
                )

                // The skip extras come from the pickers' current values, not the saved favorite,
                // so a change that has not been saved still applies. The share id and mode fall
                // back to 0, and the family id to an empty string.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(playbackResult.downloadUrl), requireContext(), PlayerActivity::class.java)
                    .putExtra("title", episode.fileItem.fileName)
                    .putExtra("skip_head_ms", npSkipHead.value * 1000L)
                    .putExtra("skip_tail_ms", npSkipTail.value * 1000L)
                    // 详情页播放列表上下文
                    .putExtra("detail_playlist_json", playlistJson)
                    .putExtra("detail_playlist_index", startIndex)
                    .putExtra("detail_account_id", account.id)
                    .putExtra("detail_family_id", familyId ?: "")
                    .putExtra("detail_favorite_id", favorite.id)
                    .putExtra("detail_share_id", currentShareInfo?.shareId ?: 0L)
                    .putExtra("detail_share_mode", currentShareInfo?.shareMode ?: 0)
                    .putExtra("detail_access_code", currentShareAccessCode)
                    .putExtra("proxy_source_type", "CLOUD189")
                // The proxy info is passed as JSON text.
                playbackResult.proxySourceInfo?.let { proxyInfo ->
                    intent.putExtra(
                        "cloud189_proxy_source_info",
                        Gson().toJson(proxyInfo)
                    )
                }
                // The subtitle name is added only when a non-empty subtitle URL is present.
                playbackResult.subtitleDownloadUrl?.takeIf { it.isNotEmpty() }?.let { subtitleUrl ->
                    intent.putExtra("detail_subtitle_url", subtitleUrl)
                    playbackResult.subtitleFileName?.takeIf { it.isNotEmpty() }?.let { subtitleName ->
                        intent.putExtra("detail_subtitle_name", subtitleName)
                    }
                }
                // The Intent names PlayerActivity directly and carries the resolved link as its
                // data URI.
                startActivity(intent)

            } catch (e: Exception) {
                // Leaving the screen while the link resolves cancels the play: that passes, with no toast.
                ensureActive()
                Log.e(TAG, "playEpisode failed: ${episode.fileItem.fileName}", e)
                // The exception's own message is shown when it has text, so bridge and share-state
                // errors reach the user unchanged.
                val message = e.message?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.media_detail_play_failed)
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Common result of the three lookup paths in resolvePlaybackUrls. Each path fills
     * proxySourceInfo; the subtitle fields can be null when the episode has no subtitle or its
     * lookup fails.
     */
    private data class PlaybackResolutionResult(
        val downloadUrl: String,
        val subtitleDownloadUrl: String?,
        val subtitleFileName: String?,
        val proxySourceInfo: Cloud189ProxySourceInfo?
    )

    /**
     * 统一解析播放地址与字幕地址。
     */
    private suspend fun resolvePlaybackUrls(account: TYAccount, episode: Episode): PlaybackResolutionResult {
        /**
         * CAS detection uses the file name and size. Together with the source type, it picks one
         * of three paths: direct lookup, share bridge or CAS bridge.
         */
        val isCasFile = isCasFile(episode.fileItem.fileName, episode.fileItem.fileSize)

        /**
         * Path one handles a plain file from a personal or family source.
         */
        if (!isCasFile && !favorite.hasTyShare()) {
            // 普通影视（个人/家庭）：获取下载信息，并附带代理刷新上下文。
            val familyId = if (favorite.hasTyFamily()) favorite.tyFamily.familyId else null
            // loadEpisodes cleared currentShareInfo for these sources, so shareId is null here.
            val shareId = currentShareInfo?.shareId

            // getOrThrow turns a failed lookup into an exception that playEpisode shows as a
            // toast.
            val downloadInfo = cloud189Repository.getFileDownloadInfo(
                account = account,
                fileId = episode.fileItem.fileId,
                familyId = familyId,
                shareId = shareId
            ).getOrThrow()

            // A failed subtitle lookup yields null and does not block playback.
            val subtitleDownloadUrl = episode.subtitleFileItems.firstOrNull()?.let { subtitle ->
                cloud189Repository.getFileDownloadUrl(account, subtitle.fileId, familyId, shareId).getOrNull()
            }

            // The proxy info pairs the lookup keys (account, file, family and share) with the
            // download info just fetched.
            return PlaybackResolutionResult(
                downloadUrl = downloadInfo.finalUrl,
                subtitleDownloadUrl = subtitleDownloadUrl,
                subtitleFileName = episode.subtitleFileItems.firstOrNull()?.fileName,
                proxySourceInfo = Cloud189ProxySourceInfo(
                    refreshContext = Cloud189RefreshContext(
                        accountId = account.id,
                        fileId = episode.fileItem.fileId,
                        familyId = familyId,
                        shareId = shareId
                    ),
                    downloadUrlSnapshot = downloadInfo
                )
            )
        }

        /**
         * Path two handles a plain file from a share and needs the share state that loadEpisodes
         * set.
         */
        if (!isCasFile) {
            // 普通分享资源：通过桥接按分享上下文获取播放地址。
            val shareInfo = currentShareInfo
                ?: throw Exception("分享信息不存在")
            val shareId = shareInfo.shareId
                ?: throw Exception("分享ID为空")
            val shareMode = shareInfo.shareMode
                ?: throw Exception("分享模式为空")
            val subtitleItem = episode.subtitleFileItems.firstOrNull()

            // The spinner and isPlayLoading are set before the bridge call and cleared by either
            // callback or by the catch below.
            setPlayLoading(true)
            return try {
                // Wraps the callback API as a suspend call. Resuming only while cont.isActive
                // ignores a callback that arrives after cancellation.
                suspendCancellableCoroutine { cont ->
                    Cloud189PlaybackBridge.fetchShareDownloadInfo(
                        context = requireContext(),
                        sourceFileId = episode.fileItem.fileId,
                        fileName = episode.fileItem.fileName,
                        shareId = shareId,
                        shareMode = shareMode,
                        accessCode = currentShareAccessCode,
                        subtitleFileId = subtitleItem?.fileId,
                        subtitleFileName = subtitleItem?.fileName,
                        callback = object : Cloud189PlaybackBridge.ShareDownloadInfoCallback {
                            override fun onSuccess(
                                downloadUrl: String,
                                subtitleDownloadUrl: String?,
                                subtitleFileName: String?,
                                proxySourceInfo: Cloud189ProxySourceInfo
                            ) {
                                setPlayLoading(false)
                                if (cont.isActive) {
                                    cont.resume(
                                        PlaybackResolutionResult(
                                            downloadUrl = downloadUrl,
                                            subtitleDownloadUrl = subtitleDownloadUrl,
                                            subtitleFileName = subtitleFileName,
                                            proxySourceInfo = proxySourceInfo
                                        )
                                    )
                                }
                            }

                            override fun onError(message: String) {
                                setPlayLoading(false)
                                if (cont.isActive) {
                                    cont.resumeWithException(Exception(message))
                                }
                            }
                        }
                    )
                }
            } catch (e: Exception) {
                // Cancellation also lands here, because CancellationException is an Exception, so
                // the spinner is cleared before the rethrow.
                setPlayLoading(false)
                throw e
            }
        }

        // CAS 文件：先走标准下载地址接口获取 cas URL，再经桥接获取最终播放地址。
        val familyId = if (favorite.hasTyFamily()) favorite.tyFamily.familyId else null
        /**
         * Path three handles a CAS file from any source. Share sources send no family id, and only
         * share sources set shareId.
         */
        val shareId = if (favorite.hasTyShare()) currentShareInfo?.shareId else null
        val casUrlResult = cloud189Repository.getFileDownloadUrl(
            account = account,
            fileId = episode.fileItem.fileId,
            familyId = if (favorite.hasTyShare()) null else familyId,
            shareId = shareId
        )
        /**
         * A failed cas URL lookup is rethrown with its own message, or with a fixed text when it
         * has none.
         */
        val casDownloadUrl = casUrlResult.getOrElse { exception ->
            throw Exception(exception.message ?: "获取 cas 下载链接失败")
        }
        val subtitleItem = episode.subtitleFileItems.firstOrNull()

        /**
         * Same spinner handling and cont.isActive check as the share path.
         */
        setPlayLoading(true)
        return try {
            // For shares the bridge gets no account id and no subtitle family id, only the
            // subtitle share id.
            suspendCancellableCoroutine { cont ->
                Cloud189PlaybackBridge.fetchCasDownloadInfo(
                    context = requireContext(),
                    accountId = if (favorite.hasTyShare()) null else account.id,
                    casDownloadUrl = casDownloadUrl,
                    subtitleFileId = subtitleItem?.fileId,
                    subtitleFileName = subtitleItem?.fileName,
                    subtitleFamilyId = if (favorite.hasTyShare()) null else familyId,
                    subtitleShareId = shareId,
                    callback = object : Cloud189PlaybackBridge.ShareDownloadInfoCallback {
                        override fun onSuccess(
                            downloadUrl: String,
                            subtitleDownloadUrl: String?,
                            subtitleFileName: String?,
                            proxySourceInfo: Cloud189ProxySourceInfo
                        ) {
                            setPlayLoading(false)
                            if (cont.isActive) {
                                cont.resume(
                                    PlaybackResolutionResult(
                                        downloadUrl = downloadUrl,
                                        subtitleDownloadUrl = subtitleDownloadUrl,
                                        subtitleFileName = subtitleFileName,
                                        proxySourceInfo = proxySourceInfo
                                    )
                                )
                            }
                        }

                        override fun onError(message: String) {
                            setPlayLoading(false)
                            if (cont.isActive) {
                                cont.resumeWithException(Exception(message))
                            }
                        }
                    }
                )
            }
        } catch (e: Exception) {
            // Clears the spinner on an error or on cancellation before rethrowing to playEpisode.
            setPlayLoading(false)
            throw e
        }
    }

    // ==================== Save Settings ====================

    private fun saveSkipSettings() {
        // The pickers hold seconds, while stored values are milliseconds.
        val head = npSkipHead.value * 1000L
        val tail = npSkipTail.value * 1000L
        // Unchanged values skip both the in-memory update and the write.
        if (head == favorite.skipHeadMs && tail == favorite.skipTailMs) return
        // 乐观更新内存 + 异步持久化到磁盘
        favorite = favorite.toBuilder().setSkipHeadMs(head).setSkipTailMs(tail).build()
        // The view lifecycle is already destroyed when onDestroyView calls this, so the
        // write must not be cancelled with it.
        viewLifecycleOwner.lifecycleScope.launch(NonCancellable) {
            // head and tail are the values compared above, and favorite.id comes from the updated
            // copy.
            appStateRepository.updateMediaFavoriteSkipSettings(favorite.id, head, tail)
        }
    }

    // ==================== UI Helpers ====================

    private fun showStatus(message: String) {
        // The status text and the list are shown one at a time; only loadEpisodes makes the list
        // visible again, after a successful build.
        tvEpisodeStatus.text = message
        tvEpisodeStatus.visibility = View.VISIBLE
        rvEpisodes.visibility = View.GONE
    }

    private fun setPlayLoading(loading: Boolean) {
        // Called from both bridge paths; this is the only place isPlayLoading changes.
        isPlayLoading = loading
        pbPlayLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

}
