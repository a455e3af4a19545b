/*
 * Shows the detail screen for one favorited WebDAV media entry. The favorite arrives as serialized
 * proto bytes and is parsed in onCreate; once the view exists, it fills the title, overview,
 * poster and two skip pickers. Episode loading runs in the view lifecycle scope: it splits the
 * stored source into an account id and a folder, lists that folder and its subfolders through
 * WebDavRepository, lets EpisodeParser group the files into seasons, and flattens them into
 * adapter rows while keeping a flat episode order. Choosing an episode resolves download URLs for
 * the whole order, saves the play record and starts PlayerActivity with a JSON playlist. Skip
 * values are written back on picker confirmation and on view destruction, and the play record is
 * reread on every resume.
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

import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.model.Episode
import org.evnenex.tyty.model.Season
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.proto.WebDavAccount
import org.evnenex.tyty.ui.adapter.EpisodeAdapter
import org.evnenex.tyty.util.EpisodeParser
import org.evnenex.tyty.util.MediaArchiveHelper
import org.evnenex.tyty.webdav.model.WebDavFileItem
import org.evnenex.tyty.webdav.repository.WebDavRepository
import org.evnenex.tyty.webdav.ui.WebDavFileAdapter

/**
 * WebDAV 影视详情页，通过 proto 传递 MediaFavorite。
 */
class WebDavMediaDetailFragment : Fragment() {

    companion object {
        private const val TAG = "WebDavMediaDetailFrag"
        private const val ARG_FAVORITE_BYTES = "favorite_bytes"

        /**
         * Stores the favorite as its serialized proto bytes under ARG_FAVORITE_BYTES, and onCreate
         * parses that same key back. A fragment created without these arguments throws
         * IllegalArgumentException in onCreate.
         */
        fun newInstance(favorite: MediaFavorite): WebDavMediaDetailFragment {
            val fragment = WebDavMediaDetailFragment()
            val bundle = Bundle()
            bundle.putByteArray(ARG_FAVORITE_BYTES, favorite.toByteArray())
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Starts as the snapshot parsed from the arguments. refreshFavoriteRecord replaces it with the
     * stored copy, and saveSkipSettings compares the picker values against its skip fields to
     * decide whether to write.
     */
    private lateinit var favorite: MediaFavorite

    private lateinit var appStateRepository: AppStateRepository
    /**
     * Assigned in onViewCreated rather than onCreate, so it is uninitialized until the view has
     * been created.
     */
    internal lateinit var webDavRepository: WebDavRepository


    private lateinit var ivPoster: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvOverview: TextView
    private lateinit var npSkipHead: TvNumberPicker
    private lateinit var npSkipTail: TvNumberPicker
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var tvEpisodeStatus: TextView
    private lateinit var pbPlayLoading: ProgressBar

    /**
     * Stays null until setupEpisodeList runs; refreshFavoriteRecord checks for null so it does
     * nothing before the list exists.
     */
    private var episodeAdapter: EpisodeAdapter? = null
    /**
     * Set only after loadEpisodes finds the account. While it is still null, playEpisode shows the
     * account-not-found toast instead of playing.
     */
    private var currentAccount: WebDavAccount? = null

    /**
     * Lists the episodes in the same order as the adapter rows, without season headers.
     * playEpisode builds the playlist and finds the start index from this list, so both match what
     * the user sees.
     */
    private var orderedEpisodes: List<Episode> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bytes = requireArguments().getByteArray(ARG_FAVORITE_BYTES)
            ?: throw IllegalArgumentException("Missing favorite_bytes argument")
        favorite = MediaFavorite.parseFrom(bytes)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_media_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appStateRepository = AppStateRepository.getInstance(requireContext())
        webDavRepository = WebDavRepository.getInstance(requireContext())

        bindViews(view)
        // Makes the pickers and the list focusable, so requestFocusToDetailContent can move focus
        // onto them during key navigation.
        npSkipHead.isFocusable = true
        npSkipHead.isFocusableInTouchMode = true
        npSkipTail.isFocusable = true
        npSkipTail.isFocusableInTouchMode = true
        rvEpisodes.isFocusable = true
        rvEpisodes.isFocusableInTouchMode = true

        populateStaticInfo()
        setupEpisodeList()
        loadEpisodes()
        // Posting defers the focus request until after layout, when isShown reflects the inflated
        // views.
        view.post { requestFocusToDetailContent() }
    }

    override fun onResume() {
        super.onResume()
        // Rereads the stored favorite on every resume, so a play record changed while this screen
        // was paused is highlighted.
        refreshFavoriteRecord()
    }

    override fun onDestroyView() {
        // Runs before super so the pickers are still bound when their values are read.
        saveSkipSettings()
        super.onDestroyView()
    }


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
        // A null or blank overview falls back to the placeholder string.
        tvOverview.text = favorite.overview?.takeIf { it.isNotBlank() }
            ?: getString(R.string.media_detail_overview_empty)

        val posterUrl = MediaArchiveHelper.buildPosterDisplayUrl(favorite.poster)
        // An empty URL skips Glide entirely, so the poster view keeps whatever its layout shows.
        if (posterUrl.isNotEmpty()) {
            Glide.with(this).load(posterUrl).fitCenter().into(ivPoster)
        }

        // Integer division drops the sub-second part; for example, 90500 ms shows as 90. If the
        // values are later saved, 90000 ms is written.
        npSkipHead.value = (favorite.skipHeadMs / 1000).toInt()
        npSkipTail.value = (favorite.skipTailMs / 1000).toInt()

        npSkipHead.setOnValueConfirmedListener { saveSkipSettings() }
        npSkipTail.setOnValueConfirmedListener { saveSkipSettings() }
    }

