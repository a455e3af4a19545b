/*
 * Prepares Tianyi cloud drive (Cloud189) playback sources for the player and delivers the results
 * through callbacks. Each public fetch runs as a coroutine on a shared IO scope. It resolves an
 * account through Cloud189Repository and gets a download-link snapshot, which it wraps with its
 * refresh context in a Cloud189ProxySourceInfo. Share and CAS sources are first copied into the
 * player folder, which preparePlayerFolder deletes and creates again. That folder is then listed
 * to find the copy's file id before any link is requested. Success and errors are posted through
 * mainHandler. The URL-only variants adapt the info callbacks, and a subtitle is only resolved
 * when its base name matches the video's.
 */
package org.evnenex.tyty.cloud189

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.evnenex.tyty.cloud189.model.Cloud189ProxySourceInfo
import org.evnenex.tyty.cloud189.model.Cloud189RefreshContext
import org.evnenex.tyty.cloud189.model.parseCasContent
import org.evnenex.tyty.cloud189.repository.Cloud189Repository
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.proto.TYAccount

/**
 * 供播放页调用的天翼云盘下载链接入口：
 * - 在 IO 线程中获取下载信息
 * - 成功与失败的回调都投递到主线程
 */
object Cloud189PlaybackBridge {

    /**
     * Receives only the final playable URL of a personal or family file, or an error message,
     * always on the main thread.
     */
    interface DownloadUrlCallback {
        fun onSuccess(downloadUrl: String)
        fun onError(message: String)
    }

    /**
     * The two subtitle values are null when no matching subtitle was requested or found. The URL
     * alone is also null when its link lookup failed.
     */
    interface ShareDownloadUrlCallback {
        fun onSuccess(
            downloadUrl: String,
            subtitleDownloadUrl: String?,
            subtitleFileName: String?
        )

        fun onError(message: String)
    }

    /**
     * Receives the full link snapshot together with the ids needed to refresh it later.
     */
    interface DownloadInfoCallback {
        fun onSuccess(info: Cloud189ProxySourceInfo)
        fun onError(message: String)
    }

    /**
     * Shared by the share flow and the CAS flow. proxySourceInfo always points at the copied file,
     * never at the original share or CAS source.
     */
    interface ShareDownloadInfoCallback {
        fun onSuccess(
            downloadUrl: String,
            subtitleDownloadUrl: String?,
            subtitleFileName: String?,
            proxySourceInfo: Cloud189ProxySourceInfo
        )

        fun onError(message: String)
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the other fetches on the scope. The
     * scope is never cancelled in this object, so a fetch keeps running after its screen is gone.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every callback goes through this handler, so callers always receive results on the main
     * looper whatever IO thread produced them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Looks up the account by id, then requests link info for the file in personal space, or in
     * the family space when familyId is non-blank. Exactly one callback is posted per call: an
     * error for a missing account, a repository failure or a thrown exception, or else success.
     */
    @JvmStatic
    fun fetchDownloadInfo(
        context: Context,
        accountId: String,
        fileId: String,
        familyId: String?,
        callback: DownloadInfoCallback
    ) {
        scope.launch {
            try {
                // Only the application context is handed to the repository, never the caller's
                // Context.
                val repository = Cloud189Repository.getInstance(context.applicationContext)
                val account = repository.getAccount(accountId)
                if (account == null) {
                    postError(callback, "账号不存在")
                    return@launch
                }

                // A blank familyId such as "" or "  " becomes null and is treated as personal
                // space. The same normalized value goes into the refresh context, so a later
                // refresh targets the same space.
                val normalizedFamilyId = familyId?.takeIf { it.isNotBlank() }
                val info = repository.getFileDownloadInfo(
                    account = account,
                    fileId = fileId,
                    familyId = normalizedFamilyId,
                    shareId = null
                ).getOrElse { error ->
                    postError(callback, error.message ?: "获取下载链接失败")
                    // Returning from the launch right after posting the error guarantees that no
                    // success callback follows.
                    return@launch
                }

                // The refresh context records the account, file, family and share ids needed to
                // request a fresh link once this snapshot expires.
                val proxySourceInfo = Cloud189ProxySourceInfo(
                    refreshContext = Cloud189RefreshContext(
                        accountId = account.id,
                        fileId = fileId,
                        familyId = normalizedFamilyId,
                        shareId = null
                    ),
                    downloadUrlSnapshot = info
                )

                // Posted rather than called directly, because this code runs on an IO thread.
                mainHandler.post { callback.onSuccess(proxySourceInfo) }
            } catch (e: Exception) {
                // Any exception thrown by the repository ends up here, with a generic message when
                // it has none.
                postError(callback, e.message ?: "获取下载链接失败")
            }
        }
    }

