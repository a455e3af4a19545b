/*
 * Turns a cloud-drive directory listing into seasons of episodes for playback. parseFilesToSeasons
 * splits the listing into folders and videos, reads a season number from each folder name, and
 * loads every season folder through the caller's loader. parseEpisodes then numbers and sorts each
 * group of videos and attaches subtitles from the same listing. Root-level videos become season 0
 * when no season folder yields any video, or an extra season otherwise. All name matching is by
 * regular expressions and is tried in list order.
 */
package org.evnenex.tyty.util

import kotlin.coroutines.cancellation.CancellationException
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.cloud189.ui.Cloud189FileAdapter
import org.evnenex.tyty.model.Episode
import org.evnenex.tyty.model.Season

/**
 * 从云盘文件列表中解析季和集信息
 *
 * 支持的文件夹命名: "Season 1", "S01", "第1季", "Season1" 等
 * 支持的文件命名: "S01E01", "EP01", "01", "第1集" 等
 */
object EpisodeParser {

    // 季文件夹命名模式
    private val SEASON_FOLDER_PATTERNS = listOf(
        Regex("(?i)^Season\\s+(\\d+)$"),         // "Season 1", "Season 01"
        Regex("(?i)^S(\\d{1,2})$"),              // "S01", "S1"
        Regex("(?i)^Season\\s*(\\d+).*"),        // "Season1 ..."
        Regex("(?i)^S(\\d{1,2})\\b.*"),          // "S01 ..."
        Regex("^第(\\d+)季$")                    // "第1季"
    )

    // 集编号提取模式（按优先级）
    private val EPISODE_PATTERNS = listOf(
        Regex("(?i)S\\d{1,2}E(\\d{1,4})"),       // S01E01, S1E1
        Regex("第(\\d+)\\s*集"),                // 第1集
        Regex("(?i)EP?\\s*(\\d{1,4})"),          // EP01, E1
        Regex("[._\\-\\s](\\d{2,4})[._\\-\\s]"), // - 01 -, .01., _01_
        Regex("[\\s._\\-](\\d{1,4})$")           // 末尾的 1-4 位数字，如 "名称 01"
    )

