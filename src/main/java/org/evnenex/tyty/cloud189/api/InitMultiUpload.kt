/*
 * Starts a multipart upload session in either a personal or a family space. It returns the upload
 * ID and a flag for whether the server already holds the file data. Parameters are assembled,
 * signed by signUploadRequest together with its headers, and sent as a GET. The JSON reply is
 * checked for quota error codes before the ID is read. Any failure, including those error codes,
 * is logged and returned as a Result failure.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log

import com.google.gson.JsonParser

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.evnenex.tyty.cloud189.Cloud189Constants
import org.evnenex.tyty.cloud189.model.InitMultiUploadResult

suspend fun Cloud189ApiClient.initMultiUpload(familyId: String?, parentFolderId: String, fileName: String, fileSize: Long, sliceSize: Long, lazyCheck: Boolean, fileMd5: String?, sliceMd5: String?): Result<InitMultiUploadResult> {
    return withContext(Dispatchers.IO) {
        try {
            // In family mode the root folder ID is sent as an empty string; a personal upload
            // keeps the ID as given.
            val actualParentFolderId = if (!familyId.isNullOrBlank() && parentFolderId == Cloud189Constants.ROOT_FOLDER_ID) "" else parentFolderId
            val params = mutableMapOf(
                "parentFolderId" to actualParentFolderId,
                "fileName" to URLEncoder.encode(fileName, "UTF-8"),
                "fileSize" to fileSize.toString(),
                "sliceSize" to sliceSize.toString()
            )
            // lazyCheck takes priority: when it is set, any MD5 values are dropped. Without it,
            // the MD5s are sent only if both are non-null.
            if (lazyCheck) {
                params["lazyCheck"] = "1"
            } else if (fileMd5 != null && sliceMd5 != null) {
                params["fileMd5"] = fileMd5
                params["sliceMd5"] = sliceMd5
            }
            if (!familyId.isNullOrBlank()) params["familyId"] = familyId

            val apiUrl = if (!familyId.isNullOrBlank()) "/family/initMultiUpload" else "/person/initMultiUpload"
            val (signedUrl, headers) = signUploadRequest(apiUrl, params, familyId)
            val builder = Cloud189ApiClient.createRequestBuilder(signedUrl)
            headers.forEach { (k, v) -> builder.header(k, v) }
            val request = builder.get().build()
            val jsonStr = executeForString(request)
            var json = JsonParser.parseString(jsonStr).asJsonObject

            val code = json.get("code")?.asString
            if (code == "UserDayFlowOverLimited") throw Exception("上传流量超限")
            if (code == "InsufficientStorageSpace") throw Exception("空间不足")

            // The reply may hold its fields inside a "data" object or at the top level. The error
            // code is read from the top level before this unwrapping.
            if (json.has("data")) json = json.getAsJsonObject("data")
            val uploadFileId = json.get("uploadFileId")?.asString
                ?: throw Exception("initMultiUpload: 无 uploadFileId")
            // A missing flag is treated as 0.
            val fileDataExists = json.get("fileDataExists")?.asInt ?: 0

            Result.success(InitMultiUploadResult(uploadFileId, fileDataExists))
        } catch (e: Exception) {
            Log.e("Cloud189Api", "initMultiUpload failed", e)
            Result.failure(e)
        }
    }
}
