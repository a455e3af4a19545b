/*
 * Obtains a download URL for one file and packages it as a snapshot with timestamps and expiry
 * times. A family ID that is neither empty nor "0" selects the family endpoint and the family
 * session credentials. Otherwise the personal endpoint is used, with an optional share ID
 * appended. The signed GET response is parsed, and the returned URL is followed through
 * resolveFinalRedirectUrl. The original and final URLs are both kept, each with its own time. Any
 * exception is logged and returned as a failure rather than thrown.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.evnenex.tyty.cloud189.model.Cloud189DownloadUrlSnapshot
import org.evnenex.tyty.cloud189.model.Cloud189ProxyExpirySupport
import org.evnenex.tyty.cloud189.model.DownloadUrlResult

suspend fun Cloud189ApiClient.getFileDownloadInfo(familyId: String?, fileId: String, shareId: Long?): Result<Cloud189DownloadUrlSnapshot> {
    return withContext(Dispatchers.IO) {
        try {
            // A familyId of "0" counts as no family, so it takes the personal branch just like
            // null or "".
            val (url, sKey, sSec) = if (!familyId.isNullOrEmpty() && familyId != "0") {
                Triple("https://api.cloud.189.cn/family/file/getFileDownloadUrl.action?familyId=$familyId&fileId=$fileId&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn", account.familySessionKey, account.familySessionSecret)
            } else {
                var u = "https://api.cloud.189.cn/getFileDownloadUrl.action?fileId=$fileId&dt=1&flag=1&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"
                if (shareId != null) u += "&shareId=$shareId"
                Triple(u, account.sessionKey, account.sessionSecret)
            }
            val jsonStr = executeSignedGet(url, sKey, sSec)
            val response = Cloud189ApiClient.gson.fromJson(jsonStr, DownloadUrlResult::class.java)

            if (!response.isSuccess) {
                Result.failure(Exception("获取下载链接失败: [${response.resCode}] ${response.resMessage ?: "未知错误"}"))
            } else {
                // The "&amp;" entities are turned back into "&" so the URL can be requested. A
                // null URL returns a failure instead of throwing.
                val downloadUrl = response.fileDownloadUrl
                    ?.replace("&amp;", "&")
                    ?: return@withContext Result.failure(Exception("fileDownloadUrl 为空"))
                // This time is captured before the redirect is followed, so the original URL's
                // expiry is based on when it was issued, not on the moment after the extra round
                // trip.
                val fetchedAtMs = System.currentTimeMillis()
                val finalUrl = resolveFinalRedirectUrl(downloadUrl)
                // The final URL's expiry is parsed against this second timestamp, taken after
                // resolution.
                val finalFetchedAtMs = System.currentTimeMillis()
                Result.success(Cloud189DownloadUrlSnapshot(
                    fileDownloadUrl = downloadUrl,
                    fileDownloadUrlObtainedAtMs = fetchedAtMs,
                    fileDownloadUrlExpiresAtMs = Cloud189ProxyExpirySupport.computeFileDownloadUrlExpiresAtMs(fetchedAtMs),
                    finalUrl = finalUrl,
                    finalUrlResolvedAtMs = finalFetchedAtMs,
                    finalUrlExpiresAtMs = Cloud189ProxyExpirySupport.parseFinalUrlExpiresAtMs(finalUrl, finalFetchedAtMs)
                ))
            }
        } catch (e: Exception) {
            Log.e("Cloud189Api", "getFileDownloadInfo failed", e)
            Result.failure(e)
        }
    }
}
