/*
 * Keeps one Cloud189ApiClient per stored account, all sharing one lazily built OkHttpClient, and
 * passes file, share, recycle-bin, download and upload calls through to them. Before each call,
 * getApiClient reloads the account from AppStateRepository and builds a new client whenever the
 * stored record differs from the client's account. Calls that can refresh the session inside a
 * client write the client's new account back to storage, so the next lookup reuses that client
 * instead of rebuilding it. initAccount runs refresh, user info, family list and cookie fetch in
 * that order, and executeFlashUpload runs init, an optional second check and commit.
 */
package org.evnenex.tyty.cloud189.repository

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evnenex.tyty.cloud189.api.Cloud189ApiClient
import org.evnenex.tyty.cloud189.api.checkTransSecond as checkTransSecondInSpace
import org.evnenex.tyty.cloud189.api.commitMultiUpload as commitMultiUploadInSpace
import org.evnenex.tyty.cloud189.api.initMultiUpload
import org.evnenex.tyty.cloud189.api.saveShareFiles
import org.evnenex.tyty.cloud189.model.AccountInitResult
import org.evnenex.tyty.cloud189.model.Cloud189DownloadUrlSnapshot
import org.evnenex.tyty.cloud189.model.CreateFolderResult
import org.evnenex.tyty.cloud189.model.FamilyInfo
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.cloud189.model.FlashUploadItem
import org.evnenex.tyty.cloud189.model.ShareInfoResult
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.proto.TYAccount
import org.evnenex.tyty.util.TlsCompat

/**
 * Cloud189 云盘统一数据仓库
 * 管理所有天翼云账号的 API 客户端实例
 */
class Cloud189Repository private constructor(private val context: Context) {

    /**
     * Persistent account store; the cache below is checked against it on every getApiClient call,
     * so storage is the reference copy.
     */
    private val appStateRepo: AppStateRepository = AppStateRepository.getInstance(context)

    /**
     * OkHttpClient 实例
     * 使用 TlsCompat 提供的工具配置 TLS，并启用 MODERN_TLS 与 COMPATIBLE_TLS 以提升兼容性
     */
    private val okHttpClient: OkHttpClient by lazy {
        // The same trust manager goes to the socket factory and to sslSocketFactory below, because
        // OkHttp needs the trust manager that matches the factory it is given.
        val trustManager = TlsCompat.buildTrustManager(context)
        val sslSocketFactory = TlsCompat.createSocketFactory(trustManager)

        // construct OkHttpClient with conservative legacy cipher support
        OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory, trustManager)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * AccountId -> Cloud189ApiClient 的映射
     */
    private val apiClients = ConcurrentHashMap<String, Cloud189ApiClient>()

    /**
     * 获取所有已配置的账号（异步）
     */
    suspend fun getAllAccounts(): List<TYAccount> = withContext(Dispatchers.IO) {
        appStateRepo.getAllTYAccounts()
    }

    /**
     * 根据 ID 获取账号（异步）
     */
    suspend fun getAccount(id: String): TYAccount? = withContext(Dispatchers.IO) {
        appStateRepo.getTYAccountById(id)
    }

    /**
     * Blocks the calling thread with runBlocking to read storage, so calling getApiClient from a
     * coroutine blocks that thread for the read. If the id is not stored, the caller's copy is
     * used as is.
     */
    private fun resolveLatestAccount(account: TYAccount): TYAccount {
        val persisted = runBlocking { appStateRepo.getTYAccountById(account.id) }
        return persisted ?: account
    }

    /**
     * 获取或创建 API 客户端（同步）
     */
    fun getApiClient(account: TYAccount): Cloud189ApiClient {
        // A caller holding a stale copy still gets a client for the stored record, because the
        // lookup goes by id and the stored version wins.
        val latestAccount = resolveLatestAccount(account)
        val existing = apiClients[latestAccount.id]
        // Reuse needs the client's current account to equal the stored record; any stored change,
        // such as a cookie written by updateAccount, fails this test and a new client is built.
        if (existing != null && existing.getCurrentAccount() == latestAccount) {
            return existing
        }

        if (existing != null) {
            Log.d(TAG, "Detected updated persisted account, recreating api client: ${latestAccount.id}")
        }

        // The new client replaces the cached one under the same id; all clients share
        // okHttpClient, so its connection pool and TLS setup are reused.
        val apiClient = Cloud189ApiClient(latestAccount, okHttpClient)
        apiClients[latestAccount.id] = apiClient
        return apiClient
    }

