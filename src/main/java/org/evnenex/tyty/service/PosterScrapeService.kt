/*
 * Fills in missing posters and overviews for saved media favorites by searching TMDB in the
 * background. startScraping launches doScrape on an IO scope. doScrape reads the TMDB base and key
 * from AppDataStore and takes one snapshot of the favorites. It keeps entries with an empty poster
 * and a "title(year)" name, then calls scrapeOne for each in turn. scrapeOne parses the name,
 * searches, and writes the poster path and overview back through the repository.
 */
package org.evnenex.tyty.service

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.evnenex.tyty.data.api.TmdbApiClient
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.proto.MediaFavorite

/**
 * 海报刮削服务
 *
 * 在后台从 TMDB 搜索并填充收藏的海报和简介。
 *
 * ## 设计原则
 * - 非阻塞：在 IO 线程后台执行，不影响 UI
 * - 容错：单个条目失败不影响其余条目
 * - 顺序进行：逐个条目依次处理
 */
object PosterScrapeService {

    private const val TAG = "PosterScrapeService"

    /**
     * Set before launching and cleared in the finally block, so a call made while a pass is in
     * progress returns without starting another.
     */
    @Volatile
    private var running = false

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later startScraping
     * calls can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 收藏名称模式：标题(年份)，标题和年份用作搜索参数
    private val NAME_PATTERN = Regex("""(.+)\((\d{4})\)""")

    /**
     * 启动海报刮削
     *
     * @param context 上下文
     */
    fun startScraping(context: Context) {
        if (running) return
        running = true

        scope.launch {
            try {
                doScrape(context)
            } catch (e: Exception) {
                Log.e(TAG, "Scraping failed", e)
            } finally {
                running = false
            }
        }
    }

    private suspend fun doScrape(context: Context) {
        // 1. 获取 TMDB 配置
        val prefs = AppDataStore.getInstance(context)
        // Trailing slashes are removed, and an empty string counts the same as an unset value.
        val tmdbApi = prefs.getString(AppDataStore.Keys.TMDB_API)
            ?.trimEnd('/')
            ?.takeIf { it.isNotEmpty() }
        val tmdbKey = prefs.getString(AppDataStore.Keys.TMDB_KEY)
            ?.takeIf { it.isNotEmpty() }

        if (tmdbApi == null || tmdbKey == null) {
            Log.d(TAG, "TMDB API or Key not configured, skip scraping")
            return
        }

        // 2. 获取当前收藏
        val repository = AppStateRepository.getInstance(context)
        // Takes only the current value, so favorites added during the pass wait until the next
        // startScraping.
        val favorites = repository.mediaFavoritesFlow.first()

        // 3. 过滤需要刮削的条目
        val toScrape = favorites.filter { fav ->
            shouldScrape(fav)
        }

        if (toScrape.isEmpty()) {
            Log.d(TAG, "No favorites need scraping")
            return
        }

        Log.i(TAG, "Start scraping ${toScrape.size} favorites")

        // 4. 逐个搜索并更新
        for (fav in toScrape) {
            // Catching per entry lets the loop continue past a failed search or update; errors
            // before the loop reach the catch in startScraping.
            try {
                scrapeOne(tmdbApi, tmdbKey, fav, repository)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to scrape: ${fav.name}", e)
            }
        }

        Log.i(TAG, "Scraping completed")
    }

    /**
     * 判断是否需要刮削
     *
     * 条件：
     * 1. poster 为空字符串
     * 2. 名称完整匹配名称模式
     */
    private fun shouldScrape(fav: MediaFavorite): Boolean {
        // poster 不为空，跳过
        if (fav.poster.isNotEmpty()) return false

        // matches requires the whole name to fit, so "Heat(1995) 4K" is skipped. Once a poster is
        // stored, the entry is never scraped again.
        return NAME_PATTERN.matches(fav.name)
    }

    /**
     * 解析收藏名称
     *
     * @return Pair(去除首尾空白的标题, 年份) 或 null（如果名称不匹配）
     */
    private fun parseName(name: String): Pair<String, String>? {
        val match = NAME_PATTERN.matchEntire(name) ?: return null
        // "Inception (2010)" gives group 1 "Inception " and group 2 "2010", yielding "Inception"
        // to "2010". The greedy first group makes "A(1)(2000)" give "A(1)".
        return match.groupValues[1].trim() to match.groupValues[2]
    }

    /**
     * 刮削单个媒体条目
     */
    private suspend fun scrapeOne(
        tmdbApi: String,
        tmdbKey: String,
        fav: MediaFavorite,
        repository: AppStateRepository
    ) {
        val (title, year) = parseName(fav.name) ?: return

        Log.d(TAG, "Scraping: $title ($year)")

        // 搜索 TMDB
        val result = TmdbApiClient.search(tmdbApi, tmdbKey, title, year) ?: return

        // 更新 DataStore（自动触发 Flow 更新）
        val posterPath = result.posterPath?.trimStart('/') ?: return
        // Reached only when the result has a poster, so a posterless result leaves the favorite
        // empty and eligible next pass. A missing overview is stored as "".
        repository.updateMediaFavoritePosterAndOverview(
            id = fav.id,
            poster = posterPath,
            overview = result.overview ?: ""
        )

        Log.d(TAG, "Scraped: ${fav.name} -> poster=$posterPath")
    }
}