    /**
     * URL-only wrapper around fetchDownloadInfo. The inner callback already runs on the main
     * thread, so it forwards without posting again.
     */
    @JvmStatic
    fun fetchDownloadUrl(
        context: Context,
        accountId: String,
        fileId: String,
        familyId: String?,
        callback: DownloadUrlCallback
    ) {
        fetchDownloadInfo(
            context = context,
            accountId = accountId,
            fileId = fileId,
            familyId = familyId,
            callback = object : DownloadInfoCallback {
                override fun onSuccess(info: Cloud189ProxySourceInfo) {
                    // Only the snapshot's finalUrl is passed on; the refresh context is dropped.
                    callback.onSuccess(info.downloadUrlSnapshot.finalUrl)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }
            }
        )
    }

    /**
     * Subtitle-free variant. It passes null subtitle id and name, so effectiveSubtitle is null
     * downstream and only the video is copied.
     */
    @JvmStatic
    fun fetchShareDownloadUrl(
        context: Context,
        sourceFileId: String,
        fileName: String,
        shareId: Long,
        shareMode: Int,
        accessCode: String,
        callback: DownloadUrlCallback
    ) {
        fetchShareDownloadUrl(
            context = context,
            sourceFileId = sourceFileId,
            fileName = fileName,
            shareId = shareId,
            shareMode = shareMode,
            accessCode = accessCode,
            subtitleFileId = null,
            subtitleFileName = null,
            callback = object : ShareDownloadUrlCallback {
                override fun onSuccess(
                    downloadUrl: String,
                    subtitleDownloadUrl: String?,
                    subtitleFileName: String?
                ) {
                    callback.onSuccess(downloadUrl)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }
            }
        )
    }