    private fun setupEpisodeList() {
        val density = resources.displayMetrics.density
        val screenWidthDp = resources.displayMetrics.widthPixels / density
        // Allows one column per 80 dp of screen width, clamped to 4..10. For example, 1920 px at
        // density 2.0 gives 960 dp, so 12 columns, clamped to 10. 720 px at density 2.0 gives 4.5,
        // which truncates to 4.
        val spanCount = (screenWidthDp / 80).toInt().coerceIn(4, 10)
        val layoutManager = GridLayoutManager(requireContext(), spanCount)
        episodeAdapter = EpisodeAdapter { episode ->
            playEpisode(episode)
        }
        // Sets the highlighted record before any rows arrive, so the first submitList already
        // shows it.
        episodeAdapter!!.updateCurrentRecord(favorite.record)
        // Takes the span lookup from the adapter for the same span count, so the adapter's row
        // types decide how many columns each row occupies.
        layoutManager.spanSizeLookup = episodeAdapter!!.createSpanSizeLookup(spanCount)
        rvEpisodes.layoutManager = layoutManager
        rvEpisodes.adapter = episodeAdapter
    }


    private fun loadEpisodes() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A favorite with no WebDAV source shows the failure status and never lists
                // anything.
                if (!favorite.hasWebdav()) {
                    showStatus(getString(R.string.media_detail_load_failed))
                    return@launch
                }

                showStatus(getString(R.string.media_detail_loading))

                val webdavPath = favorite.webdav.webdavPath

                // 解析收藏的 WebDAV 账号和目录路径
                val (accountId, folderPath) = parseWebDavSource(webdavPath)

                val account = webDavRepository.getAccount(accountId)
                if (account == null) {
                    showStatus(getString(R.string.media_detail_account_not_found))
                    return@launch
                }
                currentAccount = account

                // 列出收藏目录下的所有文件/文件夹
                val filesResult = webDavRepository.listFiles(account, folderPath)
                // A failed listing becomes an empty list, so it is reported as empty files rather
                // than as a load failure.
                val items = filesResult.getOrNull()
                    ?.filter { WebDavFileAdapter.shouldShowFile(it) }
                    ?: emptyList()

                if (items.isEmpty()) {
                    showStatus(getString(R.string.media_detail_empty_files))
                    return@launch
                }

                // WebDavFileItem → 统一 FileItem
                val fileItems = items.map { it.toFileItem() }

                // 使用 EpisodeParser 生成季/集结构，子文件夹通过回调列出
                val seasons = EpisodeParser.parseFilesToSeasons(fileItems) { subFolderPath ->
                    val subResult = webDavRepository.listFiles(account, subFolderPath)
                    // A failed subfolder listing gives an empty list instead of throwing, so
                    // parsing continues with the other folders.
                    subResult.getOrNull()
                        ?.filter { WebDavFileAdapter.shouldShowFile(it) }
                        ?.map { it.toFileItem() }
                        ?: emptyList()
                }

