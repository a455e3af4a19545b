/*
 * Finishes a multi-part upload by sending the upload id and both MD5s to the family or personal
 * commit endpoint. The request is signed through signUploadRequest and sent as a GET. The reply
 * counts as a failure only when it carries a code other than SUCCESS, and the error text prefers
 * msg over the code. Errors are logged and wrapped in a failure Result.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 提交多部分上传
 */
suspend fun Cloud189ApiClient.commitMultiUpload(
    uploadFileId: String,
    fileMd5: String,
    sliceMd5: String,
    lazyCheck: Boolean,
    familyId: String?
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val params = mutableMapOf(
            "uploadFileId" to uploadFileId,
            "fileMd5" to fileMd5,
            "sliceMd5" to sliceMd5,
        )
        // lazyCheck is sent as "1" only when true, and false leaves the parameter out entirely.
        if (lazyCheck) params["lazyCheck"] = "1"
        if (!familyId.isNullOrBlank()) params["familyId"] = familyId
        val path = if (!familyId.isNullOrBlank()) "/family/commitMultiUploadFile" else "/person/commitMultiUploadFile"
        val (url, headers) = signUploadRequest(path, params, familyId)
        val reqBuilder = Cloud189ApiClient.createRequestBuilder(url)
        for ((k, v) in headers) reqBuilder.header(k, v)
        val respJson = executeForString(reqBuilder.get().build())
        val respObj = JsonParser.parseString(respJson).asJsonObject
        // 仅当 code 存在且不为 SUCCESS 时视为失败
        val code = respObj.get("code")?.asString
        // Throwing here lets the catch below turn a rejected commit into a failure Result.
        if (code != null && code != "SUCCESS") throw Exception("commitMultiUpload 失败: ${respObj.get("msg")?.asString ?: code}")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("Cloud189Api", "commitMultiUpload failed", e)
        Result.failure(e)
    }
}
