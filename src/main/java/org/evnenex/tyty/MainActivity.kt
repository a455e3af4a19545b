/*
 * Shows one of four screens in a single content container and keeps the tab row's highlight in
 * step with it. Tab clicks go through showScreen, which builds a fresh fragment and hands it to
 * replaceScreen; replaceScreen is the only place after startup that changes currentScreen, commits
 * the swap and refreshes the highlight. Remote-search intents from onCreate or onNewIntent go
 * through handleRemoteSearch. It either forwards the search to the media-library fragment already
 * on screen or opens a new one on the requested tab. The selected index is kept across recreation
 * in the saved-state bundle, and the web-config line is filled in asynchronously.
 */
package org.evnenex.tyty

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evnenex.tyty.ui.CloudDriveFragment
import org.evnenex.tyty.ui.LocalFragment
import org.evnenex.tyty.ui.MediaLibraryFragment
import org.evnenex.tyty.ui.WebDAVFragment

/**
 * 启动页：顶部页签切换媒体库、本地、WebDAV、天翼云盘，并显示网页配置地址与 token。
 * 网页配置页的远程搜索（extra_remote_search）在 onCreate 和 onNewIntent 中处理。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Order matters: list positions equal the SCREEN_* constants, so tabs[currentScreen] and the
     * click index both map directly to a screen.
     */
    private lateinit var tabs: List<TextView>
    private lateinit var tvWebConfig: TextView
    /**
     * Starts at the media library even before any fragment exists, which is why showScreen also
     * checks the container and not just this index.
     */
    private var currentScreen = SCREEN_MEDIA_LIBRARY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tvWebConfig = findViewById(R.id.tv_web_config)
        tabs = listOf(
            findViewById(R.id.tab_media_library),
            findViewById(R.id.tab_local),
            findViewById(R.id.tab_webdav),
            findViewById(R.id.tab_cloud189)
        )
        // The list index is passed as the screen id, so index 2 opens WebDAV.
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { showScreen(index) } }

        if (savedInstanceState == null) {
            // A valid remote search wins over the default screen; an invalid one returns false and
            // the media library opens instead.
            if (!handleRemoteSearch(intent)) showScreen(SCREEN_MEDIA_LIBRARY)
            tabs[currentScreen].requestFocus()
        } else {
            // On recreation the fragment manager restores the fragment itself, so only the index
            // and highlight are restored here and no new fragment is built.
            currentScreen = savedInstanceState.getInt(KEY_SCREEN, SCREEN_MEDIA_LIBRARY)
            updateTabSelection()
        }
        // Runs on every creation, restored or not, so the address and token are re-read each time.
        showWebConfigAddress()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the latest intent, whose extras handleRemoteSearch may
        // then strip.
        setIntent(intent)
        handleRemoteSearch(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_SCREEN, currentScreen)
    }

    private fun showScreen(screen: Int) {
        // Re-clicking the active tab does nothing, but the first call still proceeds: index 0
        // matches, yet the container is empty.
        if (screen == currentScreen && supportFragmentManager.findFragmentById(R.id.main_content) != null) return
        // Each switch makes a new fragment: the screens cancel their own scope's work in onDestroyView.
        val fragment: Fragment = when (screen) {
            SCREEN_LOCAL -> LocalFragment.newInstance()
            SCREEN_WEBDAV -> WebDAVFragment.newInstance()
            SCREEN_CLOUD189 -> CloudDriveFragment.newInstance()
            else -> MediaLibraryFragment.newInstance()
        }
        replaceScreen(screen, fragment)
    }

    private fun replaceScreen(screen: Int, fragment: Fragment) {
        currentScreen = screen
        // The transaction is committed asynchronously; making the new fragment the primary
        // navigation fragment lets it take back presses for its own child stack.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_content, fragment)
            .setPrimaryNavigationFragment(fragment)
            .commit()
        updateTabSelection()
    }

    private fun updateTabSelection() {
        tabs.forEachIndexed { index, tab -> tab.isSelected = index == currentScreen }
    }

    /**
     * 网页配置页发来的搜索：盘搜 / 广场，打开媒体库对应页签并搜索关键词。
     * 返回是否处理了该 intent。
     */
    private fun handleRemoteSearch(intent: Intent?): Boolean {
        // The search type is checked before the keyword; any rejection returns before the flag is
        // removed, so the intent is left untouched.
        if (intent == null || !intent.getBooleanExtra(EXTRA_REMOTE_SEARCH, false)) return false
        // Keyword "  abc  " becomes "abc"; a missing keyword becomes "" and is rejected below.
        val keyword = intent.getStringExtra(EXTRA_SEARCH_KEYWORD).orEmpty().trim()
        val tab = when (intent.getStringExtra(EXTRA_SEARCH_TYPE)) {
            SEARCH_TYPE_API -> MediaLibraryFragment.TAB_API_SEARCH
            SEARCH_TYPE_PLAZA -> MediaLibraryFragment.TAB_PLAZA
            else -> return false
        }
        // With an empty keyword in onCreate this returns false, so the default media library
        // screen opens.
        if (keyword.isEmpty()) return false
        // The extras are consumed, so a recreated activity does not search again.
        intent.removeExtra(EXTRA_REMOTE_SEARCH)

        val current = supportFragmentManager.findFragmentById(R.id.main_content)
        // The live fragment is reused only when its view exists; otherwise (other screen, or view
        // not yet created) a new instance carries the tab and keyword in.
        if (current is MediaLibraryFragment && current.view != null) {
            current.showTab(tab, keyword)
        } else {
            replaceScreen(SCREEN_MEDIA_LIBRARY, MediaLibraryFragment.newInstance(tab, keyword))
        }
        return true
    }

    private fun showWebConfigAddress() {
        // Bound to the activity lifecycle, so the text is never written after the activity is
        // destroyed.
        lifecycleScope.launch {
            val (host, token) = withContext(Dispatchers.IO) {
                // Enumerating interfaces and reading prefs may block, so both run on the IO
                // dispatcher; a missing token shows as empty.
                localIpv4Address() to Prefs(applicationContext).getWebToken().orEmpty()
            }
            tvWebConfig.text = getString(R.string.main_web_config, host, WebConfigServer.PORT, token)
        }
    }

    /** 局域网内其它设备访问本机用的 IPv4 地址；没有网络时用 127.0.0.1 */
    private fun localIpv4Address(): String = try {
        // Takes the first non-loopback IPv4 address of the first up, non-loopback interface in
        // enumeration order; a null enumeration or any exception yields 127.0.0.1.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress ?: "127.0.0.1"
    } catch (e: Exception) {
        "127.0.0.1"
    }

    companion object {
        /**
         * Public so senders can build the remote-search intent; SEARCH_TYPE_* are the only
         * accepted values of EXTRA_SEARCH_TYPE.
         */
        const val EXTRA_REMOTE_SEARCH = "extra_remote_search"
        const val EXTRA_SEARCH_TYPE = "extra_search_type"
        const val EXTRA_SEARCH_KEYWORD = "extra_search_keyword"
        const val SEARCH_TYPE_API = "盘搜"
        const val SEARCH_TYPE_PLAZA = "广场"

        /**
         * Values double as indexes into tabs.
         */
        private const val SCREEN_MEDIA_LIBRARY = 0
        private const val SCREEN_LOCAL = 1
        private const val SCREEN_WEBDAV = 2
        private const val SCREEN_CLOUD189 = 3
        private const val KEY_SCREEN = "screen"
    }
}