    /**
     * Always uses the first stored account, never a chosen one. The steps run in order: recreate
     * the player folder, save the video and any matching subtitle from the share into it, list the
     * folder, find the saved items, get link info for the video and an optional subtitle URL, then
     * post.
     */
    @JvmStatic
    fun fetchShareDownloadInfo(
        context: Context,
        sourceFileId: String,
        fileName: String,
        shareId: Long,
        shareMode: Int,
        accessCode: String,
        subtitleFileId: String?,
        subtitleFileName: String?,
        callback: ShareDownloadInfoCallback
    ) {
        scope.launch {
            try {
                val repository = Cloud189Repository.getInstance(context.applicationContext)
                val primaryAccount = repository.getFirstAccount()
                if (primaryAccount == null) {
                    postError(callback, "账号不存在")
                    return@launch
                }

                // The folder is recreated before saving, so the later listing sees only this run's
                // copies. Exceptions thrown here reach the catch and become onError.
                val playerFolderId = preparePlayerFolder(context, primaryAccount, repository)
                // For example, "Movie.mkv" becomes "Movie", which is used for the subtitle match
                // below.
                val mainBaseName = baseName(fileName)

                val normalizedSubtitleId = subtitleFileId?.takeIf { it.isNotBlank() }
                val normalizedSubtitleName = subtitleFileName?.takeIf { it.isNotBlank() }
                // The subtitle is copied only if both its id and name are non-blank and its name
                // matches. With "Movie.mkv", a subtitle named "Movie.zh.srt" is kept. "Other.srt"
                // is dropped silently, without an error.
                val effectiveSubtitle = if (
                    normalizedSubtitleId != null &&
                    normalizedSubtitleName != null &&
                    isMatchingSubtitle(mainBaseName, normalizedSubtitleName)
                ) {
                    normalizedSubtitleId to normalizedSubtitleName
                } else {
                    null
                }

                // The video entry is always first. Each entry uses the fileId/fileName/isFolder
                // map shape that saveShareFiles receives.
                val files = mutableListOf<Map<String, Any>>(
                    mapOf("fileId" to sourceFileId, "fileName" to fileName, "isFolder" to 0)
                )
                effectiveSubtitle?.let { (fileId, subtitleName) ->
                    files.add(
                        mapOf(
                            "fileId" to fileId,
                            "fileName" to subtitleName,
                            "isFolder" to 0
                        )
                    )
                }

                // Copies the share entries into the freshly created player folder of the account's
                // personal space.
                val saveResult = repository.saveShareFiles(
                    account = primaryAccount,
                    shareId = shareId,
                    fileList = files,
                    targetFolderId = playerFolderId
                )
                // Before reporting, the account's stored cookie is cleared. The message tells the
                // user to go back to favorites and enter again.
                if (saveResult.isFailure) {
                    repository.clearAccountCookie(primaryAccount)
                    postError(callback, "转存失败，请返回收藏重新进入")
                    return@launch
                }

                // The copies must be found by listing the folder, because only the share's ids are
                // known at this point.
                val tempListResult = repository.listPersonalFiles(primaryAccount, playerFolderId)
                if (tempListResult.isFailure) {
                    postError(callback, tempListResult.exceptionOrNull()?.message ?: "读取转存目录失败")
                    return@launch
                }

                val tempItems = tempListResult.getOrThrow()
                // Matching is by source id first, then by file name. This works whether or not the
                // saved copy keeps the share's file id.
                val mainItem = tempItems.firstOrNull { !it.isFolder && it.fileId == sourceFileId }
                    ?: tempItems.firstOrNull { !it.isFolder && it.fileName == fileName }
                if (mainItem == null) {
                    postError(callback, "未找到转存后的目标文件")
                    return@launch
                }

                // Matched the same way as the video. A missing subtitle only leaves subtitleItem
                // null and is not an error.
                val subtitleItem = effectiveSubtitle?.let { (fileId, subtitleName) ->
                    tempItems.firstOrNull { !it.isFolder && it.fileId == fileId }
                        ?: tempItems.firstOrNull { !it.isFolder && it.fileName == subtitleName }
                }

                // familyId and shareId are null because the copy lives in the personal space of
                // the primary account.
                val downloadInfo = repository.getFileDownloadInfo(
                    account = primaryAccount,
                    fileId = mainItem.fileId,
                    familyId = null,
                    shareId = null
                ).getOrElse { error ->
                    postError(callback, error.message ?: "获取下载链接失败")
                    return@launch
                }

                // Subtitle link failures are swallowed by getOrNull, so playback still succeeds
                // without a subtitle.
                val subtitleDownloadUrl = subtitleItem?.let { subtitle ->
                    repository.getFileDownloadUrl(primaryAccount, subtitle.fileId, null, null).getOrNull()
                }

                // The refresh context refers to the saved copy in personal space, not to the
                // share, so refreshes no longer depend on the share.
                val proxySourceInfo = Cloud189ProxySourceInfo(
                    refreshContext = Cloud189RefreshContext(
                        accountId = primaryAccount.id,
                        fileId = mainItem.fileId,
                        familyId = null,
                        shareId = null
                    ),
                    downloadUrlSnapshot = downloadInfo
                )

                // subtitleFileName is the copied item's actual name, so it is null whenever
                // subtitleItem is.
                mainHandler.post {
                    callback.onSuccess(
                        downloadUrl = downloadInfo.finalUrl,
                        subtitleDownloadUrl = subtitleDownloadUrl,
                        subtitleFileName = subtitleItem?.fileName,
                        proxySourceInfo = proxySourceInfo
                    )
                }
            } catch (e: Exception) {
                postError(callback, e.message ?: "获取下载链接失败")
            }
        }
    }