                // Seasons that exist but all have no episodes count as empty too.
                if (seasons.isEmpty() || seasons.all { it.episodes.isEmpty() }) {
                    showStatus(getString(R.string.media_detail_empty_files))
                    return@launch
                }

                val listItems = buildListItems(seasons)
                // episodeAdapter is set by setupEpisodeList, which onViewCreated calls before
                // loadEpisodes.
                episodeAdapter!!.submitList(listItems)
                tvEpisodeStatus.visibility = View.GONE
                rvEpisodes.visibility = View.VISIBLE
                pbPlayLoading.visibility = View.GONE
                // The view may already be gone when the load finishes; otherwise focus is
                // requested again now that the list is visible.
                view?.post { requestFocusToDetailContent() }

            } catch (e: Exception) {
                // Leaving the screen cancels the load: that passes, with no status to show.
                ensureActive()
                Log.e(TAG, "loadEpisodes failed", e)
                showStatus(getString(R.string.media_detail_load_failed))
            }
        }
    }


    /**
     * Splits at the first '|'. "acc|/Shows/A" gives ("acc", "/Shows/A"), and "acc|" gives ("acc",
     * "/"). With no separator, or one at index 0, the id is "" and the whole string is the path,
     * so "|/x" gives ("", "|/x").
     */
    private fun parseWebDavSource(raw: String): Pair<String, String> {
        val sep = raw.indexOf('|')
        return if (sep > 0) {
            raw.substring(0, sep) to raw.substring(sep + 1).ifBlank { "/" }
        } else {
            "" to raw
        }
    }

    /**
     * Uses the WebDAV path as fileId, which playEpisode later passes to getFileDownloadUrl. The
     * parent is the text before the last '/' ("/a/b.mkv" gives "/a", "b.mkv" gives ""). Fields
     * without a WebDAV counterpart are set to null or 0.
     */
    private fun WebDavFileItem.toFileItem() = FileItem(
        fileId = path,
        parentId = path.substringBeforeLast('/', ""),
        fileName = name,
        fileSize = size,
        fileMd5 = null,
        lastOpTime = lastModified,
        createTime = null,
        mediaType = 0,
        isFolder = isFolder,
        rev = null,
        starLabel = 0,
        icon = null
    )


    /**
     * Adds a header row only for seasons with a non-empty name. As a side effect, it replaces
     * orderedEpisodes so that playlist indices match the rows just built.
     */
    private fun buildListItems(seasons: List<Season>): List<EpisodeAdapter.ListItem> {
        val items = mutableListOf<EpisodeAdapter.ListItem>()
        val allEpisodes = mutableListOf<Episode>()
        for (season in seasons) {
            if (season.seasonName.isNotEmpty()) {
                items.add(EpisodeAdapter.ListItem.SeasonHeader(season.seasonName))
            }
            for (episode in season.episodes) {
                items.add(EpisodeAdapter.ListItem.EpisodeButton(episode))
                allEpisodes.add(episode)
            }
        }
        orderedEpisodes = allEpisodes
        return items
    }


    private fun playEpisode(episode: Episode) {
        val account = currentAccount ?: run {
            Toast.makeText(requireContext(), getString(R.string.media_detail_account_not_found), Toast.LENGTH_SHORT).show()
            return
        }

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // If the video URL cannot be resolved, the error is thrown into the catch and
                // shown as a play-failed toast. A subtitle URL failure only leaves the subtitle as
                // null.
                val videoUrl = webDavRepository.getFileDownloadUrl(account, episode.fileItem.fileId).getOrThrow()
                val subtitleItem = episode.subtitleFileItems.firstOrNull()
                val subtitleUrl = subtitleItem?.let {
                    webDavRepository.getFileDownloadUrl(account, it.fileId).getOrNull()
                }

                // The record is saved and highlighted before the player starts, so the highlight
                // holds even if startActivity fails.
                appStateRepository.updateMediaFavoritePlayRecord(
                    id = favorite.id,
                    record = episode.displayName,
                    lastPlayedAtMillis = System.currentTimeMillis()
                )
                episodeAdapter!!.updateCurrentRecord(episode.displayName)

                // Matches on fileId (the path). The result is -1 when no episode matches.
                val index = orderedEpisodes.indexOfFirst { it.fileItem.fileId == episode.fileItem.fileId }

                // Resolves the URLs for every episode one after another before launching. An entry
                // whose URL fails gets empty strings instead of aborting the playlist, and its
                // "fileId" key holds the URL, not the path.
                val playlistMaps = orderedEpisodes.map { ep ->
                    val epUrl = webDavRepository.getFileDownloadUrl(account, ep.fileItem.fileId).getOrNull() ?: ""
                    val subItem = ep.subtitleFileItems.firstOrNull()
                    val subUrl = subItem?.let { webDavRepository.getFileDownloadUrl(account, it.fileId).getOrNull() } ?: ""
                    val subName = subItem?.fileName ?: ""
                    mapOf(
                        "fileId" to epUrl,
                        "title" to ep.fileItem.fileName,
                        "record" to ep.displayName,
                        "subtitleFileId" to subUrl,
                        "subtitleFileName" to subName
                    )
                }
                // Produces a JSON array in orderedEpisodes order, which detail_playlist_index
                // indexes into.
                val playlistJson = Gson().toJson(playlistMaps)

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl), requireContext(), PlayerActivity::class.java)
                    .putExtra("title", episode.fileItem.fileName)
                    .putExtra("skip_head_ms", npSkipHead.value * 1000L)
                    .putExtra("skip_tail_ms", npSkipTail.value * 1000L)
                    .putExtra("detail_playlist_json", playlistJson)
                    .putExtra("detail_playlist_index", index)
                    .putExtra("detail_favorite_id", favorite.id)
                    .putExtra("proxy_source_type", "WEBDAV")
                    .putExtra("auth_username", account.username)
                    .putExtra("auth_password", account.password)

                // The subtitle extras are added only when the first subtitle's URL resolved to a
                // non-empty string.
                if (!subtitleUrl.isNullOrEmpty()) {
                    intent.putExtra("detail_subtitle_url", subtitleUrl)
                    intent.putExtra("detail_subtitle_name", subtitleItem?.fileName)
                }

                startActivity(intent)

            } catch (e: Exception) {
                Log.e(TAG, "playEpisode failed", e)
                Toast.makeText(requireContext(), getString(R.string.media_detail_play_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun refreshFavoriteRecord() {
        if (episodeAdapter == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // first() takes only the current emission and does not keep collecting.
                val favorites = appStateRepository.mediaFavoritesFlow.first()
                // If the favorite is no longer stored, the existing snapshot and highlight are
                // kept.
                val refreshed = favorites.firstOrNull { it.id == favorite.id } ?: return@launch
                favorite = refreshed
                episodeAdapter!!.updateCurrentRecord(refreshed.record)
            } catch (e: Exception) {
                Log.e(TAG, "refresh play record failed", e)
            }
        }
    }

    private fun saveSkipSettings() {
        val newHead = npSkipHead.value * 1000L
        val newTail = npSkipTail.value * 1000L
        // Skips the write when neither value differs from the favorite's stored milliseconds.
        if (newHead == favorite.skipHeadMs && newTail == favorite.skipTailMs) return
        // The view lifecycle is already destroyed when onDestroyView calls this, so the
        // write must not be cancelled with it.
        viewLifecycleOwner.lifecycleScope.launch(NonCancellable) {
            appStateRepository.updateMediaFavoriteSkipSettings(
                id = favorite.id,
                skipHeadMs = newHead,
                skipTailMs = newTail
            )
        }
    }

    /**
     * Shows the message in place of the list and hides the loading spinner.
     */
    private fun showStatus(message: String) {
        tvEpisodeStatus.text = message
        tvEpisodeStatus.visibility = View.VISIBLE
        rvEpisodes.visibility = View.GONE
        pbPlayLoading.visibility = View.GONE
    }

    private fun requestFocusToDetailContent() {
        // Prefers the head picker, then the list, then the root view, checking only views
        // currently shown.
        val target = when {
            npSkipHead.isShown -> npSkipHead
            rvEpisodes.isShown -> rvEpisodes
            else -> view
        }
        target?.requestFocus()
    }
}
