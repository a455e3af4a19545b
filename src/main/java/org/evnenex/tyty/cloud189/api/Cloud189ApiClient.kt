/*
 * Talks to the cloud.189.cn services for one account. It lists personal, family, share and
 * recycle-bin folders, creates and deletes entries, runs batch tasks, resolves download URLs and
 * drives the multi-part upload steps. Many calls sign each request with the account's session key
 * and secret, or with the family pair when a family id applies. The recycle-bin list, share save,
 * CAS download and web task polling send the COOKIE_LOGIN_USER cookie instead, and the share
 * lookups send neither. The mutable account property is the shared state:
 * refreshSessionByAccessToken and fetchCookieLoginUser replace it, and the retry branches read it
 * again after a refresh. The public suspend calls run blocking OkHttp I/O on Dispatchers.IO and
 * report failures in a Result.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.evnenex.tyty.cloud189.Cloud189Constants
import org.evnenex.tyty.cloud189.model.ApiError
import org.evnenex.tyty.cloud189.model.BatchTaskResult
import org.evnenex.tyty.cloud189.model.CheckTransSecondResult
import org.evnenex.tyty.cloud189.model.Cloud189DownloadUrlSnapshot
import org.evnenex.tyty.cloud189.model.Cloud189ProxyExpirySupport
import org.evnenex.tyty.cloud189.model.CreateFolderResult
import org.evnenex.tyty.cloud189.model.FamilyInfo
import org.evnenex.tyty.cloud189.model.FamilyListResult
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.cloud189.model.FileListAO
import org.evnenex.tyty.cloud189.model.FileListResponse
import org.evnenex.tyty.cloud189.model.InitMultiUploadResult
import org.evnenex.tyty.cloud189.model.SessionInfo
import org.evnenex.tyty.cloud189.model.ShareInfoResult
import org.evnenex.tyty.cloud189.model.UserInfoResult
import org.evnenex.tyty.cloud189.util.Cloud189SignatureUtil
import org.evnenex.tyty.proto.TYAccount

/**
 * 天翼云盘 API 客户端
 */