    /**
     * Adapts fetchShareDownloadInfo to the URL-only callback, dropping proxySourceInfo.
     */
    @JvmStatic
    fun fetchShareDownloadUrl(
        context: Context,
        sourceFileId: String,
        fileName: String,
        shareId: Long,
        shareMode: Int,
        accessCode: String,
        subtitleFileId: String?,
        subtitleFileName: String?,
        callback: ShareDownloadUrlCallback
    ) {
        fetchShareDownloadInfo(
            context = context,
            sourceFileId = sourceFileId,
            fileName = fileName,
            shareId = shareId,
            shareMode = shareMode,
            accessCode = accessCode,
            subtitleFileId = subtitleFileId,
            subtitleFileName = subtitleFileName,
            callback = object : ShareDownloadInfoCallback {
                override fun onSuccess(
                    downloadUrl: String,
                    subtitleDownloadUrl: String?,
                    subtitleFileName: String?,
                    proxySourceInfo: Cloud189ProxySourceInfo
                ) {
                    // Already on the main thread, because fetchShareDownloadInfo posts its
                    // callbacks.
                    callback.onSuccess(downloadUrl, subtitleDownloadUrl, subtitleFileName)
                }

                override fun onError(message: String) {
                    callback.onError(message)
                }
            }
        )
    }

    /**
     * Fire-and-forget save of a favorite's playback record, stamped with the current time in
     * milliseconds. It reports nothing back to the caller.
     */
    @JvmStatic
    fun updatePlayRecord(
        context: Context,
        favoriteId: String?,
        record: String?
    ) {
        // A null or blank id or record returns before any coroutine is launched.
        if (favoriteId.isNullOrBlank() || record.isNullOrBlank()) {
            return
        }

        scope.launch {
            try {
                val repository = AppStateRepository.getInstance(context.applicationContext)
                repository.updateMediaFavoritePlayRecord(
                    favoriteId,
                    record,
                    System.currentTimeMillis()
                )
            } catch (e: Exception) {
                // Failures are only printed. The caller cannot tell that the record was not
                // stored.
                e.printStackTrace()
            }
        }
    }

    /**
     * Steps in order: choose an account, download and parse the CAS content into a flash-upload
     * item, pick personal or family space, recreate the player folder there, flash-upload, list
     * the folder to find the file by name, get its link info, then post. The subtitle is not
     * copied; its URL is fetched from its own location.
     */
    @JvmStatic
    fun fetchCasDownloadInfo(
        context: Context,
        accountId: String?,
        casDownloadUrl: String,
        subtitleFileId: String?,
        subtitleFileName: String?,
        subtitleFamilyId: String?,
        subtitleShareId: Long?,
        callback: ShareDownloadInfoCallback
    ) {
        scope.launch {
            try {
                val repository = Cloud189Repository.getInstance(context.applicationContext)
                // A null or blank accountId falls back to the first stored account.
                val account = if (!accountId.isNullOrBlank()) {
                    repository.getAccount(accountId)
                } else {
                    repository.getFirstAccount()
                }
                if (account == null) {
                    postError(callback, "账号不存在")
                    return@launch
                }

                // A download failure is reported with the repository's message. A parse exception
                // thrown by parseCasContent reaches the catch instead.
                val flashItem = repository.downloadCasContent(casDownloadUrl).getOrElse { error ->
                    postError(callback, error.message ?: "下载 cas 内容失败")
                    return@launch
                }.let { casContent ->
                    parseCasContent(casContent)
                }

                // Returns null for personal space. It can throw when family playback is enabled
                // but no suitable family exists.
                val familyId = resolveCasUploadFamilyId(context, account, repository)
                // The folder is recreated in the same space that the upload and the listing use.
                val playerFolderId = preparePlayerFolder(context, account, repository, familyId)

                repository.executeFlashUpload(
                    account = account,
                    parentFolderId = playerFolderId,
                    item = flashItem,
                    familyId = familyId
                ).getOrElse { error ->
                    postError(callback, error.message ?: "秒传失败")
                    return@launch
                }

                // Listing the same space the upload targeted is required. Otherwise the new file
                // could not be found.
                val listResult = if (familyId != null) {
                    repository.listFamilyFiles(account, familyId, playerFolderId)
                } else {
                    repository.listPersonalFiles(account, playerFolderId)
                }

                if (listResult.isFailure) {
                    postError(callback, listResult.exceptionOrNull()?.message ?: "读取秒传目录失败")
                    return@launch
                }

                val tempItems = listResult.getOrThrow()
                // Matching is by name only, because the uploaded file's id is unknown until it is
                // listed. The first non-folder file with that name wins.
                val mainItem = tempItems.firstOrNull {
                    !it.isFolder && it.fileName == flashItem.fileName
                }
                if (mainItem == null) {
                    postError(callback, "未找到秒传后的目标文件：${flashItem.fileName}")
                    return@launch
                }

                val mainInfo = repository.getFileDownloadInfo(
                    account = account,
                    fileId = mainItem.fileId,
                    familyId = familyId,
                    shareId = null
                ).getOrElse { error ->
                    postError(callback, error.message ?: "获取下载链接失败")
                    return@launch
                }

                // The subtitle keeps its original family and share ids, unlike the share flow,
                // which copies the subtitle next to the video.
                val normalizedSubtitleId = subtitleFileId?.takeIf { it.isNotBlank() }
                val normalizedSubtitleName = subtitleFileName?.takeIf { it.isNotBlank() }
                val normalizedSubtitleFamilyId = subtitleFamilyId?.takeIf { it.isNotBlank() }
                // The match uses the name from the CAS content, not a caller-supplied video name.
                val subtitleDownloadUrl = if (
                    normalizedSubtitleId != null &&
                    normalizedSubtitleName != null &&
                    isMatchingSubtitle(baseName(flashItem.fileName), normalizedSubtitleName)
                ) {
                    // Link failures become a null subtitle URL rather than an error.
                    repository.getFileDownloadUrl(
                        account = account,
                        fileId = normalizedSubtitleId,
                        familyId = normalizedSubtitleFamilyId,
                        shareId = subtitleShareId
                    ).getOrNull()
                } else {
                    null
                }

                // The refresh context carries the upload space's familyId, null for personal, so
                // refreshes look in that space.
                val proxySourceInfo = Cloud189ProxySourceInfo(
                    refreshContext = Cloud189RefreshContext(
                        accountId = account.id,
                        fileId = mainItem.fileId,
                        familyId = familyId,
                        shareId = null
                    ),
                    downloadUrlSnapshot = mainInfo
                )

                // subtitleFileName is the normalized input name. It is passed even when
                // subtitleDownloadUrl is null.
                mainHandler.post {
                    callback.onSuccess(
                        downloadUrl = mainInfo.finalUrl,
                        subtitleDownloadUrl = subtitleDownloadUrl,
                        subtitleFileName = normalizedSubtitleName,
                        proxySourceInfo = proxySourceInfo
                    )
                }
            } catch (e: Exception) {
                // CAS-specific fallback message. Exceptions from resolveCasUploadFamilyId and
                // preparePlayerFolder end up here too.
                postError(callback, e.message ?: "CAS 播放准备失败")
            }
        }
    }

