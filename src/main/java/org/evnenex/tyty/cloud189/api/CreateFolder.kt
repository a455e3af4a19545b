/*
 * Creates a folder through a signed POST, picking the family or personal cloud by familyId and
 * using that cloud's session key and secret. For the family cloud the root folder id is sent as an
 * empty parentId. The JSON reply is mapped to CreateFolderResult with Gson, and any exception
 * becomes a logged failure Result.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evnenex.tyty.cloud189.Cloud189Constants
import org.evnenex.tyty.cloud189.model.CreateFolderResult

/**
 * 创建文件夹
 */
suspend fun Cloud189ApiClient.createFolder(
    familyId: String?,
    parentFolderId: String,
    folderName: String
): Result<CreateFolderResult> = withContext(Dispatchers.IO) {
    try {
        val url: String
        val sessionKey: String
        val sessionSecret: String

        // Here "0" counts as no family, just like null or empty, whereas the upload calls only
        // test for blank.
        if (!familyId.isNullOrEmpty() && familyId != "0") {
            // 家庭云
            val pid = if (parentFolderId == Cloud189Constants.ROOT_FOLDER_ID) "" else parentFolderId
            // Only folderName goes through enc, and the ids are inserted into the query as given.
            url = "https://api.cloud.189.cn/family/file/createFolder.action?familyId=$familyId" +
                "&parentId=$pid&folderName=${enc(folderName)}" +
                "&relativePath=&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"
            sessionKey = account.familySessionKey
            sessionSecret = account.familySessionSecret
        } else {
            // 个人云
            url = "https://api.cloud.189.cn/createFolder.action?parentFolderId=$parentFolderId" +
                "&folderName=${enc(folderName)}" +
                "&relativePath=&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"
            sessionKey = account.sessionKey
            sessionSecret = account.sessionSecret
        }

        val json = executeSignedPost(url, sessionKey, sessionSecret)
        Result.success(Cloud189ApiClient.gson.fromJson(json, CreateFolderResult::class.java))
    } catch (e: Exception) {
        Log.e("Cloud189Api", "createFolder failed", e)
        Result.failure(e)
    }
}
