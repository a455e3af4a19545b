/*
 * Shows one locally stored media favorite: its title, overview, poster, head and tail skip
 * pickers, and a grid of episodes built by scanning the favorite's local directory. The favorite
 * comes in as serialized bytes in the fragment arguments and is parsed in onCreate. On each resume
 * it is replaced by the repository's current copy, so the highlighted last-played record stays
 * current. onViewCreated binds the views, fills the static info and sets up the adapter before the
 * asynchronous scan fills orderedEpisodes, which playEpisode sends to PlayerActivity as a
 * playlist. Skip values are written back on picker confirmation and when the view is destroyed.
 */
package org.evnenex.tyty.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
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
import java.io.File
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.model.Episode
import org.evnenex.tyty.model.Season
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.ui.adapter.EpisodeAdapter
import org.evnenex.tyty.util.EpisodeParser
import org.evnenex.tyty.util.MediaArchiveHelper

class LocalMediaDetailFragment : Fragment() {

    private lateinit var ivPoster: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvOverview: TextView
    private lateinit var npSkipHead: TvNumberPicker
    private lateinit var npSkipTail: TvNumberPicker
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var tvEpisodeStatus: TextView
    private lateinit var pbPlayLoading: ProgressBar
    private lateinit var episodeAdapter: EpisodeAdapter
    private lateinit var appStateRepository: AppStateRepository
    /**
     * Set in onCreate and later swapped for the repository copy in refreshFavoriteRecord, so skip
     * comparisons and the record highlight use whichever copy is newest.
     */
    private lateinit var favorite: MediaFavorite
    /**
     * Every episode, flattened in display order by buildListItems; it stays empty until a scan
     * succeeds, so the playlist and the current index both rest on it.
     */
    private var orderedEpisodes: List<Episode> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing byte array throws, so the fragment must be built through newInstance.
        favorite = MediaFavorite.parseFrom(
            requireArguments().getByteArray(ARG_FAVORITE_BYTES)
                ?: throw IllegalArgumentException("Missing favorite_bytes argument")
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_media_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appStateRepository = AppStateRepository.getInstance(requireContext())

        bindViews(view)
        npSkipHead.isFocusable = true
        npSkipHead.isFocusableInTouchMode = true
        npSkipTail.isFocusable = true
        npSkipTail.isFocusableInTouchMode = true
        rvEpisodes.isFocusable = true
        rvEpisodes.isFocusableInTouchMode = true
        populateStaticInfo()
        setupEpisodeList()
        loadEpisodes()
        // Posted so focus is chosen after layout, when isShown reflects the views' real
        // visibility.
        view.post { requestFocusToDetailContent() }
    }

    override fun onResume() {
        super.onResume()
        refreshFavoriteRecord()
    }

