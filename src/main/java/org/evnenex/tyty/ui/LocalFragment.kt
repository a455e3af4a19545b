/*
 * Lets the user browse device storage as a folder list, play a video together with a matching
 * subtitle file, and save folders as favorites. A stack of File objects holds the navigation path:
 * the last entry is the folder shown, clicks on folders push onto it, back presses pop it, and
 * each change goes through loadCurrentDirectory, which refills the adapter and sets whether back
 * is handled here. Favorite keys arrive from a repository flow and are kept in a set that the
 * adapter queries for each row. Loading starts only after the storage permission is held, and all
 * coroutines run in a fragment-owned scope on the main dispatcher.
 */
package org.evnenex.tyty.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.util.MediaArchiveHelper

class LocalFragment : Fragment() {

    private lateinit var rvLocalFiles: RecyclerView
    private lateinit var adapter: LocalFileAdapter
    private lateinit var tvEmpty: TextView

    /**
     * Navigation path: the first entry is the storage root and the last is the folder on screen;
     * pops stop at one entry, so once seeded it is never emptied.
     */
    private val pathStack = mutableListOf<File>()
    private lateinit var backCallback: OnBackPressedCallback
    /**
     * The SupervisorJob keeps one failing child, such as a listing or the favorites collector,
     * from cancelling the scope and its other children.
     */
    private val fragmentScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment reaches the created state; a denial shows the permission message instead of a list.
     */
    private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) ensureStartDirectoryAndLoad() else showEmpty(getString(R.string.local_permission_required))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_local, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvLocalFiles = view.findViewById(R.id.rv_local_files)
        tvEmpty = view.findViewById(R.id.tv_empty)

        adapter = LocalFileAdapter(
            onItemClick = { item -> onFileItemClick(item) },
            onItemLongClick = { item -> onFileItemLongClick(item) },
            isFavorited = { item -> isArchived(item) }
        )
        rvLocalFiles.layoutManager = LinearLayoutManager(requireContext())
        rvLocalFiles.adapter = adapter

        // setupBackHandling must run before checkPermissionAndLoad, because loading reads the
        // lateinit backCallback and would throw if it were unset.
        setupFocusNavigation()
        setupBackHandling()
        observeFavorites()
        checkPermissionAndLoad()
    }

    private val favoriteKeys = mutableSetOf<String>()

    private fun observeFavorites() {
        fragmentScope.launch {
            // Each emission replaces the whole key set and then redraws the rows; the
            // isInitialized check covers emissions that arrive before the adapter exists.
            AppStateRepository.getInstance(requireContext()).mediaFavoritesFlow.collect { favs ->
                favoriteKeys.clear()
                favoriteKeys.addAll(MediaArchiveHelper.extractFavoriteKeys(favs))
                if (::adapter.isInitialized) adapter.refreshFavoriteState()
            }
        }
    }

    private fun isArchived(item: LocalFileAdapter.LocalFileItem): Boolean {
        // Only folders can be favorites, so files always report false; the key is built from the
        // absolute path, the same way onFileItemLongClick saves it.
        if (!item.isDirectory) return false
        return favoriteKeys.contains(MediaArchiveHelper.buildLocalFavoriteKey(item.file.absolutePath))
    }

    private fun setupFocusNavigation() {
        rvLocalFiles.isFocusable = true
        rvLocalFiles.isFocusableInTouchMode = true
        tvEmpty.isFocusable = true
        tvEmpty.isFocusableInTouchMode = true
    }

    private fun checkPermissionAndLoad() {
        val permission = requiredPermission()
        val granted = ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED
        if (granted) ensureStartDirectoryAndLoad() else permissionLauncher.launch(permission)
    }

    /**
     * Android 13 and later use the video media permission in place of the general storage read
     * permission.
     */
    private fun requiredPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    private fun ensureStartDirectoryAndLoad() {
        // The root is added only when the stack is empty, so a second call after the permission
        // grant or after the view is recreated reopens the folder last shown.
        if (pathStack.isEmpty()) {
            val root = Environment.getExternalStorageDirectory().takeIf { it.exists() } ?: File("/storage/emulated/0")
            pathStack.add(root)
        }
        loadCurrentDirectory()
    }

    private fun loadCurrentDirectory() {
        val current = pathStack.lastOrNull() ?: return
        // Back goes up from every folder below the root, empty ones too. At the root it is
        // disabled, so the next back press falls through to the activity.
        backCallback.isEnabled = pathStack.size > 1
        fragmentScope.launch {
            // listFiles returns null for an unreadable folder, which ends as an empty list and the
            // empty message. Sorting puts folders first, since false sorts before true, then
            // orders names case-insensitively: folders "b" and "A" with file "a.mp4" become A, b,
            // a.mp4.
            val items = current.listFiles()
                ?.asSequence()
                ?.filter { LocalFileAdapter.shouldShowFile(it) }
                ?.sortedWith(
                    compareBy<File> { !it.isDirectory }
                        .thenBy { it.name.lowercase(Locale.getDefault()) }
                )
                ?.map { LocalFileAdapter.LocalFileItem(file = it, isDirectory = it.isDirectory) }
                ?.toList()
                ?: emptyList()

            adapter.submitList(items)
            if (items.isEmpty()) showEmpty(getString(R.string.local_empty)) else {
                hideEmpty()
                // Posted so the focus request runs after the list has laid out row 0.
                rvLocalFiles.post { requestFirstContentFocus() }
            }
        }
    }

    private fun onFileItemClick(item: LocalFileAdapter.LocalFileItem) {
        val file = item.file
        when {
            item.isDirectory -> {
                pathStack.add(file)
                loadCurrentDirectory()
            }
            LocalFileAdapter.isVideoFile(file.name) -> playVideo(file)
            // Clicks on subtitle files, and on any file that is neither video nor subtitle, do
            // nothing.
            LocalFileAdapter.isSubtitleFile(file.name) -> Unit
        }
    }

    private fun onFileItemLongClick(item: LocalFileAdapter.LocalFileItem) {
        if (!item.isDirectory) return
        // A blank name, as for a root-like path, falls back to the full path for the dialog's
        // default label.
        val name = item.file.name.ifBlank { item.file.absolutePath }
        MediaArchiveHelper.showArchiveDialog(requireContext(), fragmentScope, name) { displayName ->
            MediaArchiveHelper.buildLocalFavorite(displayName, item.file.absolutePath)
        }
    }

    private fun playVideo(videoFile: File) {
        try {
            val subtitle = findBestSubtitleForVideo(videoFile)
            // Explicit intent to PlayerActivity carrying a file URI; the subtitle goes in
            // one-element arrays under the "subs" and "subs.name" extras. Any exception here ends
            // in a long toast.
            val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(videoFile), requireContext(), PlayerActivity::class.java).apply {
                putExtra("title", videoFile.name)
                if (subtitle != null) {
                    putExtra("subs", arrayOf(Uri.fromFile(subtitle)))
                    putExtra("subs.name", arrayOf(subtitle.name))
                }
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "无法打开播放器: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun findBestSubtitleForVideo(videoFile: File): File? {
        // The base name is everything before the last dot, or the whole name when there is none,
        // lowercased: "Movie.MKV" gives "movie".
        val videoBase = videoFile.name.substringBeforeLast('.', videoFile.name).lowercase(Locale.getDefault())
        // A name like ".mkv" has an empty base and would otherwise match every subtitle whose name
        // begins with a dot.
        if (videoBase.isBlank()) return null
        val dir = videoFile.parentFile ?: return null
        val siblings = dir.listFiles() ?: return null
        return siblings.asSequence()
            .filter { it.isFile && LocalFileAdapter.isSubtitleFile(it.name) }
            .filter {
                val subBase = it.name.substringBeforeLast('.', it.name).lowercase(Locale.getDefault())
                // For the base "movie", "movie.srt" matches exactly and "movie.en.srt" matches by
                // prefix, while "movies.srt" is rejected.
                subBase == videoBase || subBase.startsWith("$videoBase.")
            }
            .sortedBy { if (it.name.substringBeforeLast('.', it.name).lowercase(Locale.getDefault()) == videoBase) 0 else 1 }
            .firstOrNull()
    }

    private fun setupBackHandling() {
        backCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                // This guard keeps the root on the stack even if the callback fires while it is
                // enabled at the root.
                if (pathStack.size > 1) {
                    pathStack.removeAt(pathStack.lastIndex)
                    loadCurrentDirectory()
                }
            }
        }
        // loadCurrentDirectory sets its enabled state for each folder it opens.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
    }

    private fun showEmpty(message: String) {
        tvEmpty.text = message
        tvEmpty.visibility = View.VISIBLE
        rvLocalFiles.visibility = View.GONE
    }

    private fun hideEmpty() {
        tvEmpty.visibility = View.GONE
        rvLocalFiles.visibility = View.VISIBLE
    }

    private fun requestFirstContentFocus() {
        // findViewByPosition returns null when row 0 is not laid out, and focus then goes to the
        // RecyclerView itself.
        val holder = rvLocalFiles.layoutManager?.findViewByPosition(0)
        (holder ?: rvLocalFiles).requestFocus()
    }

    override fun onDestroyView() {
        // Only the children: a view recreated from the back stack launches into the same scope.
        fragmentScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance() = LocalFragment()
    }
}
