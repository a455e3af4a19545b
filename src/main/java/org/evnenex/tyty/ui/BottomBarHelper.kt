package org.evnenex.tyty.ui

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import org.evnenex.tyty.R

/**
 * 网盘页面（天翼云盘、WebDAV）的底部导航栏返回键：
 * 文件浏览视图中按返回键等同点击页面的返回按钮（先回上一级目录，再回账号列表）；
 * 账号列表视图中交给 Activity 处理。
 */
class BottomBarHelper(
    private val fragment: Fragment,
    private val rootView: View
) {
    fun setup() {
        val containerFileBrowser = rootView.findViewById<View>(R.id.container_file_browser)
        val btnBack = rootView.findViewById<View>(R.id.btn_back)
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (containerFileBrowser?.visibility == View.VISIBLE && btnBack != null) {
                    btnBack.performClick()
                } else {
                    // Let the activity (or the next callback) handle it, then listen again.
                    isEnabled = false
                    fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        // Tied to the view's lifecycle, so the callback goes away with the fragment's view.
        fragment.requireActivity().onBackPressedDispatcher
            .addCallback(fragment.viewLifecycleOwner, callback)
    }
}