    private fun refreshFavoriteRecord() {
        // Skips the refresh if setupEpisodeList has not yet created the adapter.
        if (!::episodeAdapter.isInitialized) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Takes only the flow's first emission as a snapshot, matched by id; if the
                // favorite is gone, the old copy is kept.
                val updated = appStateRepository.mediaFavoritesFlow.first().firstOrNull { it.id == favorite.id }
                if (updated != null) {
                    favorite = updated
                    episodeAdapter.updateCurrentRecord(favorite.record)
                }
            } catch (e: Exception) {
                Log.e(TAG, "refresh play record failed", e)
            }
        }
    }

    override fun onDestroyView() {
        // Runs before super so the picker values are read while the view still exists.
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
        val overview = favorite.overview
        // Null or whitespace-only text shows the placeholder string instead.
        tvOverview.text = if (overview.isNullOrBlank()) {
            getString(R.string.media_detail_overview_empty)
        } else {
            overview
        }

        // An empty URL skips Glide entirely, so the poster view keeps its layout default.
        val posterUrl = MediaArchiveHelper.buildPosterDisplayUrl(favorite.poster)
        if (posterUrl.isNotEmpty()) {
            Glide.with(this)
                .load(posterUrl)
                .fitCenter()
                .into(ivPoster)
        }

        // Stored values are milliseconds, but the pickers hold whole seconds; e.g. 90500 ms
        // becomes 90, dropping the fraction.
        val headSeconds = (favorite.skipHeadMs / 1000L).toInt()
        val tailSeconds = (favorite.skipTailMs / 1000L).toInt()
        npSkipHead.value = headSeconds
        npSkipTail.value = tailSeconds
        // Every confirmation calls saveSkipSettings, which only writes when a value actually
        // differs.
        npSkipHead.setOnValueConfirmedListener { saveSkipSettings() }
        npSkipTail.setOnValueConfirmedListener { saveSkipSettings() }
    }

    private fun setupEpisodeList() {
        val displayMetrics = resources.displayMetrics
        val itemWidthDp = 80
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        // Example: 1080 px at density 2.0 is 540 dp, and 540 / 80 = 6.75 gives 6 columns; results
        // are clamped to 4..10.
        val spanCount = (screenWidthDp / itemWidthDp).toInt().coerceIn(4, 10)

        val layoutManager = GridLayoutManager(requireContext(), spanCount)
        episodeAdapter = EpisodeAdapter { episode -> playEpisode(episode) }
        episodeAdapter.updateCurrentRecord(favorite.record)
        // The lookup is built with the same spanCount as the layout manager so the two agree on
        // row width.
        layoutManager.spanSizeLookup = episodeAdapter.createSpanSizeLookup(spanCount)
        rvEpisodes.layoutManager = layoutManager
        rvEpisodes.adapter = episodeAdapter
    }

    private fun loadEpisodes() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A favorite with no local section cannot be scanned and is reported as a load
                // failure.
                if (!favorite.hasLocal()) {
                    showStatus(getString(R.string.media_detail_load_failed))
                    return@launch
                }

                showStatus(getString(R.string.media_detail_loading))
                val rootDir = File(favorite.local.directoryPath)
                if (!rootDir.exists() || !rootDir.isDirectory) {
                    showStatus(getString(R.string.media_detail_empty_files))
                    return@launch
                }

                // listFiles returns null on an I/O error, which orEmpty turns into the
                // empty-folder status below.
                val rootFiles = rootDir.listFiles()
                    ?.filter { LocalFileAdapter.shouldShowFile(it) }
                    .orEmpty()
                    .map { it.toFileItem() }

                if (rootFiles.isEmpty()) {
                    showStatus(getString(R.string.media_detail_empty_files))
                    return@launch
                }

                // Lists the visible files of a sub folder given by its path
                val seasons = EpisodeParser.parseFilesToSeasons(rootFiles) { folderPath ->
                    File(folderPath).listFiles()
                        ?.filter { LocalFileAdapter.shouldShowFile(it) }
                        .orEmpty()
                        .map { it.toFileItem() }
                }

                // The grid is shown only if at least one season has episodes; otherwise the empty
                // status is kept.
                if (seasons.any { it.episodes.isNotEmpty() }) {
                    episodeAdapter.submitList(buildListItems(seasons))
                    tvEpisodeStatus.visibility = View.GONE
                    rvEpisodes.visibility = View.VISIBLE
                    // view may already be null if the fragment left the screen while scanning.
                    view?.post { requestFocusToDetailContent() }
                } else {
                    showStatus(getString(R.string.media_detail_empty_files))
                }
            } catch (e: Exception) {
                // Leaving the screen cancels the load: that passes, with no status to show.
                ensureActive()
                showStatus(getString(R.string.media_detail_load_failed))
            }
        }
    }

    /**
     * Emits a header only for seasons with a non-empty name, then one button per episode. E.g.
     * seasons [S1 with 2 episodes, unnamed with 1] give header, button, button, button, and
     * orderedEpisodes holds 3 episodes. A named season with no episodes still adds its header.
     */
    private fun buildListItems(seasons: List<Season>): List<EpisodeAdapter.ListItem> {
        val items = mutableListOf<EpisodeAdapter.ListItem>()
        val episodes = mutableListOf<Episode>()
        seasons.forEach { season ->
            if (season.seasonName.isNotEmpty()) {
                items.add(EpisodeAdapter.ListItem.SeasonHeader(season.seasonName))
            }
            season.episodes.forEach { ep ->
                items.add(EpisodeAdapter.ListItem.EpisodeButton(ep))
                episodes.add(ep)
            }
        }
        orderedEpisodes = episodes
        return items
    }

    private fun playEpisode(episode: Episode) {
        // fileId is read as a local path, matching toFileItem, which fills it from absolutePath.
        val videoFile = File(episode.fileItem.fileId)
        if (!videoFile.exists() || !videoFile.isFile) {
            Toast.makeText(requireContext(), getString(R.string.media_detail_play_failed), Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // Collect subtitle files
            val subFiles = episode.subtitleFileItems.map { File(it.fileId) }.filter { it.exists() && it.isFile }
            // Subtitle files that have since vanished are dropped; subUris and subNames stay
            // parallel, index for index.
            val subUris = subFiles.map { Uri.fromFile(it) }.toTypedArray()
            val subNames = subFiles.map { it.name }.toTypedArray()

            // Persist the play record
            viewLifecycleOwner.lifecycleScope.launch {
                // The write is launched without waiting, and the highlight below is updated at
                // once rather than after it completes.
                appStateRepository.updateMediaFavoritePlayRecord(
                    favorite.id,
                    episode.displayName,
                    System.currentTimeMillis()
                )
            }
            episodeAdapter.updateCurrentRecord(episode.displayName)

            // Build playlist data for PlayerActivity
            val gson = Gson()
            // Each entry carries only its first subtitle, with empty strings when there is none.
            val playlistEntries = orderedEpisodes.map { ep ->
                val firstSub = ep.subtitleFileItems.firstOrNull()
                mapOf(
                    "fileId" to ep.fileItem.fileId,
                    "title" to ep.fileItem.fileName,
                    "record" to ep.displayName,
                    "subtitleFileId" to (firstSub?.fileId ?: ""),
                    "subtitleFileName" to (firstSub?.fileName ?: "")
                )
            }
            val playlistJson = gson.toJson(playlistEntries)
            // Matched by fileId; gives -1 if the episode is not in orderedEpisodes.
            val currentIndex = orderedEpisodes.indexOfFirst { it.fileItem.fileId == episode.fileItem.fileId }

            val uri = Uri.fromFile(videoFile)
            val intent = Intent(Intent.ACTION_VIEW, uri, requireContext(), PlayerActivity::class.java).apply {
                putExtra("title", videoFile.name)
                // Uses the pickers' current values, even if they have not been saved yet.
                putExtra("skip_head_ms", npSkipHead.value.toLong() * 1000L)
                putExtra("skip_tail_ms", npSkipTail.value.toLong() * 1000L)
                putExtra("detail_playlist_json", playlistJson)
                putExtra("detail_playlist_index", currentIndex)
                putExtra("detail_favorite_id", favorite.id)
                // Subtitle extras are added only when at least one subtitle file exists.
                if (subUris.isNotEmpty()) {
                    putExtra("subs", subUris as Array<Parcelable>)
                    putExtra("subs.name", subNames)
                }
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.media_detail_play_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveSkipSettings() {
        val headMs = npSkipHead.value.toLong() * 1000L
        val tailMs = npSkipTail.value.toLong() * 1000L
        // favorite is not updated here, so later comparisons use the stored values until onResume
        // replaces the favorite with the repository copy.
        if (headMs != favorite.skipHeadMs || tailMs != favorite.skipTailMs) {
            // The view lifecycle is already destroyed when onDestroyView calls this, so the
            // write must not be cancelled with it.
            viewLifecycleOwner.lifecycleScope.launch(NonCancellable) {
                appStateRepository.updateMediaFavoriteSkipSettings(
                    favorite.id,
                    headMs,
                    tailMs
                )
            }
        }
    }

    /**
     * Hides both the grid and the progress bar, so only the message shows.
     */
    private fun showStatus(message: String) {
        tvEpisodeStatus.text = message
        tvEpisodeStatus.visibility = View.VISIBLE
        rvEpisodes.visibility = View.GONE
        pbPlayLoading.visibility = View.GONE
    }

    private fun requestFocusToDetailContent() {
        // Prefers the head picker, then the episode grid, and falls back to the root view.
        val focusTarget = when {
            npSkipHead.isShown -> npSkipHead
            rvEpisodes.isShown -> rvEpisodes
            else -> view
        }
        focusTarget?.requestFocus()
    }

    /**
     * Wraps a local file as a FileItem for EpisodeParser; a directory records its child count, and
     * 0 is used when listing fails.
     */
    private fun File.toFileItem(): FileItem {
        return FileItem(
            absolutePath,
            parentFile?.absolutePath ?: "",
            name,
            length(),
            null,
            null,
            null,
            0,
            isDirectory,
            null,
            0,
            null,
            if (isDirectory) listFiles()?.size ?: 0 else 0
        )
    }

    companion object {
        private const val TAG = "LocalMediaDetailFrag"
        private const val ARG_FAVORITE_BYTES = "favorite_bytes"

        /**
         * Serializes the favorite into arguments so onCreate can parse it back, including after
         * the fragment is recreated.
         */
        fun newInstance(favorite: MediaFavorite): LocalMediaDetailFragment {
            return LocalMediaDetailFragment().apply {
                arguments = Bundle().apply {
                    putByteArray(ARG_FAVORITE_BYTES, favorite.toByteArray())
                }
            }
        }
    }
}