    /**
     * When the stored setting is off or missing, returns null for personal space. Otherwise it
     * fetches the account's families, rethrows any failure, and returns the first family with
     * userRole 1 and a non-blank id. When none qualifies it throws.
     */
    private suspend fun resolveCasUploadFamilyId(
        context: Context,
        account: TYAccount,
        repository: Cloud189Repository
    ): String? {
        val useFamilyPlayback = AppDataStore.getInstance(context.applicationContext)
            .getBoolean(AppDataStore.Keys.CAS_PLAY_IN_FAMILY, false)
        if (!useFamilyPlayback) {
            return null
        }

        // Rethrowing lets the caller's catch report the repository's own error message.
        val families = repository.getFamilyList(account).getOrElse { error ->
            throw error
        }
        // userRole 为 1 的是主家庭
        return families.firstOrNull { it.userRole == 1 && !it.familyId.isNullOrBlank() }?.familyId
            ?: throw Exception("未找到主家庭，无法用家庭空间播放秒传")
    }

    /**
     * Ensures the configured player folder exists fresh and empty at the root of the chosen space,
     * then returns its id. Any old folder with that name is deleted, recycle-bin entries with that
     * name are purged, and a new folder is created. Because the folder is always new, the callers'
     * id and name lookups only see this run's files.
     */
    private suspend fun preparePlayerFolder(
        context: Context,
        account: TYAccount,
        repository: Cloud189Repository,
        familyId: String? = null
    ): String {
        val dataStore = AppDataStore.getInstance(context.applicationContext)
        // The folder name comes from the data store, which creates it if absent, so every flow
        // uses the same name.
        val playerFolderName = dataStore.getOrCreatePlayerFolder()
        // A blank familyId means personal space, just as null does.
        val normalizedFamilyId = familyId?.takeIf { it.isNotBlank() }

        val rootListResult = if (normalizedFamilyId != null) {
            repository.listFamilyFiles(account, normalizedFamilyId, Cloud189Constants.ROOT_FOLDER_ID)
        } else {
            repository.listPersonalFiles(account, Cloud189Constants.ROOT_FOLDER_ID)
        }
        // A root listing failure is thrown, so the caller's catch reports it.
        if (rootListResult.isFailure) {
            throw (rootListResult.exceptionOrNull() ?: Exception("读取根目录失败"))
        }

        // 先删除已有的播放目录及其回收站残留，再重新创建
        rootListResult.getOrThrow()
            .firstOrNull { it.isFolder && it.fileName == playerFolderName }
            ?.let { existingFolder ->
                val deleteResult = repository.deleteFiles(
                    account = account,
                    taskInfos = listOf(
                        mapOf(
                            "fileId" to existingFolder.fileId,
                            "fileName" to existingFolder.fileName,
                            "isFolder" to 1
                        )
                    ),
                    familyId = normalizedFamilyId
                )
                // A failed delete is ignored and creation still proceeds. The recycle bin is only
                // purged after a successful delete.
                if (deleteResult.isSuccess) {
                    val recycleResult = repository.listRecycleBinTaskInfos(
                        account = account,
                        familyId = normalizedFamilyId
                    )
                    // A failed recycle-bin listing is ignored as well.
                    if (recycleResult.isSuccess) {
                        val recycleItems = recycleResult.getOrThrow()
                            .filter { it.fileName == playerFolderName }
                        if (recycleItems.isNotEmpty()) {
                            // The purge matches by name only. It therefore also removes older
                            // leftovers with the same name, files as well as folders.
                            val recycleDeleteResult = repository.recycleDelete(
                                account = account,
                                taskInfos = recycleItems.map { item ->
                                    mapOf(
                                        "fileId" to item.fileId,
                                        "fileName" to item.fileName,
                                        "isFolder" to if (item.isFolder) 1 else 0
                                    )
                                },
                                familyId = normalizedFamilyId
                            )
                            // Only this purge failure aborts, after clearing the account cookie.
                            if (recycleDeleteResult.isFailure) {
                                repository.clearAccountCookie(account)
                                throw Exception("回收站删除失败，请返回收藏重新进入")
                            }
                        }
                    }
                }
            }

        // Always created under the root folder of the chosen space.
        val createResult = repository.createFolder(account, Cloud189Constants.ROOT_FOLDER_ID, playerFolderName, normalizedFamilyId)
        // getOrThrow rethrows a creation failure. A successful result with a null id also throws.
        return createResult.getOrThrow().id
            ?: throw Exception("创建目录失败")
    }

