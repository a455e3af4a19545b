/*
 * Looks up share information from a share code, optionally with an access code, through an
 * unsigned GET. It returns the parsed result, or a logged failure on any exception.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.evnenex.tyty.cloud189.model.ShareInfoResult

suspend fun Cloud189ApiClient.getShareInfoByCode(accessCode: String, shareCode: String): Result<ShareInfoResult> {
    return withContext(Dispatchers.IO) {
        try {
            // When there is an access code, it is joined with the share code into one string
            // inside the shareCode parameter rather than sent as a separate parameter. The joined
            // string then goes through enc.
            val formattedShareCode = if (accessCode.isNotEmpty()) "${shareCode}（访问码：${accessCode}）" else shareCode
            val url = "https://cloud.189.cn/api/open/share/getShareInfoByCode.action?shareCode=${enc(formattedShareCode)}"
            val request = Cloud189ApiClient.createRequestBuilder(url)
                .header("Accept", "application/json;charset=UTF-8")
                .get()
                .build()
            val jsonStr = executeForString(request)
            Result.success(Cloud189ApiClient.gson.fromJson(jsonStr, ShareInfoResult::class.java))
        } catch (e: Exception) {
            Log.e("Cloud189Api", "getShareInfoByCode failed", e)
            Result.failure(e)
        }
    }
}
