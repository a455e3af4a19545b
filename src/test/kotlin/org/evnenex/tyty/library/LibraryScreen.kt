/*
 * Wraps a MainActivity built by Robolectric and gives the library tests steps on its media
 * library: find the fragment in media_library_content_area, read and click favorites, open a
 * favorite's episode grid, press keys and go back. Grids are measured and laid out by hand so
 * RecyclerView binds rows the tests can read. The shared idle helper advances the main looper in
 * small steps while real time passes, so background work and local servers can finish between
 * steps.
 */
package org.evnenex.tyty.library

import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.evnenex.tyty.MainActivity
import org.evnenex.tyty.R
import org.evnenex.tyty.ui.FavoriteFragment
import org.evnenex.tyty.ui.MediaLibraryFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The media library as MainActivity shows it, for the library tests. */
class LibraryScreen {

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init {
        // Construction returns once the favorites grid has a view, or after 3 s if it never does.
        idle { child() is FavoriteFragment && child()?.view != null }
    }

    /** What media_library_content_area shows. */
    fun child(): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.main_content) as MediaLibraryFragment)
            .childFragmentManager.findFragmentById(R.id.media_library_content_area)

    fun favoritesGrid(): RecyclerView {
        idle { child() is FavoriteFragment && child()?.view != null }
        val root = child()!!.requireView() as ViewGroup
        // The grid is the first direct RecyclerView child of the fragment's root view.
        return (0 until root.childCount).map { root.getChildAt(it) }.first { it is RecyclerView } as RecyclerView
    }

    fun favoriteNames() = rows(favoritesGrid()).map { it.findViewById<TextView>(R.id.tv_favorite_name).text.toString() }

    fun favorite(name: String): View {
        // Favorites load asynchronously, so wait until the name shows up.
        idle { name in favoriteNames() }
        return rows(favoritesGrid()).first { it.findViewById<TextView>(R.id.tv_favorite_name).text.toString() == name }
    }

    /** Clicks the named favorite and waits for its episode grid. */
    fun openFavorite(name: String, expectEpisodes: Boolean = true): RecyclerView {
        favorite(name).performClick()
        // rv_episodes exists once the detail view is in place; then up to 20 s for a visible grid
        // with at least one row.
        idle { activity.findViewById<RecyclerView>(R.id.rv_episodes) != null }
        val episodes = activity.findViewById<RecyclerView>(R.id.rv_episodes)
        if (expectEpisodes) idle(20_000) { episodes.visibility == View.VISIBLE && (episodes.adapter?.itemCount ?: 0) > 0 }
        return episodes
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle(300)
    }

    fun press(vararg keyCodes: Int) {
        for (keyCode in keyCodes) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        idle(50)
    }

    fun rows(list: RecyclerView): List<View> {
        // An exact 900 by 2000 layout makes RecyclerView bind holders for the rows that fit; rows
        // past that have no holder and are dropped by mapNotNull.
        list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 900, 2000)
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /** Season headers and episode buttons in grid order. */
    fun gridTexts(list: RecyclerView) = rows(list).map {
        (it.findViewById<TextView>(R.id.tv_season_name) ?: it.findViewById(R.id.tv_episode_name)).text.toString()
    }

    /**
     * Only episode rows have tv_episode_name, so indices into this list skip season headers.
     */
    fun episodeButtons(list: RecyclerView) = rows(list).filter { it.findViewById<View>(R.id.tv_episode_name) != null }

    companion object {
        fun idle(ms: Long = 3000, until: () -> Boolean = { false }) {
            val end = System.currentTimeMillis() + ms
            // One step always runs, even when until is already true or ms is zero.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
            while (System.currentTimeMillis() < end && !until()) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
                // The real sleep lets server threads and coroutines run between looper steps; on
                // timeout it returns silently and the caller's assertion reports the failure.
                Thread.sleep(5)
            }
        }
    }
}