    /**
     * 将云盘文件列表解析为季列表
     *
     * @param allFiles 当前目录下的所有文件（可能包含文件夹和视频）
     * @param subFolderLoader 加载子文件夹内容的函数（可选，用于深入父文件夹获取季文件夹）
     * @return 季列表
     */
    suspend fun parseFilesToSeasons(
        allFiles: List<FileItem>,
        subFolderLoader: (suspend (String) -> List<FileItem>)? = null
    ): List<Season> {
        // 分离文件夹和视频文件
        val folders = allFiles.filter { it.isFolder }
        // Videos here are only those directly in this listing; videos inside folders are found
        // only through the season-folder branch.
        val videos = allFiles.filter {
            !it.isFolder && Cloud189FileAdapter.isVideoFile(it.fileName)
        }

        // 尝试识别季文件夹
        val seasonFolders = folders.mapNotNull { folder ->
            extractSeasonNumber(folder.fileName)?.let { it to folder }
        }.sortedBy { it.first }

        // Without a loader, season folders are ignored and only root videos count, so a listing of
        // just season folders gives an empty list.
        return if (seasonFolders.isNotEmpty() && subFolderLoader != null) {
            // 有季文件夹，深入一层获取每季的视频
            val seasons = seasonFolders.mapNotNull { (seasonNum, folder) ->
                // An unreadable season folder is left out; a cancelled load stops here.
                val subFiles = try { subFolderLoader(folder.fileId) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
                // Nested folders inside a season folder are not searched further.
                val subVideos = subFiles.filter {
                    !it.isFolder && Cloud189FileAdapter.isVideoFile(it.fileName)
                }

                // A season folder with no videos is dropped, so season numbers in the result can
                // have gaps.
                if (subVideos.isNotEmpty()) {
                    // The folder's full listing is passed so subtitles in that same folder can be
                    // matched.
                    val episodes = parseEpisodes(subVideos, subFiles)
                    Season(
                        seasonNumber = seasonNum,
                        seasonName = "第${seasonNum}季",
                        episodes = episodes
                    )
                } else null
            }

            // 也检查当前目录下的视频（可能直接存放在根目录）
            if (videos.isNotEmpty()) {
                val episodes = parseEpisodes(videos, allFiles)
                // If every season folder came back empty, the root videos stand alone as season 0,
                // as in the branch below.
                if (seasons.isEmpty()) {
                    // The extra season numbers one past the highest kept season, since the list
                    // was sorted; seasons 1 and 3 give an extra season 4.
                    listOf(Season(seasonNumber = 0, seasonName = "", episodes = episodes))
                } else {
                    // 将根目录下的视频作为额外季
                    seasons + Season(
                        seasonNumber = seasons.last().seasonNumber + 1,
                        seasonName = "其他",
                        episodes = episodes
                    )
                }
            } else {
                seasons
            }
        } else if (videos.isNotEmpty()) {
            // 直接从视频文件构建集列表
            val episodes = parseEpisodes(videos, allFiles)
            listOf(Season(seasonNumber = 0, seasonName = "", episodes = episodes))
        } else {
            emptyList()
        }
    }

    /**
     * 从文件夹名称提取季号
     */
    fun extractSeasonNumber(folderName: String): Int? {
        // The first matching pattern wins, so exact forms are tried before looser prefixes;
        // "Season 12 Extras" fails the anchored first pattern and gets 12 from the third.
        val trimmed = folderName.trim()
        for (pattern in SEASON_FOLDER_PATTERNS) {
            val match = pattern.find(trimmed)
            if (match != null) {
                // Digits too long for an Int give null here at once, without trying the later
                // patterns.
                return match.groupValues[1].toIntOrNull()
            }
        }
        return null
    }

    /**
     * 从视频文件列表构建集列表
     *
     * @param videoFiles 当前季下的视频文件列表
     * @param allFiles 用于查找字幕文件的文件列表
     * @return 排序后的集列表（按集号或文件名）
     */
    fun parseEpisodes(videoFiles: List<FileItem>, allFiles: List<FileItem> = videoFiles): List<Episode> {
        // Returns before any ratio is computed, so the division below never has a zero size.
        if (videoFiles.isEmpty()) return emptyList()

        // 筛选出字幕文件
        val subtitleFiles = allFiles.filter {
            !it.isFolder && Cloud189FileAdapter.isSubtitleFile(it.fileName)
        }

        // 尝试从每个视频文件名提取集号
        val episodesWithNumber = videoFiles.map { file ->
            val episodeNumber = extractEpisodeNumber(file.fileName)
            val displayName = formatDisplayName(file.fileName, episodeNumber)
            Triple(file, episodeNumber, displayName)
        }

        // 如果至少半数文件能提取出集号，则按集号排序
        val numberedCount = episodesWithNumber.count { it.second != null }
        // At least half must carry a number: 3 of 5 gives 0.6 and sorts by number, while 2 of 5
        // gives 0.4 and sorts by name.
        val useNumbers = numberedCount.toDouble() / episodesWithNumber.size >= 0.5 && numberedCount > 0

        return if (useNumbers) {
            // Files without a number sort last and get episode 0, and files sharing a number are
            // all kept and ordered by name.
            episodesWithNumber.sortedWith(compareBy({ it.second ?: Int.MAX_VALUE }, { it.first.fileName }))
                .map { (file, epNum, displayName) ->
                    Episode(
                        episodeNumber = epNum ?: 0,
                        displayName = displayName,
                        fileItem = file,
                        subtitleFileItems = findMatchingSubtitleFiles(file.fileName, subtitleFiles)
                    )
                }
        } else {
            // 按文件名排序，依次编号
            videoFiles.sortedBy { it.fileName.lowercase() }
                .mapIndexed { index, file ->
                    Episode(
                        episodeNumber = index + 1,
                        displayName = stripExtension(file.fileName),
                        fileItem = file,
                        subtitleFileItems = findMatchingSubtitleFiles(file.fileName, subtitleFiles)
                    )
                }
        }
    }

    /**
     * 找到与给定视频文件匹配的字幕文件
     *
     * 匹配规则：字幕文件名去除扩展名后，等于视频文件名去除扩展名，或以其加 "." 开头（忽略大小写）
     * 例如："movie.mp4" 匹配 "movie.srt"、"movie.chinese.ass" 等
     *
     * @param videoFileName 视频文件名（包含扩展名）
     * @param subtitleFiles 所有可用的字幕文件列表
     * @return 匹配的字幕文件列表
     */
    private fun findMatchingSubtitleFiles(videoFileName: String, subtitleFiles: List<FileItem>): List<FileItem> {
        // Matching ignores case, so "Show.E01.mp4" takes "show.e01.srt" and "Show.E01.chs.ass",
        // with the exact base name first.
        val videoBaseName = stripExtension(videoFileName).lowercase()
        return subtitleFiles.filter { subFile ->
            val subBaseName = stripExtension(subFile.fileName).lowercase()
            // 精确匹配或以视频文件名+语言标识开头
            subBaseName == videoBaseName || subBaseName.startsWith("$videoBaseName.")
        }.sortedBy {
            // 优先精确匹配
            if (stripExtension(it.fileName).lowercase() == videoBaseName) 0 else 1
        }
    }

    /**
     * 从文件名提取集号
     */
    private fun extractEpisodeNumber(fileName: String): Int? {
        // The extension is removed first so its letters and digits cannot match; "Show 01.mp4"
        // becomes "Show 01", and only the last pattern matches it, giving 1.
        val nameWithoutExt = stripExtension(fileName)
        // Order matters: "S02E05" yields 5 from the first pattern, not 2 from the looser "E"
        // pattern.
        for (pattern in EPISODE_PATTERNS) {
            val match = pattern.find(nameWithoutExt)
            if (match != null) {
                return match.groupValues[1].toIntOrNull()
            }
        }
        return null
    }

    /**
     * 格式化显示名称
     */
    private fun formatDisplayName(fileName: String, episodeNumber: Int?): String {
        if (episodeNumber != null) {
            // Numbered episodes show only their number, so the original file name is not shown.
            return "第${episodeNumber}集"
        }
        return stripExtension(fileName)
    }

    /**
     * 去除文件扩展名
     */
    private fun stripExtension(fileName: String): String {
        val dotIndex = fileName.lastIndexOf('.')
        // A dot at index 0 does not count, so ".hidden" stays whole, and only the last extension
        // goes: "a.tar.gz" becomes "a.tar".
        return if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName
    }
}
