/*
 * Fetches the text of a .cas file with a plain GET through okHttpClient and returns the body as a
 * string.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载 .cas 文件内容
 */
suspend fun Cloud189ApiClient.downloadCasContent(downloadUrl: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        val request = Cloud189ApiClient.createRequestBuilder(downloadUrl)
            .header("Accept", "*/*")
            .get().build()
        val response = okHttpClient.newCall(request).execute()
        val body = response.body?.string() ?: ""
        // A non-2xx response still succeeds if it has a body, and only an error response with an
        // empty body throws.
        if (!response.isSuccessful && body.isEmpty()) {
            throw Exception("下载 cas 内容失败: HTTP ${response.code}")
        }
        Result.success(body)
    } catch (e: Exception) {
        Log.e("Cloud189Api", "downloadCasContent failed: $downloadUrl", e)
        Result.failure(e)
    }
}