class Cloud189ApiClient(
    internal var account: TYAccount,
    internal val okHttpClient: OkHttpClient = defaultOkHttpClient()
) {
    /**
     * Holds what every instance shares: the request defaults and one Gson instance. The internal
     * members are visible across the module.
     */
    companion object {
        private const val TAG = "Cloud189Api"
        /**
         * createRequestBuilder sends this agent on every request built in this class, so the
         * services always see the same browser-style agent.
         */
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/133.0.0.0 Safari/537.36"
        private const val APP_ID = "YOUR_APP_ID"

        /**
         * One Gson serves all parsing. Gson instances are thread-safe, so concurrent calls on
         * Dispatchers.IO can share it.
         */
        internal val gson = Gson()

        /**
         * Used when the constructor gets no client: 30 s to connect, 60 s to read and write, and
         * redirects followed. resolveFinalRedirectUrl derives a copy with redirects turned off
         * because it has to see each hop.
         */
        private fun defaultOkHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /**
         * Every request in this class starts here. Callers add Accept, the auth headers and the
         * method; a later header() call replaces only a header of the same name.
         */
        internal fun createRequestBuilder(url: String): Request.Builder {
            return Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
        }
    }

    /**
     * sessionRefreshed is true only when getUserInfoExt had to refresh the session. In that case
     * account was replaced, and the caller can read the new one through getCurrentAccount().
     */
    data class UserInfoExtResult(
        val userInfo: UserInfoResult,
        val sessionRefreshed: Boolean
    )

    /**
     * Carries the same flag for getFamilyList. familyList is empty, not null, when the response
     * has no familyInfoResp.
     */
    data class FamilyListExtResult(
        val familyList: List<FamilyInfo>,
        val sessionRefreshed: Boolean
    )

    /**
     * batchGetFileDownloadUrl 的响应：fileDownloadUrl 是按 fileId 的列表（fileId 可能是数字或字符串）
     */
    data class BatchDownloadUrlResult(
        val fileDownloadUrl: List<DownloadUrlItem>? = null
    )

    /**
     * fileId is Any? because the service may send it as a JSON number or as a string. Gson fills
     * it with a Double or a String, and getFileDownloadInfo normalises it before comparing.
     */
    data class DownloadUrlItem(
        val fileId: Any? = null,
        val url: String? = null
    )

    /**
     * Returns the current value of the mutable account, including any session or cookie refresh
     * this client has made.
     */
    fun getCurrentAccount(): TYAccount = account

    /**
     * 刷新 session（accessToken 方式，用于 session 过期时）
     */
    suspend fun refreshSessionByAccessToken(): Result<TYAccount> = withContext(Dispatchers.IO) {
        // Exchanges the stored accessToken for a new session through getSessionForPC. account is
        // replaced only when the response carries a sessionKey. Any network or parse error becomes
        // a failed Result and leaves account untouched.
        try {
            val accessToken = account.accessToken
            // enc() form-encodes the token so that reserved characters in it cannot break the
            // query string.
            val url = "https://api.cloud.189.cn/getSessionForPC.action?appId=$APP_ID&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn&accessToken=${enc(accessToken)}"

            val request = createRequestBuilder(url)
                .header("Accept", "application/json;charset=UTF-8")
                .get()
                .build()

            val body = executeForString(request)
            // executeForString also returns non-2xx bodies, so an error body is parsed here too.
            // It is judged only by whether a sessionKey is present.
            val result = gson.fromJson(body, SessionInfo::class.java)

            if (result.sessionKey.isNullOrEmpty()) {
                return@withContext Result.failure(Exception("刷新 session 失败: 无 sessionKey"))
            }

            // 更新 account 中的 session 信息（缺失的字段保留原值）
            account = account.toBuilder()
                .setSessionKey(result.sessionKey)
                .setSessionSecret(result.sessionSecret ?: account.sessionSecret)
                .setFamilySessionKey(result.familySessionKey ?: account.familySessionKey)
                .setFamilySessionSecret(result.familySessionSecret ?: account.familySessionSecret)
                .setAccessToken(result.accessToken ?: account.accessToken)
                .setRefreshToken(result.refreshToken ?: account.refreshToken)
                .build()

            // Later retries in this class read this refreshed account through the account
            // property.
            Result.success(account)
        } catch (e: Exception) {
            Log.e(TAG, "refreshSessionByAccessToken failed", e)
            Result.failure(e)
        }
    }

    /**
     * 获取用户信息（内置 session 过期自动刷新）
     */
    suspend fun getUserInfoExt(): Result<UserInfoExtResult> = withContext(Dispatchers.IO) {
        // Signs with the personal session pair. An InvalidSessionKey answer arrives as a parsed
        // body, because executeForString does not throw on a non-empty error body, so errorCode is
        // checked directly rather than through SessionExpiredException.
        try {
            val sessionKey = account.sessionKey
            val sessionSecret = account.sessionSecret
            val url = "https://api.cloud.189.cn/getUserInfoExt.action?clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"

            var response = executeSignedGet(url, sessionKey, sessionSecret)
            var userInfo = gson.fromJson(response, UserInfoResult::class.java)

            // Only this one errorCode triggers a refresh. Any other error body is returned as a
            // success carrying the parsed fields.
            if (userInfo.errorCode == "InvalidSessionKey") {
                // 刷新 session
                val refreshResult = refreshSessionByAccessToken()
                if (refreshResult.isFailure) {
                    return@withContext Result.failure(
                        Exception("天翼账号已失效，请重新发送配置")
                    )
                }
                // 使用刷新后的 session 重试
                response = executeSignedGet(url, account.sessionKey, account.sessionSecret)
                // The retried body is returned as it is, without checking its errorCode again. The
                // flag only tells the caller that account changed.
                userInfo = gson.fromJson(response, UserInfoResult::class.java)
                return@withContext Result.success(
                    UserInfoExtResult(userInfo, sessionRefreshed = true)
                )
            }

            Result.success(UserInfoExtResult(userInfo, sessionRefreshed = false))
        } catch (e: Exception) {
            Log.e(TAG, "getUserInfoExt failed", e)
            Result.failure(e)
        }
    }

    /**
     * 获取 COOKIE_LOGIN_USER（用于 Cookie 认证的 API）
     */
    suspend fun fetchCookieLoginUser(): Result<String?> = withContext(Dispatchers.IO) {
        // Calls getUserSizeInfo with the sessionKey in the URL only to collect COOKIE_LOGIN_USER
        // from its Set-Cookie headers. That cookie authenticates the calls here that send a Cookie
        // header: recycle-bin listing, share save, CAS download and web task polling.
        try {
            val sessionKey = account.sessionKey
            val url = "https://cloud.189.cn/api/portal/getUserSizeInfo.action?sessionKey=${enc(sessionKey)}"

            val request = createRequestBuilder(url)
                .header("Accept", "application/json;charset=UTF-8")
                .get()
                .build()

            // The body is read and discarded; string() also closes it. The HTTP status is not
            // checked, so the result depends only on the headers.
            val response = okHttpClient.newCall(request).execute()
            response.body?.string()

            val cookieLoginUser = extractCookieLoginUser(response)
            // A response without the cookie leaves account unchanged and yields success(null), so
            // callers must treat null as "not obtained".
            if (!cookieLoginUser.isNullOrEmpty()) {
                account = account.toBuilder()
                    .setCookieLoginUser(cookieLoginUser)
                    .build()
                Log.d(TAG, "COOKIE_LOGIN_USER 已更新")
            }

            Result.success(cookieLoginUser)
        } catch (e: Exception) {
            Log.e(TAG, "fetchCookieLoginUser failed", e)
            Result.failure(e)
        }
    }

    /**
     * Returns the value from the first Set-Cookie header that contains COOKIE_LOGIN_USER, cut at
     * the first ';'. For "COOKIE_LOGIN_USER=abc; Path=/" it yields "abc". It returns null when no
     * header matches.
     */
    private fun extractCookieLoginUser(response: Response): String? {
        val setCookieHeaders = response.headers("Set-Cookie")
        for (header in setCookieHeaders) {
            val match = Regex("""COOKIE_LOGIN_USER=([^;]+)""").find(header)
            if (match != null) return match.groupValues[1]
        }
        return null
    }

    /**
     * 列出文件（个人空间，内置 session 过期重试）
     */
    suspend fun listFiles(
        folderId: String = Cloud189Constants.ROOT_FOLDER_ID,
        orderBy: String = "filename",
        orderSort: String = "ASC",
        pageNum: Int = 1,
        pageSize: Int = 200
    ): Result<List<FileItem>> = withContext(Dispatchers.IO) {
        // runCatching turns any throw into a failed Result, including the refresh failure below,
        // and onFailure logs it before it is returned.
        runCatching {
            val sessionKey = account.sessionKey
            val sessionSecret = account.sessionSecret
            // The same date string goes into the Date header and into generateSignature, together
            // with the method and the full URL, so the two must not diverge.
            val gmtDate = Cloud189SignatureUtil.getGmtDate()

            val baseUrl = "https://api.cloud.189.cn/listFiles.action"
            // Query values are inserted without encoding, so folderId and orderBy must already be
            // URL-safe. descending is true only for exactly "DESC"; any other orderSort, "desc"
            // included, sorts ascending.
            val params = "folderId=$folderId&pageNum=$pageNum&pageSize=$pageSize&mediaType=0&iconOption=5&orderBy=$orderBy&descending=${if (orderSort == "DESC") "true" else "false"}&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"
            val url = "$baseUrl?$params"

            var request = createRequestBuilder(url)
                .header("Accept", "application/json;charset=UTF-8")
                .header("SessionKey", sessionKey)
                .header("Date", gmtDate)
                .header("Signature", Cloud189SignatureUtil.generateSignature(sessionSecret, sessionKey, "GET", url, gmtDate))
                .get()
                .build()

            try {
                // executeCheckingSession throws SessionExpiredException for an InvalidSessionKey
                // body. Any other body is parsed, and a body without fileListAO gives an empty
                // list.
                val response = executeCheckingSession(request)
                val result = gson.fromJson(response, FileListResponse::class.java)
                parseFileListAO(result?.fileListAO, folderId)
            } catch (e: SessionExpiredException) {
                // session 过期，刷新后重试
                val refreshResult = refreshSessionByAccessToken()
                if (refreshResult.isFailure) throw Exception("天翼账号已失效")

                // The retry signs a fresh date with the refreshed account pair, because the first
                // signature was built from the expired key.
                val newDate = Cloud189SignatureUtil.getGmtDate()
                val retryUrl = "$baseUrl?$params"
                request = createRequestBuilder(retryUrl)
                    .header("Accept", "application/json;charset=UTF-8")
                    .header("SessionKey", account.sessionKey)
                    .header("Date", newDate)
                    .header("Signature", Cloud189SignatureUtil.generateSignature(account.sessionSecret, account.sessionKey, "GET", retryUrl, newDate))
                    .get()
                    .build()

                // The retry uses plain executeForString, so it goes no further than this one
                // attempt. Its body is parsed like any other.
                val response = executeForString(request)
                val result = gson.fromJson(response, FileListResponse::class.java)
                parseFileListAO(result?.fileListAO, folderId)
            }
        }.onFailure { e ->
            Log.e(TAG, "listFiles failed: folderId=$folderId", e)
        }
    }

    /**
     * 列出文件（家庭空间，内置 session 过期重试）
     */
    suspend fun listFamilyFiles(
        familyId: String,
        folderId: String = Cloud189Constants.ROOT_FOLDER_ID,
        orderSort: String = "ASC",
        pageNum: Int = 1,
        pageSize: Int = 200
    ): Result<List<FileItem>> = withContext(Dispatchers.IO) {
        // Follows the same flow as listFiles, but signs with the family session pair, calls the
        // family listFiles endpoint and always orders by filename.
        runCatching {
            val sessionKey = account.familySessionKey
            val sessionSecret = account.familySessionSecret
            val gmtDate = Cloud189SignatureUtil.getGmtDate()
            val baseUrl = "https://api.cloud.189.cn/family/file/listFiles.action"

            val params = buildString {
                append("folderId=$folderId&fileType=0&familyId=$familyId")
                append("&orderBy=filename&descending=${if (orderSort == "DESC") "true" else "false"}&pageNum=$pageNum&pageSize=$pageSize")
                append("&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn")
                // generateRand is called for each build, so the retry below rebuilds the query and
                // signs a URL with a new rand.
                append("&rand=").append(Cloud189SignatureUtil.generateRand())
            }
            val url = "$baseUrl?$params"

            var request = createRequestBuilder(url)
                .header("Accept", "application/json;charset=UTF-8")
                .header("SessionKey", sessionKey)
                .header("Date", gmtDate)
                .header("Signature", Cloud189SignatureUtil.generateSignature(sessionSecret, sessionKey, "GET", url, gmtDate))
                .get()
                .build()

            try {
                val response = executeCheckingSession(request)
                val result = gson.fromJson(response, FileListResponse::class.java)
                parseFileListAO(result?.fileListAO, folderId)
            } catch (e: SessionExpiredException) {
                // refreshSessionByAccessToken replaces the whole account. The family pair is
                // updated when the response has one; otherwise the old family values are kept and
                // reused here.
                val refreshResult = refreshSessionByAccessToken()
                if (refreshResult.isFailure) throw Exception("天翼账号已失效")

                val newDate = Cloud189SignatureUtil.getGmtDate()
                val newParams = buildString {
                    append("folderId=$folderId&fileType=0&familyId=$familyId")
                    append("&orderBy=filename&descending=${if (orderSort == "DESC") "true" else "false"}&pageNum=$pageNum&pageSize=$pageSize")
                    append("&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn")
                    append("&rand=").append(Cloud189SignatureUtil.generateRand())
                }
                val retryUrl = "$baseUrl?$newParams"

                request = createRequestBuilder(retryUrl)
                    .header("Accept", "application/json;charset=UTF-8")
                    .header("SessionKey", account.familySessionKey)
                    .header("Date", newDate)
                    .header("Signature", Cloud189SignatureUtil.generateSignature(account.familySessionSecret, account.familySessionKey, "GET", retryUrl, newDate))
                    .get()
                    .build()

                val response = executeForString(request)
                val result = gson.fromJson(response, FileListResponse::class.java)
                parseFileListAO(result?.fileListAO, folderId)
            }
        }.onFailure { e ->
            Log.e(TAG, "listFamilyFiles failed: familyId=$familyId, folderId=$folderId", e)
        }
    }

    /**
     * 创建文件夹
     */
    suspend fun createFolder(
        parentFolderId: String,
        folderName: String,
        familyId: String? = null
    ): Result<CreateFolderResult> = withContext(Dispatchers.IO) {
        // This call has no session retry and no logging. An InvalidSessionKey or other error body
        // is parsed into CreateFolderResult, and only a transport failure or an empty error body
        // makes the Result fail.
        runCatching {
            // A non-empty familyId selects family mode. Here "0" counts as a family id, unlike the
            // checks in listRecycleBinTaskInfos, getFileDownloadInfo and createBatchTask.
            val isFamily = !familyId.isNullOrEmpty()
            val sessionKey = if (isFamily) account.familySessionKey else account.sessionKey
            val sessionSecret = if (isFamily) account.familySessionSecret else account.sessionSecret
            val gmtDate = Cloud189SignatureUtil.getGmtDate()
            // generateSignature gets the bare base URL because the parameters travel in the form
            // body, not in the query.
            val baseUrl = "https://api.cloud.189.cn/createFolder.action"

            val formBody = FormBody.Builder()
                .add("parentFolderId", parentFolderId)
                .add("folderName", folderName)
                .apply {
                    if (isFamily) {
                        // familyId!! cannot fail here: isFamily is true only when familyId is
                        // non-null and non-empty.
                        add("familyId", familyId!!)
                    }
                }
                .build()

            val request = createRequestBuilder(baseUrl)
                .header("Accept", "application/json;charset=UTF-8")
                .header("SessionKey", sessionKey)
                .header("Date", gmtDate)
                .header("Signature", Cloud189SignatureUtil.generateSignature(
                    sessionSecret, sessionKey, "POST", baseUrl, gmtDate))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build()

            val body = executeForString(request)
            gson.fromJson(body, CreateFolderResult::class.java)
        }
    }

    /**
     * 删除文件/文件夹（移到回收站）
     *
     * @param taskInfos 要删除的文件/文件夹列表
     * @param familyId 可选，家庭空间ID
     */
    suspend fun deleteFiles(
        taskInfos: List<Map<String, Any>>,
        familyId: String? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Moves entries to the recycle bin in one request. The result is true only when taskStatus
        // is exactly 2; any other status gives success(false).
        runCatching {
            val isFamily = !familyId.isNullOrEmpty()
            val sessionKey = if (isFamily) account.familySessionKey else account.sessionKey
            val sessionSecret = if (isFamily) account.familySessionSecret else account.sessionSecret
            val gmtDate = Cloud189SignatureUtil.getGmtDate()
            val baseUrl = "https://api.cloud.189.cn/deleteFiles.action"

            val formBody = FormBody.Builder()
                .add("type", "DELETE")
                .add("taskInfos", gson.toJson(taskInfos))
                .apply {
                    if (isFamily) {
                        add("familyId", familyId!!)
                    }
                }
                .build()

            var request = createRequestBuilder(baseUrl)
                .header("Accept", "application/json;charset=UTF-8")
                .header("SessionKey", sessionKey)
                .header("Date", gmtDate)
                .header("Signature", Cloud189SignatureUtil.generateSignature(
                    sessionSecret, sessionKey, "POST", baseUrl, gmtDate))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build()

            try {
                // The same formBody object is reused by the retry. OkHttp allows this because a
                // FormBody can be written more than once.
                val response = executeCheckingSession(request)
                val result = gson.fromJson(response, BatchTaskResult::class.java)
                result.taskStatus == 2
            } catch (e: SessionExpiredException) {
                val refreshResult = refreshSessionByAccessToken()
                if (refreshResult.isFailure) {
                    throw Exception("天翼账号已失效，请重新发送配置")
                }

                // The retry signs with a new date and the refreshed account credentials of the
                // same space, family or personal.
                val newDate = Cloud189SignatureUtil.getGmtDate()
                val retryKey = if (isFamily) account.familySessionKey else account.sessionKey
                val retrySecret = if (isFamily) account.familySessionSecret else account.sessionSecret
                val retryRequest = createRequestBuilder(baseUrl)
                    .header("Accept", "application/json;charset=UTF-8")
                    .header("SessionKey", retryKey)
                    .header("Date", newDate)
                    .header("Signature", Cloud189SignatureUtil.generateSignature(
                        retrySecret, retryKey, "POST", baseUrl, newDate))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .post(formBody)
                    .build()

                val retryBody = executeForString(retryRequest)
                val result = gson.fromJson(retryBody, BatchTaskResult::class.java)
                result.taskStatus == 2
            }
        }.onFailure { e ->
            Log.e(TAG, "deleteFiles failed", e)
        }
    }

    /**
     * 回收站永久删除文件/文件夹
     */
    suspend fun recycleDelete(
        taskInfos: List<Map<String, Any>>,
        familyId: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // Permanently removes the given entries through a CLEAR_RECYCLE batch task. The empty
        // string carries no data; success itself is the answer.
        runCatching {
            // createBatchTask throws when no taskId comes back, the task fails or polling runs
            // out, so success here means the task finished.
            createBatchTask("CLEAR_RECYCLE", taskInfos, familyId)
            ""
        }.onFailure { e ->
            Log.e(TAG, "recycleDelete failed", e)
        }
    }

    /**
     * 列出回收站中的文件/文件夹（Cookie 认证）
     */
    suspend fun listRecycleBinTaskInfos(
        pageNum: Int = 1,
        pageSize: Int = 100,
        familyId: String? = null
    ): Result<List<FileItem>> = withContext(Dispatchers.IO) {
        // Uses cookie authentication, so fetchCookieLoginUser must have stored COOKIE_LOGIN_USER
        // first. Folders come first in the list, then files.
        runCatching {
            val baseUrl = "https://cloud.189.cn/api/open/file/listRecycleBinFilesV3.action"
            val urlBuilder = StringBuilder(baseUrl)
            urlBuilder.append("?pageNum=$pageNum&pageSize=$pageSize&iconOption=1")

            // Here a familyId of "0" counts as the personal space, so family=false is sent.
            val isFamily = !familyId.isNullOrEmpty() && familyId != "0"
            if (isFamily) {
                urlBuilder.append("&familyId=$familyId&family=true")
            } else {
                urlBuilder.append("&family=false")
            }
            val url = urlBuilder.toString()

            val request = createRequestBuilder(url)
                .header("Accept", "application/json;charset=UTF-8")
                .header("Cookie", "COOKIE_LOGIN_USER=${account.cookieLoginUser}")
                .get()
                .build()

            val body = executeForString(request)
            // The body is parsed as a raw JsonObject. If it has neither folderList nor fileList,
            // the result is an empty list.
            val result = gson.fromJson(body, JsonObject::class.java)

            val list = mutableListOf<FileItem>()

            // listRecycleBinFilesV3 Cookie API uses "folderList"/"fileList" (NOT "fileListAO")
            result.getAsJsonArray("folderList")?.forEach { element ->
                val obj = element.asJsonObject
                // Folder entries carry no size or md5, so size 0, mediaType 0 and a null md5 are
                // filled in, and icon keeps the raw JSON element.
                list.add(
                    FileItem(
                        fileId = obj.get("id")?.asString ?: "",
                        parentId = obj.get("parentId")?.asString ?: "",
                        fileName = obj.get("name")?.asString ?: "",
                        fileSize = 0,
                        fileMd5 = null,
                        lastOpTime = obj.get("lastOpTime")?.asString,
                        createTime = obj.get("createDate")?.asString,
                        mediaType = 0,
                        isFolder = true,
                        rev = obj.get("rev")?.asString,
                        starLabel = obj.get("starLabel")?.asInt ?: 0,
                        icon = obj.get("icon")
                    )
                )
            }

            // File entries read size, md5 and mediaType, with missing numbers defaulting to 0. A
            // missing id, parentId or name becomes an empty string instead of skipping the entry.
            result.getAsJsonArray("fileList")?.forEach { element ->
                val obj = element.asJsonObject
                list.add(
                    FileItem(
                        fileId = obj.get("id")?.asString ?: "",
                        parentId = obj.get("parentId")?.asString ?: "",
                        fileName = obj.get("name")?.asString ?: "",
                        fileSize = obj.get("size")?.asLong ?: 0,
                        fileMd5 = obj.get("md5")?.asString,
                        lastOpTime = obj.get("lastOpTime")?.asString,
                        createTime = obj.get("createDate")?.asString,
                        mediaType = obj.get("mediaType")?.asInt ?: 0,
                        isFolder = false,
                        rev = obj.get("rev")?.asString,
                        starLabel = obj.get("starLabel")?.asInt ?: 0,
                        icon = obj.get("icon")
                    )
                )
            }

            list
        }.onFailure { e ->
            Log.e(TAG, "listRecycleBinTaskInfos failed", e)
        }
    }

    // ── 下载 ──

    /**
     * 获取文件下载信息（含最终可访问的 URL 和 Cookie 头）
     */
    suspend fun getFileDownloadInfo(
        fileId: String,
        familyId: String? = null,
        shareId: Long? = null
    ): Result<Cloud189DownloadUrlSnapshot> = withContext(Dispatchers.IO) {
        // Asks one of three batch download endpoints about a single file and picks the matching
        // item. It then follows that item's redirects and returns both URLs with their timestamps
        // and expiry times.
        runCatching {
            val isFamily = !familyId.isNullOrEmpty() && familyId != "0"
            val sessionKey = if (isFamily) account.familySessionKey else account.sessionKey
            val sessionSecret = if (isFamily) account.familySessionSecret else account.sessionSecret
            val gmtDate = Cloud189SignatureUtil.getGmtDate()
            // A shareId of 0 counts as no share. A share takes precedence over a family id for the
            // endpoint and the form, yet a familyId other than "0" still selects the family pair
            // for signing.
            val isShare = shareId != null && shareId != 0L

            val baseUrl = if (isShare) {
                "https://api.cloud.189.cn/open/file/batchGetShareFileDownloadUrl.action"
            } else if (isFamily) {
                "https://api.cloud.189.cn/open/family/file/batchGetFileDownloadUrl.action"
            } else {
                "https://api.cloud.189.cn/open/file/batchGetFileDownloadUrl.action"
            }

            // fileIdList is a bracketed list holding one id, without quotes: fileId 123 gives
            // "[123]".
            val formBuilder = FormBody.Builder()
                .add("fileIdList", "[$fileId]")
                .add("clientType", "TELEPC")
                .add("version", "6.2")
                .add("channelId", "web_cloud.189.cn")

            if (isShare) {
                formBuilder.add("shareId", shareId.toString())
            } else if (isFamily) {
                formBuilder.add("familyId", familyId!!)
            }

            val request = createRequestBuilder(baseUrl)
                .header("Accept", "application/json;charset=UTF-8")
                .header("SessionKey", sessionKey)
                .header("Signature", Cloud189SignatureUtil.generateSignature(
                    sessionSecret, sessionKey, "POST", baseUrl, gmtDate))
                .header("Date", gmtDate)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .post(formBuilder.build())
                .build()

            val body = executeForString(request)
            val downloadInfo = gson.fromJson(body, BatchDownloadUrlResult::class.java)

            // 找到匹配的下载项
            val matchedItem = downloadInfo.fileDownloadUrl?.firstOrNull { item ->
                val itemId = when (val value = item.fileId) {
                    is Number -> value.toLong().toString()
                    is String -> value
                    else -> null
                }
                // A numeric id is compared through its Long text: JSON 123, which Gson parses as
                // 123.0, becomes "123" and matches fileId "123". With no match the first item is
                // used, and only an empty or missing list throws.
                itemId == fileId
            } ?: downloadInfo.fileDownloadUrl?.firstOrNull()
                ?: throw Exception("找不到下载项")

            // A matched item with a null url fails the call; no other item is tried.
            val fileUrl = matchedItem.url ?: throw Exception("下载URL为空")
            // The service URL is stamped when it arrives. computeFileDownloadUrlExpiresAtMs
            // receives only this time.
            val obtainedAtMs = System.currentTimeMillis()

            // 解析最终下载 URL
            val finalUrl = resolveFinalRedirectUrl(fileUrl)
            // Each URL keeps its own timestamp; the final one is stamped after the redirect walk.
            val resolvedAtMs = System.currentTimeMillis()

            // parseFinalUrlExpiresAtMs receives the final URL together with its own resolve time,
            // so the two URLs keep separate expiry bases.
            Cloud189DownloadUrlSnapshot(
                fileDownloadUrl = fileUrl,
                fileDownloadUrlObtainedAtMs = obtainedAtMs,
                fileDownloadUrlExpiresAtMs = Cloud189ProxyExpirySupport.computeFileDownloadUrlExpiresAtMs(obtainedAtMs),
                finalUrl = finalUrl,
                finalUrlResolvedAtMs = resolvedAtMs,
                finalUrlExpiresAtMs = Cloud189ProxyExpirySupport.parseFinalUrlExpiresAtMs(finalUrl, resolvedAtMs)
            )
        }.onFailure { e ->
            Log.e(TAG, "getFileDownloadInfo failed: fileId=$fileId", e)
        }
    }

    /**
     * 获取文件最终下载 URL（便捷方法）
     * 内部调用 getFileDownloadInfo 并提取 finalUrl
     */
    suspend fun getFileDownloadUrl(
        fileId: String,
        familyId: String? = null,
        shareId: Long? = null
    ): Result<String> {
        // Runs the whole lookup and redirect walk of getFileDownloadInfo. A failure there passes
        // through map unchanged.
        return getFileDownloadInfo(fileId, familyId, shareId).map { it.finalUrl }
    }

    // ── 分享链接 ──

    /**
     * 通过分享码获取分享信息（包含 fileId）
     */
    suspend fun getShareInfoByCode(shareCode: String, accessCode: String = ""): Result<ShareInfoResult> =
        withContext(Dispatchers.IO) {
            // Sends no session signature and no cookie; only the share code and access code
            // identify the share. An empty accessCode is still sent as an empty field.
            runCatching {
                val baseUrl = "https://cloud.189.cn/api/open/share/getShareInfoByCodeV2.action"
                val formBody = FormBody.Builder()
                    .add("shareCode", shareCode)
                    .add("accessCode", accessCode)
                    .build()
                val request = createRequestBuilder(baseUrl)
                    .header("Accept", "application/json;charset=UTF-8")
                    .post(formBody)
                    .build()
                val body = executeForString(request)
                gson.fromJson(body, ShareInfoResult::class.java)
            }
        }

    /**
     * 获取分享目录文件列表
     */
    suspend fun listShareDir(
        shareId: Long,
        shareMode: Int,
        fileId: String,
        isFolder: Boolean,
        accessCode: String = "",
        folderId: String = "",
        pageNum: Int = 1,
        pageSize: Int = 100
    ): Result<List<FileItem>> = withContext(Dispatchers.IO) {
        // Anonymous like getShareInfoByCode, with a fixed order of lastOpTime descending. folderId
        // is sent as shareDirFileId. An empty folderId stays empty in the form, but "0" becomes
        // the parent id of entries that have none.
        runCatching {
            val baseUrl = "https://cloud.189.cn/api/open/share/listShareDir.action"
            val formBody = FormBody.Builder()
                .add("pageNum", pageNum.toString())
                .add("pageSize", pageSize.toString())
                .add("fileId", fileId)
                .add("shareDirFileId", folderId)
                .add("isFolder", (if (isFolder) "true" else "false"))
                .add("shareId", shareId.toString())
                .add("shareMode", shareMode.toString())
                .add("iconOption", "5")
                .add("orderBy", "lastOpTime")
                .add("descending", "true")
                .add("accessCode", accessCode)
                .build()
            val request = createRequestBuilder(baseUrl)
                .header("Accept", "application/json;charset=UTF-8")
                .post(formBody)
                .build()
            val body = executeForString(request)
            val result = gson.fromJson(body, FileListResponse::class.java)
            parseFileListAO(result?.fileListAO, folderId.ifEmpty { "0" })
        }
    }

    /**
     * 转存分享文件到个人网盘
     */
    suspend fun saveShareFiles(
        shareId: Long,
        fileList: List<Map<String, Any>>,
        targetFolderId: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Copies shared entries into targetFolderId using the cookie session. Success is a single
        // check for taskStatus 4, with no polling, so status 1, which the polling code treats as
        // still running, gives success(false).
        runCatching {
            val baseUrl = "https://cloud.189.cn/api/open/share/shareSaveV2.action"
            val formBody = FormBody.Builder()
                .add("taskInfos", gson.toJson(fileList))
                .add("type", "COPY")
                .add("targetFolderId", targetFolderId)
                .add("shareId", shareId.toString())
                .build()
            val request = createRequestBuilder(baseUrl)
                .header("Accept", "application/json;charset=UTF-8")
                .header("Cookie", "COOKIE_LOGIN_USER=${account.cookieLoginUser}")
                .post(formBody)
                .build()
            val body = executeForString(request)
            val result = gson.fromJson(body, BatchTaskResult::class.java)
            // taskStatus == 4 表示转存成功
            result.taskStatus == 4
        }
    }

    // ── 家庭空间列表 ──

    /**
     * 列出家庭空间列表（内置 session 过期自动刷新重试）
     */
    suspend fun getFamilyList(): Result<FamilyListExtResult> =
        withContext(Dispatchers.IO) {
            // Mirrors getUserInfoExt with the family session pair. An InvalidSessionKey errorCode
            // triggers one refresh and one re-signed request with the refreshed family pair, and
            // that answer is returned with sessionRefreshed = true.
            try {
                val sessionKey = account.familySessionKey
                val sessionSecret = account.familySessionSecret
                val url = "https://api.cloud.189.cn/family/manage/getFamilyList.action?clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"

                var response = executeSignedGet(url, sessionKey, sessionSecret)
                var result = gson.fromJson(response, FamilyListResult::class.java)

                if (result.errorCode == "InvalidSessionKey") {
                    val refreshResult = refreshSessionByAccessToken()
                    if (refreshResult.isFailure) {
                        return@withContext Result.failure(
                            Exception("天翼账号已失效，请重新发送配置")
                        )
                    }
                    response = executeSignedGet(url, account.familySessionKey, account.familySessionSecret)
                    result = gson.fromJson(response, FamilyListResult::class.java)
                    return@withContext Result.success(
                        FamilyListExtResult(result.familyInfoResp ?: emptyList(), sessionRefreshed = true)
                    )
                }

                // A body without familyInfoResp yields an empty list rather than a failure, and so
                // does an error body with some other errorCode.
                Result.success(FamilyListExtResult(result.familyInfoResp ?: emptyList(), sessionRefreshed = false))
            } catch (e: Exception) {
                Log.e(TAG, "getFamilyList failed", e)
                Result.failure(e)
            }
        }

    // ── 内部方法 ──

    internal fun executeForString(request: Request): String {
        // This is a blocking call. The public suspend wrappers move it onto Dispatchers.IO.
        // string() reads the whole body and closes it.
        val response = okHttpClient.newCall(request).execute()
        val body = response.body?.string() ?: ""
        // A non-2xx status throws only when the body is empty. Otherwise the error body is
        // returned as if it had succeeded, and callers judge it by parsed fields such as errorCode
        // or taskStatus. A 2xx with no body returns the empty string, which Gson parses to null.
        if (!response.isSuccessful) {
            if (body.isEmpty()) {
                throw Exception("HTTP ${response.code}: ${response.message}")
            }
            // 返回 body 让上层解析错误码
            return body
        }
        return body
    }

    /**
     * executeForString for calls with a refresh-and-retry branch: an error body whose errorCode is
     * InvalidSessionKey throws SessionExpiredException, which that branch catches.
     */
    private fun executeCheckingSession(request: Request): String {
        // The body is parsed twice: once here as ApiError and again by the caller. A body that is
        // not JSON skips the check, because runCatching swallows the parse error.
        val body = executeForString(request)
        val error = runCatching { gson.fromJson(body, ApiError::class.java) }.getOrNull()
        if (error?.errorCode == "InvalidSessionKey") {
            throw SessionExpiredException(error.errorMsg ?: "InvalidSessionKey")
        }
        return body
    }

    /**
     * The URL, query included, is both signed and requested, so it must stay the same between the
     * two steps. Each call takes a new GMT date, so each retry gets its own signature.
     */
    internal fun executeSignedGet(url: String, sessionKey: String, sessionSecret: String): String {
        val gmtDate = Cloud189SignatureUtil.getGmtDate()
        val signature = Cloud189SignatureUtil.generateSignature(sessionSecret, sessionKey, "GET", url, gmtDate)

        val request = createRequestBuilder(url)
            .header("Accept", "application/json;charset=UTF-8")
            .header("Date", gmtDate)
            .header("SessionKey", sessionKey)
            .header("Signature", signature)
            .get()
            .build()

        return executeForString(request)
    }

    /**
     * Works like executeSignedGet but sends an empty form body, so any parameters must already be
     * in the URL.
     */
    internal fun executeSignedPost(url: String, sessionKey: String, sessionSecret: String): String {
        val gmtDate = Cloud189SignatureUtil.getGmtDate()
        val signature = Cloud189SignatureUtil.generateSignature(sessionSecret, sessionKey, "POST", url, gmtDate)

        val request = createRequestBuilder(url)
            .header("Accept", "application/json;charset=UTF-8")
            .header("Date", gmtDate)
            .header("SessionKey", sessionKey)
            .header("Signature", signature)
            .post(FormBody.Builder().build())
            .build()

        return executeForString(request)
    }

    /**
     * 签名方式创建批量任务，并轮询任务状态
     */
    internal suspend fun createBatchTask(
        type: String,
        taskInfos: List<Map<String, Any?>>,
        familyId: String? = null
    ) {
        // Runs a batch operation in two phases. It creates the task with the signing pair of the
        // chosen space, then waits in checkSignedBatchTask until the task ends. It has no Result
        // wrapper and throws on failure, so callers wrap it.
        val gmtDate = Cloud189SignatureUtil.getGmtDate()
        // A familyId of "0" selects the personal pair here. checkSignedBatchTask applies the same
        // rule, so both phases sign for the same space.
        val isFamily = !familyId.isNullOrEmpty() && familyId != "0"
        val sessionKey = if (isFamily) account.familySessionKey else account.sessionKey
        val sessionSecret = if (isFamily) account.familySessionSecret else account.sessionSecret

        // 创建任务
        val createUrl = "https://api.cloud.189.cn/batch/createBatchTask.action"
        val signature = Cloud189SignatureUtil.generateSignature(
            sessionSecret, sessionKey, "POST", createUrl, gmtDate)

        // type names the operation; recycleDelete passes CLEAR_RECYCLE, and checkSignedBatchTask
        // sends the same type with the taskId.
        val formBuilder = FormBody.Builder()
            .add("type", type)
            .add("taskInfos", gson.toJson(taskInfos))
            .add("clientType", "TELEPC")
            .add("version", "6.2")
            .add("channelId", "web_cloud.189.cn")

        if (isFamily) {
            formBuilder.add("familyId", familyId!!)
        }

        val createRequest = createRequestBuilder(createUrl)
            .header("Accept", "application/json;charset=UTF-8")
            .header("Date", gmtDate)
            .header("SessionKey", sessionKey)
            .header("Signature", signature)
            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            .post(formBuilder.build())
            .build()

        val createResponse = executeForString(createRequest)
        // Without a taskId (an error body) the task was not created: that is thrown.
        val taskId = gson.fromJson(createResponse, BatchTaskResult::class.java)
            .taskId ?: throw Exception("创建批量任务失败")

        // 轮询任务状态
        checkSignedBatchTask(type, taskId, familyId)
    }

    /**
     * Polls checkBatchTask with a newly signed POST on each pass. It reads account again every
     * time rather than keeping the credentials from the create phase.
     */
    private suspend fun checkSignedBatchTask(type: String, taskId: String, familyId: String? = null) {
        val url = "https://api.cloud.189.cn/batch/checkBatchTask.action"
        var checkCount = 0
        // After a first 1 s wait, at most 30 checks are made about 1 s apart. A failed task, or
        // one that still reports status 1 after the last check, is thrown.
        val maxChecks = 30 // 最多等待 30 秒

        delay(1000)

        while (checkCount < maxChecks) {
            val gmtDate = Cloud189SignatureUtil.getGmtDate()
            val isFamily = !familyId.isNullOrEmpty() && familyId != "0"
            val sessionKey = if (isFamily) account.familySessionKey else account.sessionKey
            val sessionSecret = if (isFamily) account.familySessionSecret else account.sessionSecret

            val signature = Cloud189SignatureUtil.generateSignature(
                sessionSecret, sessionKey, "POST", url, gmtDate)

            val formBuilder = FormBody.Builder()
                .add("type", type)
                .add("taskId", taskId)
                .add("clientType", "TELEPC")
                .add("version", "6.2")
                .add("channelId", "web_cloud.189.cn")

            if (isFamily) {
                formBuilder.add("familyId", familyId!!)
            }

            val request = createRequestBuilder(url)
                .header("Accept", "application/json;charset=UTF-8")
                .header("Date", gmtDate)
                .header("SessionKey", sessionKey)
                .header("Signature", signature)
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .post(formBuilder.build())
                .build()

            // An HTTP error that has a body is parsed like a normal answer. Unless it reports 1, 2
            // or 4, it falls to the throwing branch.
            val response = executeForString(request)
            val result = gson.fromJson(response, BatchTaskResult::class.java)

            when (result.taskStatus) {
                // 2 ends the task as in deleteFiles and the cookie poll; 4 is success.
                2, 4 -> return
                1 -> { // 进行中
                    // The wait is skipped after the 30th check, so the timeout is thrown without
                    // one more second of delay.
                    checkCount++
                    if (checkCount < maxChecks) delay(1000)
                }
                else -> throw Exception("任务失败，状态: ${result.taskStatus}") // 失败或其他状态
            }
        }

        throw Exception("任务超时")
    }

    /**
     * Cookie 认证批量任务轮询，返回最终的 taskStatus（2 或 4）
     */
    internal suspend fun checkWebBatchTask(type: String, taskId: String): Int {
        // The cookie-authenticated counterpart: it waits 500 ms first, then checks up to 60 times
        // 500 ms apart, about 30 s in total. It returns the final status instead of throwing for
        // it.
        val url = "https://cloud.189.cn/api/open/batch/checkBatchTask.action"
        var checkCount = 0
        val maxChecks = 60

        delay(500)

        while (checkCount < maxChecks) {
            val formBody = FormBody.Builder()
                .add("type", type)
                .add("taskId", taskId)
                .build()

            val request = createRequestBuilder(url)
                .header("Accept", "application/json;charset=UTF-8")
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("Cookie", "COOKIE_LOGIN_USER=${account.cookieLoginUser}")
                .post(formBody)
                .build()

            val response = executeForString(request)
            val result = gson.fromJson(response, BatchTaskResult::class.java)

            // Only 2 and 4 end the loop, and they are returned for the caller to judge. Every
            // other status, failure codes included, is polled again until the limit is reached,
            // which then throws.
            when (result.taskStatus) {
                4 -> return 4
                2 -> return 2
                else -> {
                    checkCount++
                    if (checkCount < maxChecks) delay(500)
                }
            }
        }

        throw Exception("任务超时")
    }

    /**
     * 手动解析重定向链
     */
    internal fun resolveFinalRedirectUrl(initialUrl: String, maxRedirects: Int = 10): String {
        // Walks redirects by hand so that each hop's URL is known. It stops at the first response
        // that is not 301, 302, 307 or 308 and returns the URL of that request, whatever its
        // status.
        var currentUrl = initialUrl
        // visited catches a chain that comes back to a URL already requested: A to B to A throws
        // on the second A instead of running to the limit.
        val visited = mutableSetOf<String>()

        // newBuilder shares okHttpClient's connection pool and settings but turns off automatic
        // redirects, so 3xx responses reach the code below.
        val client = okHttpClient.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        // Each pass makes one request. With maxRedirects 10, ten redirects in a row exhaust the
        // loop and throw, so the final URL may be at most nine hops from initialUrl.
        for (i in 0 until maxRedirects) {
            if (!visited.add(currentUrl)) {
                throw Exception("检测到重定向循环: $currentUrl")
            }

            val request = createRequestBuilder(currentUrl)
                .header("Accept", "*/*")
                .get()
                .build()

            // use closes each response without reading its body. The plain return leaves the whole
            // function from inside the inline use, while return@use only ends this pass.
            client.newCall(request).execute().use { response ->
                val code = response.code
                // 303 is not in this set, so a 303 response counts as the final URL.
                if (code == 301 || code == 302 || code == 307 || code == 308) {
                    val location = response.header("Location")
                    if (location == null) {
                        throw Exception("重定向响应缺少 Location: $currentUrl")
                    }
                    // resolve handles relative Location values against the URL actually requested,
                    // so a path-only Location keeps the current scheme and host.
                    val nextUrl = response.request.url.resolve(location)
                    if (nextUrl == null) {
                        throw Exception("无法解析重定向地址: $location")
                    }
                    currentUrl = nextUrl.toString()
                    return@use
                }
                return currentUrl
            }
        }

        throw Exception("重定向次数超过限制($maxRedirects): $initialUrl")
    }

    /**
     * Flattens a FileListAO into FileItems, folders first and then files, each in the order
     * received. parentId fills in only for entries whose own parentId is null. A null fileListAO
     * gives an empty list.
     */
    internal fun parseFileListAO(fileListAO: FileListAO?, parentId: String): List<FileItem> {
        if (fileListAO == null) return emptyList()
        val result = mutableListOf<FileItem>()

        fileListAO.folderList?.forEach { folder ->
            result.add(FileItem(
                fileId = folder.id ?: "",
                parentId = folder.parentId ?: parentId,
                fileName = folder.name ?: "",
                fileSize = folder.fileListSize,
                fileMd5 = null,
                lastOpTime = folder.lastOpTime,
                createTime = folder.createDate,
                mediaType = 0,
                isFolder = true,
                rev = folder.rev,
                starLabel = folder.starLabel,
                icon = folder.icon,
                fileCount = folder.fileCount
            ))
        }

        // File items take size, md5 and mediaType from the entry; only folder items get a
        // fileCount.
        fileListAO.fileList?.forEach { file ->
            result.add(FileItem(
                fileId = file.id ?: "",
                parentId = file.parentId ?: parentId,
                fileName = file.name ?: "",
                fileSize = file.size,
                fileMd5 = file.md5,
                lastOpTime = file.lastOpTime,
                createTime = file.createDate,
                mediaType = file.mediaType,
                isFolder = false,
                rev = file.rev,
                starLabel = file.starLabel,
                icon = file.icon
            ))
        }

        return result
    }

    /**
     * Uses form encoding as URLEncoder does it: a space becomes "+" and "/" becomes %2F.
     */
    internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Cookie 认证下载内联分享 CAS 内容
     * 直接 GET 访问 download URL（不签名，Cookie 认证），返回响应体
     */
    suspend fun downloadCasContent(downloadUrl: String): Result<String> =
        withContext(Dispatchers.IO) {
            // Sends an unsigned GET with the cookie and returns the body as text. An HTTP error
            // that has a body is also returned as content, because executeForString does not throw
            // for it.
            runCatching {
                val request = createRequestBuilder(downloadUrl)
                    .header("Accept", "text/html")
                    .header("Cookie", "COOKIE_LOGIN_USER=${account.cookieLoginUser}")
                    .get()
                    .build()

                executeForString(request)
            }
        }

    // ── 上传 ──

    /**
     * AES/ECB/PKCS5Padding 加密上传参数
     * key = sessionSecret.substring(0, 16)
     * plaintext = "key1=val1&key2=val2&..." (按 key 字母序排序)
     */
    private fun aesEcbEncryptParams(params: Map<String, String>, key16: String): String {
        // Entries are sorted by key and joined without URL-encoding the values: {fileName=a,
        // fileMd5=x} gives "fileMd5=x&fileName=a".
        val plaintext = params.entries
            .sortedBy { it.key }
            .joinToString("&") { "${it.key}=${it.value}" }
        // key16 must encode to 16, 24 or 32 UTF-8 bytes, or cipher.init throws. signUploadRequest
        // passes 16 characters, which gives 16 bytes only if they are ASCII.
        val keySpec =
            javax.crypto.spec.SecretKeySpec(key16.toByteArray(Charsets.UTF_8), "AES")
        val cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec)
        // PKCS5 padding rounds up to whole 16-byte blocks, so a 40-byte plaintext becomes 48
        // bytes. Each byte becomes two uppercase hex digits, so that example yields 96 characters.
        return cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }
    }

    /**
     * 构建上传签名与预签名 URL。
     * @param pathname 上传端点路径(如 "/person/initMultiUpload" 或 "/person/commitMultiUploadFile")
     * @param queryParams 待加密的签名参数(按 key 字母序拼接后 AES 加密)
     * @param familyId 非空时使用家庭空间 key/secret
     * @return Pair(已签名的预签名URL, 请求头Map)
     */
    internal fun signUploadRequest(
        pathname: String,
        queryParams: Map<String, String>,
        familyId: String?
    ): Pair<String, Map<String, String>> {
        // Uses isNullOrBlank, so a blank familyId picks the personal pair, while "0" counts as a
        // family id.
        val isFamily = !familyId.isNullOrBlank()
        val sessionKey = if (isFamily) account.familySessionKey else account.sessionKey
        val sessionSecret = if (isFamily) account.familySessionSecret else account.sessionSecret
        val gmtDate = Cloud189SignatureUtil.getGmtDate()
        // The AES key is the first 16 characters of the session secret. A shorter secret throws
        // StringIndexOutOfBoundsException, which the callers' runCatching turns into a failed
        // Result.
        val paramsEncrypted = aesEcbEncryptParams(queryParams, sessionSecret.substring(0, 16))

        // The hex output needs no URL encoding, so paramsEncrypted goes into the query as it is.
        val preSignedUrl =
            "https://upload.cloud.189.cn$pathname?params=$paramsEncrypted&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"
        // The signed string lists SessionKey, Operate, RequestURI, Date and params in this order.
        // Operate is fixed to GET and RequestURI is the bare pathname; the string is passed with
        // the secret to hmacSha1ForUpload.
        val signData =
            "SessionKey=$sessionKey&Operate=GET&RequestURI=$pathname&Date=$gmtDate&params=$paramsEncrypted"
        val signature = Cloud189SignatureUtil.hmacSha1ForUpload(sessionSecret, signData)

        // The same gmtDate appears in the signed string and in the Date header. The caller must
        // send all three headers with the returned URL.
        val headers = mapOf(
            "Date" to gmtDate,
            "SessionKey" to sessionKey,
            "Signature" to signature
        )
        return Pair(preSignedUrl, headers)
    }

    /**
     * 初始化分片上传，获取 uploadFileId
     */
    suspend fun initMultiUpload(
        parentFolderId: String,
        fileName: String,
        fileSize: Long,
        sliceSize: Long,
        fileMd5: String,
        sliceMd5: String,
        lazyCheck: Boolean,
        familyId: String?
    ): Result<InitMultiUploadResult> = withContext(Dispatchers.IO) {
        // Opens an upload session; the result carries the uploadFileId that checkTransSecond and
        // commitMultiUpload take. The request is a GET whose only payload is the encrypted params
        // in the URL.
        runCatching {
            // lazyCheck is sent as "1" or "0", and the sizes go as decimal text. All values become
            // part of the encrypted plaintext.
            val queryParams = mutableMapOf(
                "parentFolderId" to parentFolderId,
                "fileName" to fileName,
                "fileSize" to fileSize.toString(),
                "sliceSize" to sliceSize.toString(),
                "fileMd5" to fileMd5,
                "sliceMd5" to sliceMd5,
                "lazyCheck" to (if (lazyCheck) "1" else "0")
            )
            // A family upload goes to the family endpoint and names its family.
            if (!familyId.isNullOrBlank()) queryParams["familyId"] = familyId
            // Both the endpoint choice here and the key choice inside signUploadRequest use
            // isNullOrBlank, so the path, the params and the signing keys always name the same
            // space.
            val (url, headers) = signUploadRequest(
                if (!familyId.isNullOrBlank()) "/family/initMultiUpload" else "/person/initMultiUpload", queryParams, familyId
            )
            // The three signing headers are copied onto the request before get(). They belong to
            // the URL built in the same signUploadRequest call.
            val request = createRequestBuilder(url).apply {
                headers.forEach { (k, v) -> header(k, v) }
                get()
            }.build()

            val body = executeForString(request)
            gson.fromJson(body, InitMultiUploadResult::class.java)
        }.onFailure { e ->
            Log.e(TAG, "initMultiUpload failed: ${e.message}", e)
        }
    }

    /**
     * 检查文件是否已存在于云端(秒传检测)
     */
    suspend fun checkTransSecond(
        uploadFileId: String,
        fileMd5: String,
        sliceMd5: String,
        familyId: String?
    ): Result<CheckTransSecondResult> = withContext(Dispatchers.IO) {
        // Asks whether the content is already stored, using the uploadFileId from initMultiUpload
        // and the same md5 values. The body is only parsed here; what to do with the answer is
        // left to the caller.
        runCatching {
            val queryParams = mutableMapOf(
                "uploadFileId" to uploadFileId,
                "fileMd5" to fileMd5,
                "sliceMd5" to sliceMd5
            )
            if (!familyId.isNullOrBlank()) queryParams["familyId"] = familyId
            val (url, headers) = signUploadRequest(
                if (!familyId.isNullOrBlank()) "/family/checkTransSecond" else "/person/checkTransSecond", queryParams, familyId
            )
            val request = createRequestBuilder(url).apply {
                headers.forEach { (k, v) -> header(k, v) }
                get()
            }.build()

            val body = executeForString(request)
            gson.fromJson(body, CheckTransSecondResult::class.java)
        }.onFailure { e ->
            Log.e(TAG, "checkTransSecond failed: ${e.message}", e)
        }
    }

    /**
     * 提交分片上传(完成上传)
     */
    suspend fun commitMultiUpload(
        uploadFileId: String,
        fileMd5: String,
        sliceMd5: String,
        lazyCheck: Boolean,
        familyId: String?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Finishes the upload started by initMultiUpload. Success only means executeForString did
        // not throw, so a non-2xx answer that has a body still returns success(Unit).
        runCatching {
            val queryParams = mutableMapOf(
                "uploadFileId" to uploadFileId,
                "fileMd5" to fileMd5,
                "sliceMd5" to sliceMd5,
                "lazyCheck" to (if (lazyCheck) "1" else "0"),
                "isLog" to "0"
            )
            if (!familyId.isNullOrBlank()) queryParams["familyId"] = familyId
            val (url, headers) = signUploadRequest(
                if (!familyId.isNullOrBlank()) "/family/commitMultiUploadFile" else "/person/commitMultiUploadFile", queryParams, familyId
            )
            // commitMultiUploadFile 是 PUT 请求
            val request = createRequestBuilder(url).apply {
                // The signing headers are copied before put(), as in the GET calls above.
                headers.forEach { (k, v) -> header(k, v) }
                put(FormBody.Builder().build()) // 空 body
            }.build()

            executeForString(request) // 不需要解析响应体
            Unit
        }.onFailure { e ->
            Log.e(TAG, "commitMultiUpload failed: ${e.message}", e)
        }
    }
}
