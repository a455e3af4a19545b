/*
 * Asks the server whether content matching the given file MD5 and slice MD5 already exists for an
 * upload. The family or personal endpoint is chosen by familyId. The parameters are signed by
 * signUploadRequest and sent as a GET with the headers it returns. The fileDataExists flag is then
 * read from the JSON reply, and any exception is logged and returned as a failure Result.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evnenex.tyty.cloud189.model.CheckTransSecondResult

/**
 * 检查是否可秒传
 */
suspend fun Cloud189ApiClient.checkTransSecond(
    uploadFileId: String,
    fileMd5: String,
    sliceMd5: String,
    familyId: String?
): Result<CheckTransSecondResult> = withContext(Dispatchers.IO) {
    try {
        val params = mutableMapOf(
            "uploadFileId" to uploadFileId,
            "fileMd5" to fileMd5,
            "sliceMd5" to sliceMd5,
        )
        // A null or blank familyId both leaves out the parameter and selects the personal path, so
        // this check and the next must stay in step.
        if (!familyId.isNullOrBlank()) params["familyId"] = familyId
        val path = if (!familyId.isNullOrBlank()) "/family/checkTransSecond" else "/person/checkTransSecond"
        val (url, headers) = signUploadRequest(path, params, familyId)
        val reqBuilder = Cloud189ApiClient.createRequestBuilder(url)
        for ((k, v) in headers) reqBuilder.header(k, v)
        val respJson = executeForString(reqBuilder.get().build())
        val respObj = JsonParser.parseString(respJson).asJsonObject
        // The flag is accepted either nested under "data" or at the top level of the reply.
        val dataNode = if (respObj.has("data")) respObj.getAsJsonObject("data") else respObj
        // A missing flag is read as 0.
        val fileDataExists = dataNode.get("fileDataExists")?.asInt ?: 0
        Result.success(CheckTransSecondResult(fileDataExists = fileDataExists))
    } catch (e: Exception) {
        Log.e("Cloud189Api", "checkTransSecond failed", e)
        Result.failure(e)
    }
}