    /**
     * Loads the account from storage, not from the caller, and fails at once if the id is unknown;
     * on a successful refresh it persists the new account before returning it.
     */
    suspend fun refreshAccountSession(accountId: String): Result<TYAccount> {
        val account = getAccount(accountId) ?: return Result.failure(Exception("账号不存在: $accountId"))
        val apiClient = getApiClient(account)
        val refreshResult = apiClient.refreshSessionByAccessToken()
        return refreshResult.map { refreshedAccount ->
            withContext(Dispatchers.IO) {
                appStateRepo.updateTYAccount(refreshedAccount)
            }
            // Installs a client built from the refreshed account, so it equals the stored record
            // and the next getApiClient call reuses it.
            apiClients[accountId] = Cloud189ApiClient(refreshedAccount, okHttpClient)
            refreshedAccount
        }
    }

    /**
     * 完整初始化账号。
     * session 数据缺失自动刷新、get_user_info 写回持久化、
     * cookieLoginUser 缺失则获取、刷新后写回持久化。
     */
    suspend fun initAccount(account: TYAccount): Result<AccountInitResult> {
        // Each step that changes the client's account writes it to storage at once, keeping
        // getApiClient's equality check satisfied between steps.
        return try {
            var workingAccount = account
            var sessionRefreshed = false

            // 若 session 数据不完整，自动执行刷新
            if (workingAccount.sessionKey.isNullOrEmpty() ||
                workingAccount.sessionSecret.isNullOrEmpty() ||
                workingAccount.familySessionKey.isNullOrEmpty() ||
                workingAccount.familySessionSecret.isNullOrEmpty()
            ) {
                // A missing value in any one of the four session fields triggers a refresh; fold
                // is inline, so the onFailure return leaves initAccount itself with the refresh
                // error.
                Log.d(TAG, "initAccount: session data incomplete, refresh first for account=${account.id}")
                refreshAccountSession(account.id).fold(
                    onSuccess = {
                        sessionRefreshed = true
                        workingAccount = it
                    },
                    onFailure = { return Result.failure(it) }
                )
            }

            // After a refresh this finds the client installed by refreshAccountSession, because
            // its account equals the one just stored.
            val apiClient = getApiClient(workingAccount)

            // 获取用户信息（失败 → 整体初始化失败）
            val userInfoResult = apiClient.getUserInfoExt()
            if (userInfoResult.isFailure) {
                return Result.failure(
                    userInfoResult.exceptionOrNull()
                        ?: Exception("获取用户信息失败")
                )
            }
            // userInfoUpdated means getUserInfoExt changed the client's account; it is folded into
            // sessionRefreshed so the cookie step below also runs.
            val (userInfo, userInfoUpdated) = userInfoResult.getOrThrow()
            sessionRefreshed = sessionRefreshed || userInfoUpdated
            // 使用客户端当前的 account 作为基础
            var currentAccount = apiClient.getCurrentAccount()

            // 若 user info 更新了 account，写回持久化
            if (userInfoUpdated) {
                // Persisting here keeps storage equal to the client, so later lookups do not
                // rebuild it.
                withContext(Dispatchers.IO) {
                    appStateRepo.updateTYAccount(currentAccount)
                }
            }

            // 获取家庭列表（失败 → 整体初始化失败）
            val familyListResult = apiClient.getFamilyList()
            if (familyListResult.isFailure) {
                return Result.failure(
                    familyListResult.exceptionOrNull()
                        ?: Exception("获取家庭列表失败")
                )
            }
            val familyResult = familyListResult.getOrThrow()
            sessionRefreshed = sessionRefreshed || familyResult.sessionRefreshed
            // 若 family 列表拉取触发了 session 刷新，同步持久化最新 account
            if (familyResult.sessionRefreshed) {
                // The family call may have replaced the client's account, so it is read again
                // before saving.
                currentAccount = apiClient.getCurrentAccount()
                withContext(Dispatchers.IO) {
                    appStateRepo.updateTYAccount(currentAccount)
                }
            }

            // cookieLoginUser 缺失或刷新后补齐
            if (sessionRefreshed || currentAccount.cookieLoginUser.isNullOrEmpty()) {
                // Runs when any earlier step refreshed or when no cookie is stored. For example,
                // with complete session fields, no user-info change, no family refresh and a
                // stored cookie, it is skipped. A failed fetch result is ignored and a thrown
                // exception is only logged, so initAccount still succeeds without the cookie.
                try {
                    val fetchResult = apiClient.fetchCookieLoginUser()
                    if (fetchResult.isSuccess) {
                        currentAccount = apiClient.getCurrentAccount()
                        withContext(Dispatchers.IO) {
                            appStateRepo.updateTYAccount(currentAccount)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "获取 COOKIE_LOGIN_USER 失败", e)
                }
            }

            // The cache entry is keyed by the id the caller passed in.
            apiClients[account.id] = apiClient
            Result.success(
                AccountInitResult(
                    userInfo = userInfo,
                    account = currentAccount,
                    sessionRefreshed = sessionRefreshed,
                )
            )
        } catch (e: Exception) {
            // Any exception thrown by a step, including storage writes, becomes a failed Result
            // here instead of reaching the caller.
            Log.e(TAG, "initAccount failed", e)
            Result.failure(e)
        }
    }

    /**
     * 列出个人云文件
     */
    suspend fun listPersonalFiles(account: TYAccount, folderId: String): Result<List<FileItem>> {
        // Wrapped so a session refresh during the listing is saved to storage.
        val apiClient = getApiClient(account)
        return saveRefreshedAccount(apiClient) { apiClient.listFiles(folderId) }
    }

    /**
     * 列出家庭云文件
     */
    suspend fun listFamilyFiles(
        account: TYAccount,
        familyId: String,
        folderId: String
    ): Result<List<FileItem>> {
        val apiClient = getApiClient(account)
        return saveRefreshedAccount(apiClient) { apiClient.listFamilyFiles(familyId, folderId) }
    }

    /**
     * A listing can refresh the session inside the client. Saving the client's account then keeps
     * storage equal to it, as getFamilyList does, so the next getApiClient reuses this client.
     */
    private suspend fun <T> saveRefreshedAccount(apiClient: Cloud189ApiClient, call: suspend () -> Result<T>): Result<T> {
        // The account is compared before and after the call whether or not the call succeeded, so
        // a refresh is saved even when the listing itself fails.
        val before = apiClient.getCurrentAccount()
        val result = call()
        if (apiClient.getCurrentAccount() != before) {
            withContext(Dispatchers.IO) {
                appStateRepo.updateTYAccount(apiClient.getCurrentAccount())
            }
        }
        return result
    }

    /**
     * 列出家庭云组列表
     */
    suspend fun getFamilyList(account: TYAccount): Result<List<FamilyInfo>> {
        // Unlike saveRefreshedAccount, this saves only when the result's sessionRefreshed flag is
        // set, not on any change to the account.
        val apiClient = getApiClient(account)
        val familyListResult = apiClient.getFamilyList()
        if (familyListResult.isFailure) {
            return Result.failure(
                familyListResult.exceptionOrNull() ?: Exception("获取家庭列表失败")
            )
        }

        val result = familyListResult.getOrThrow()
        if (result.sessionRefreshed) {
            withContext(Dispatchers.IO) {
                appStateRepo.updateTYAccount(apiClient.getCurrentAccount())
            }
        }
        return Result.success(result.familyList)
    }

    /**
     * 获取第一个账号（用于分享文件等场景）
     */
    suspend fun getFirstAccount(): TYAccount? = withContext(Dispatchers.IO) {
        // Returns null when no account is stored; otherwise the first in the order
        // getAllTYAccounts returns.
        appStateRepo.getAllTYAccounts().firstOrNull()
    }

    /**
     * 通过分享码获取分享信息
     * @param shareCode 分享码
     * @param accessCode 访问码（可选，默认为空）
     */
    suspend fun getShareInfoByCode(
        shareCode: String,
        accessCode: String = ""
    ): Result<ShareInfoResult> {
        // Share lookup is not tied to a chosen account: it always uses the first stored one, and
        // fails when storage is empty.
        val account = getFirstAccount() ?: return Result.failure(Exception("账号不存在"))
        val apiClient = getApiClient(account)
        return apiClient.getShareInfoByCode(shareCode, accessCode)
    }

    /**
     * 列出分享目录内容
     * @param shareId 分享 ID
     * @param shareMode 分享模式
     * @param fileId 文件 ID
     * @param isFolder 是否为文件夹
     * @param accessCode 访问码（可选）
     * @param folderId 文件夹 ID（可选）
     */
    suspend fun listShareDir(
        account: TYAccount,
        shareId: Long,
        shareMode: Int,
        fileId: String,
        isFolder: Boolean,
        accessCode: String = "",
        folderId: String = ""
    ): Result<List<FileItem>> {
        val apiClient = getApiClient(account)
        // Empty strings are the defaults for accessCode and folderId and are passed through
        // unchanged.
        return apiClient.listShareDir(shareId, shareMode, fileId, isFolder, accessCode, folderId)
    }

    /**
     * 保存分享文件到个人云
     * @param shareId 分享 ID
     * @param fileList 要保存的文件列表
     * @param targetFolderId 目标文件夹 ID
     */
    suspend fun saveShareFiles(
        account: TYAccount,
        shareId: Long,
        fileList: List<Map<String, Any>>,
        targetFolderId: String
    ): Result<Boolean> {
        // Calls the imported api-package extension, whose arguments take shareId last rather than
        // first.
        val apiClient = getApiClient(account)
        // 扩展版本走批量任务 SHARE_SAVE 并轮询到任务结束，转存完成后才返回
        return apiClient.saveShareFiles(fileList, targetFolderId, shareId)
    }

    /**
     * 创建文件夹
     * @param parentFolderId 父文件夹 ID
     * @param folderName 文件夹名称
     */
    suspend fun createFolder(
        account: TYAccount,
        parentFolderId: String,
        folderName: String,
        familyId: String? = null
    ): Result<CreateFolderResult> {
        val apiClient = getApiClient(account)
        // A null familyId is passed through unchanged.
        return apiClient.createFolder(parentFolderId, folderName, familyId)
    }

    /**
     * 批量删除文件/文件夹
     * @param taskInfos 要删除的文件列表
     */
    suspend fun deleteFiles(
        account: TYAccount,
        taskInfos: List<Map<String, Any>>,
        familyId: String? = null
    ): Result<Boolean> {
        val apiClient = getApiClient(account)
        return apiClient.deleteFiles(taskInfos, familyId)
    }

    /**
     * 批量彻底删除回收站文件/文件夹
     * @param taskInfos 要删除的回收站任务列表
     */
    suspend fun recycleDelete(
        account: TYAccount,
        taskInfos: List<Map<String, Any>>,
        familyId: String? = null
    ): Result<String> {
        val apiClient = getApiClient(account)
        // Returns the client's String result unchanged.
        return apiClient.recycleDelete(taskInfos, familyId)
    }

    /**
     * 列出回收站内容
     */
    suspend fun listRecycleBinTaskInfos(
        account: TYAccount,
        pageNum: Int = 1,
        pageSize: Int = 100,
        familyId: String? = null
    ): Result<List<FileItem>> {
        val apiClient = getApiClient(account)
        // Defaults ask for the first page of 100 entries.
        return apiClient.listRecycleBinTaskInfos(pageNum, pageSize, familyId)
    }

    /**
     * 获取文件下载地址
     */
    suspend fun getFileDownloadUrl(
        account: TYAccount,
        fileId: String,
        familyId: String? = null,
        shareId: Long? = null
    ): Result<String> {
        val apiClient = getApiClient(account)
        return apiClient.getFileDownloadUrl(fileId, familyId, shareId)
    }

    suspend fun getFileDownloadInfo(
        account: TYAccount,
        fileId: String,
        familyId: String? = null,
        shareId: Long? = null
    ): Result<Cloud189DownloadUrlSnapshot> {
        val apiClient = getApiClient(account)
        // Like getFileDownloadUrl, but returns the client's Cloud189DownloadUrlSnapshot instead of
        // only the URL string.
        return apiClient.getFileDownloadInfo(fileId, familyId, shareId)
    }

    /**
     * 更新账号信息并清除缓存
     */
    suspend fun updateAccount(account: TYAccount) = withContext(Dispatchers.IO) {
        // The write happens before the cached client is removed, so the next getApiClient builds a
        // client from the saved record.
        appStateRepo.updateTYAccount(account)
        apiClients.remove(account.id)
    }

    /**
     * 清除账号的 Cookie 并清除对应的客户端缓存
     */
    suspend fun clearAccountCookie(account: TYAccount): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Builds a copy without cookieLoginUser; if the write throws, runCatching returns the
            // failure and the cached client stays in place.
            val cleared = account.toBuilder().clearCookieLoginUser().build()
            appStateRepo.updateTYAccount(cleared)
            apiClients.remove(account.id)
            Unit
        }
    }

    /**
     * 删除账号并清除缓存
     */
    suspend fun deleteAccount(accountId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // The cached client is dropped only after storage confirms the removal; on failure both
        // stay.
        val result = appStateRepo.removeTYAccount(accountId)
        if (result.isSuccess) {
            apiClients.remove(accountId)
            Log.d(TAG, "Deleted account and cleared cache: $accountId")
        }
        result
    }

    /**
     * 清除所有账号的 API 客户端缓存
     */
    fun clearCache() {
        // Drops clients only; stored accounts stay, and each next getApiClient call builds a new
        // client.
        apiClients.clear()
    }

    /**
     * 下载 cas 内容
     * @param downloadUrl cas 文本内容的下载地址
     */
    suspend fun downloadCasContent(downloadUrl: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Uses the shared client, so the same TLS setup, timeouts and redirect following
            // apply; use closes the response on every path.
            val request = Request.Builder().url(downloadUrl).get().build()
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Non-2xx responses and a missing body both throw, and runCatching turns them
                    // into a failed Result.
                    throw Exception("下载 cas 内容失败: HTTP ${response.code}")
                }
                response.body?.string() ?: throw Exception("下载 cas 内容失败: 响应为空")
            }
        }
    }

    /**
     * Sends no file bytes, only the sizes and hashes in item, so it succeeds only when the server
     * already holds matching data.
     */
    suspend fun executeFlashUpload(
        account: TYAccount,
        parentFolderId: String,
        item: FlashUploadItem,
        familyId: String?
    ): Result<Unit> {
        val apiClient = getApiClient(account)

        val sliceSize = calculateSliceSize(item.fileSize)
        // With 25 MiB (26214400 bytes): 26214400 / 10485760 = 2.5, rounded up to 3 slices, so
        // isSlice is true. Exactly 10 MiB gives 1 slice and a size of 0 gives 0, so both are not
        // sliced.
        val sliceCount = ceil(item.fileSize.toDouble() / sliceSize.toDouble()).toLong()
        val isSlice = sliceCount > 1L

        // 分片上传时两个 md5 都不在初始化阶段提交
        // 上传三步都用扩展版本：它们按 familyId 选择 /family/ 或 /person/ 路径
        val initResult = apiClient.initMultiUpload(
            familyId,
            parentFolderId,
            item.fileName,
            item.fileSize,
            sliceSize,
            isSlice,
            if (isSlice) null else item.fileMd5,
            if (isSlice) null else item.sliceMd5
        )
        // An init failure ends the upload before any check or commit runs.
        if (initResult.isFailure) {
            return Result.failure(initResult.exceptionOrNull()!!)
        }

        val (uploadFileId, fileDataExists) = initResult.getOrThrow()
        // A fileDataExists of 1 from init counts as a match on its own, and the second check is
        // skipped.
        val directMatch = fileDataExists == 1
        // The second check runs only for sliced files with no direct match; a single-slice file
        // without a direct match goes straight to the failure below.
        val transMatch = if (isSlice && !directMatch) {
            val transResult = apiClient.checkTransSecondInSpace(uploadFileId, item.fileMd5, item.sliceMd5, familyId)
            if (transResult.isFailure) {
                return Result.failure(transResult.exceptionOrNull()!!)
            }
            transResult.getOrThrow().fileDataExists == 1
        } else {
            false
        }

        if (!directMatch && !transMatch) {
            return Result.failure(Exception("不可秒传：该视频尚未在天翼云端有缓存，无法通过 cas 播放"))
        }

        // Commit receives both md5 values whether or not the file is sliced, along with isSlice
        // and familyId.
        return apiClient.commitMultiUploadInSpace(
            uploadFileId,
            item.fileMd5,
            item.sliceMd5,
            isSlice,
            familyId
        )
    }

    /**
     * 分片大小：固定 10 MiB
     */
    @Suppress("UNUSED_PARAMETER")
    private fun calculateSliceSize(fileSize: Long): Long = SLICE_SIZE

    companion object {
        private const val TAG = "Cloud189Repo"
        /**
         * 10 × 1024 × 1024 = 10485760 bytes per slice.
         */
        private const val SLICE_SIZE = 10L * 1024 * 1024

        @Volatile
        private var INSTANCE: Cloud189Repository? = null

        @JvmStatic
        fun getInstance(context: Context): Cloud189Repository {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second null check inside the lock stops two threads from both creating one.
            // The application context is stored so that no shorter-lived context is kept.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Cloud189Repository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
