package org.evnenex.tyty.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.evnenex.tyty.R

/**
 * 媒体库：收藏、广场、盘搜三个页签，内容放在 media_library_content_area 中。
 * 收藏页的详情页也打开在该区域（加入返回栈，返回键回到收藏）。
 */
class MediaLibraryFragment : Fragment() {

    private lateinit var tabs: List<TextView>
    private var currentTab = TAB_FAVORITE

    /** 盘搜页的视图建好后再交给它搜索的关键词 */
    private var pendingApiSearchKeyword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                val keyword = pendingApiSearchKeyword
                if (f is ApiSearchFragment && keyword != null) {
                    pendingApiSearchKeyword = null
                    f.performSearchWithKeyword(keyword)
                }
            }
        }, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabs = listOf(
            view.findViewById(R.id.tab_favorite),
            view.findViewById(R.id.tab_plaza),
            view.findViewById(R.id.tab_api_search)
        )
        tabs.forEachIndexed { index, tab ->
            tab.setOnClickListener { showTab(index) }
            // 在页签上按下方向键进入当前页的内容区
            tab.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
                    requestChildContentFocus()
                } else {
                    false
                }
            }
        }
        if (savedInstanceState == null) {
            showTab(arguments?.getInt(ARG_TAB, TAB_FAVORITE) ?: TAB_FAVORITE, arguments?.getString(ARG_KEYWORD))
        } else {
            currentTab = savedInstanceState.getInt(ARG_TAB, TAB_FAVORITE)
            updateTabSelection()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_TAB, currentTab)
    }

    /**
     * 切换到页签 [tab]；给出 [keyword] 时在广场或盘搜中搜索它。
     * 当前已是该页时直接搜索，否则新建页面（广场通过 initial_keyword 参数，盘搜在视图建好后搜索）。
     */
    fun showTab(tab: Int, keyword: String? = null) {
        val current = childFragmentManager.findFragmentById(R.id.media_library_content_area)
        if (!keyword.isNullOrBlank() && tab == currentTab && current?.view != null &&
            childFragmentManager.backStackEntryCount == 0
        ) {
            when (current) {
                is PlazaFragment -> { current.performSearchWithKeyword(keyword); return }
                is ApiSearchFragment -> { current.performSearchWithKeyword(keyword); return }
            }
        }
        if (keyword.isNullOrBlank() && tab == currentTab && current != null &&
            childFragmentManager.backStackEntryCount == 0
        ) return

        // 切换页签时丢弃收藏页打开的详情页
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val fragment: Fragment = when (tab) {
            TAB_PLAZA -> PlazaFragment().apply {
                if (!keyword.isNullOrBlank()) arguments = bundleOf(PlazaFragment.ARG_INITIAL_KEYWORD to keyword)
            }
            TAB_API_SEARCH -> ApiSearchFragment.newInstance().also {
                pendingApiSearchKeyword = keyword?.takeIf { k -> k.isNotBlank() }
            }
            else -> FavoriteFragment()
        }
        currentTab = tab
        childFragmentManager.beginTransaction()
            .replace(R.id.media_library_content_area, fragment)
            .commit()
        updateTabSelection()
    }

    private fun updateTabSelection() {
        if (!::tabs.isInitialized) return
        tabs.forEachIndexed { index, tab -> tab.isSelected = index == currentTab }
    }

    /** 焦点移到当前选中的页签，供外部上下切换调用 */
    fun requestFirstContentFocus() {
        if (::tabs.isInitialized) tabs[currentTab].requestFocus()
    }

    private fun requestChildContentFocus(): Boolean {
        when (val child = childFragmentManager.findFragmentById(R.id.media_library_content_area)) {
            is FavoriteFragment -> child.requestFirstContentFocus()
            is PlazaFragment -> child.requestFirstContentFocus()
            is ApiSearchFragment -> child.requestFirstContentFocus()
            else -> return false
        }
        return true
    }

    companion object {
        const val TAB_FAVORITE = 0
        const val TAB_PLAZA = 1
        const val TAB_API_SEARCH = 2
        private const val ARG_TAB = "tab"
        private const val ARG_KEYWORD = "keyword"

        @JvmStatic
        fun newInstance(tab: Int = TAB_FAVORITE, keyword: String? = null) = MediaLibraryFragment().apply {
            arguments = bundleOf(ARG_TAB to tab, ARG_KEYWORD to keyword)
        }
    }
}