    /**
     * postError has one overload per callback interface, because the interfaces share no common
     * supertype.
     */
    private fun postError(callback: DownloadUrlCallback, message: String) {
        mainHandler.post { callback.onError(message) }
    }

    private fun postError(callback: ShareDownloadUrlCallback, message: String) {
        mainHandler.post { callback.onError(message) }
    }

    private fun postError(callback: DownloadInfoCallback, message: String) {
        mainHandler.post { callback.onError(message) }
    }

    private fun postError(callback: ShareDownloadInfoCallback, message: String) {
        mainHandler.post { callback.onError(message) }
    }

    /**
     * Strips only the last extension: "a.b.mkv" becomes "a.b" and "Movie" stays "Movie". lastDot >
     * 0 keeps a dot-leading name such as ".srt" whole.
     */
    private fun baseName(fileName: String): String {
        val lastDot = fileName.lastIndexOf('.')
        return if (lastDot > 0) fileName.substring(0, lastDot) else fileName
    }

    /**
     * Case-insensitive. For the video base name "Movie", the subtitle "movie.srt" (base "movie")
     * matches exactly. "Movie.zh.ass" (base "movie.zh") matches by the "movie." prefix.
     * "Movie2.srt" does not match.
     */
    private fun isMatchingSubtitle(mainBaseName: String, subtitleFileName: String): Boolean {
        val normalizedMain = mainBaseName.lowercase()
        val normalizedSubtitle = baseName(subtitleFileName).lowercase()
        return normalizedSubtitle == normalizedMain || normalizedSubtitle.startsWith("$normalizedMain.")
    }
}
