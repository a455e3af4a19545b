/*
 * Shows the user's media favorites in a grid built entirely in code, with a centered text that
 * replaces the grid when there are no favorites. onCreateView builds both views. onViewCreated
 * then picks the column count, attaches the adapter and collects the repository's favorites flow,
 * so the grid and the empty text follow the stored data. A tap opens a detail screen chosen by the
 * favorite's source kind inside the parent fragment's content area. A long press asks for
 * confirmation and then removes the favorite through the repository.
 */
package org.evnenex.tyty.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.ui.adapter.FavoriteAdapter

class FavoriteFragment : Fragment() {

    private lateinit var rvFavorites: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var favoriteAdapter: FavoriteAdapter
    private lateinit var repository: AppStateRepository

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()

        val root = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        rvFavorites = RecyclerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // 8dp converted to pixels: at density 2.0 this gives 16px on every side.
            val padding = (8 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            // Turning off clipToPadding lets items scroll through the padding area instead of
            // being cut off at its edge.
            clipToPadding = false
            // The grid and the empty text are both focusable, so requestFirstContentFocus always
            // has a target, whichever of them is showing.
            isFocusable = true
            isFocusableInTouchMode = true
        }

        tvEmpty = TextView(context).apply {
            text = getString(R.string.favorite_empty)
            textSize = 18f
            setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            // Hidden until the first emission from the favorites flow reports an empty list.
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }

        root.addView(rvFavorites)
        // Added second, so the empty text is drawn above the grid; the collector keeps only one of
        // the two visible at a time.
        root.addView(tvEmpty)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        repository = AppStateRepository.getInstance(requireContext())

        // Column count derived from screen width: each column is ~120dp,
        // clamped to 2..6.
        val displayMetrics = resources.displayMetrics
        val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
        // For example, 1080px wide at density 2.75 gives 392dp and 3 columns; a 200dp width gives
        // 1 column, which is raised to 2.
        val columnCount = (screenWidthDp / 120).coerceIn(2, 6)

        rvFavorites.layoutManager = GridLayoutManager(requireContext(), columnCount)

        favoriteAdapter = FavoriteAdapter(
            onItemClick = { favorite -> onFavoriteItemClick(favorite) },
            onItemLongClick = { favorite -> showDeleteDialog(favorite) }
        )
        rvFavorites.adapter = favoriteAdapter

        // Collecting inside repeatOnLifecycle(STARTED) on the view lifecycle stops when the view
        // leaves the started state and restarts when it returns. This keeps updates from reaching
        // views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                repository.mediaFavoritesFlow.collect { items ->
                    favoriteAdapter.submitList(items)
                    // Exactly one of the grid and the empty text is visible after each emission.
                    if (items.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                        rvFavorites.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.GONE
                        rvFavorites.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun onFavoriteItemClick(favorite: MediaFavorite) {
        // Checks run in order: the hasTyPersonal, hasTyFamily and hasTyShare kinds first, then
        // local, then WebDAV. A favorite with none of these opens nothing.
        val detailFragment: Fragment? = when {
            favorite.hasTyPersonal() || favorite.hasTyFamily() || favorite.hasTyShare() -> {
                MediaDetailFragment.newInstance(favorite)
            }
            favorite.hasLocal() -> {
                LocalMediaDetailFragment.newInstance(favorite)
            }
            favorite.hasWebdav() -> {
                WebDavMediaDetailFragment.newInstance(favorite)
            }
            else -> null
        }

        detailFragment?.let {
            // The chosen screen replaces the parent's content area and is pushed on the back
            // stack, so back returns to the grid. Without a parent fragment, the safe-call chain
            // does nothing.
            parentFragment?.childFragmentManager?.beginTransaction()
                ?.replace(R.id.media_library_content_area, it)
                ?.addToBackStack(null)
                ?.commit()
        }
    }

    private fun showDeleteDialog(favorite: MediaFavorite) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.favorite_delete_title)
            .setMessage(getString(R.string.favorite_delete_message, favorite.name))
            .setNegativeButton(R.string.archive_dialog_cancel, null)
            .setPositiveButton(R.string.archive_dialog_confirm) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    repository.removeMediaFavorite(favorite.id)
                }
            }
            .show()
    }

    fun requestFirstContentFocus() {
        // Focuses the first cell when it has a view, otherwise the RecyclerView itself.
        // findViewByPosition returns null when position 0 has no attached view, such as before
        // layout.
        if (rvFavorites.visibility == View.VISIBLE) {
            val firstChild = rvFavorites.layoutManager?.findViewByPosition(0)
            (firstChild ?: rvFavorites).requestFocus()
        } else {
            tvEmpty.requestFocus()
        }
    }
}
