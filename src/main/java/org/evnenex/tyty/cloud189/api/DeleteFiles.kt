/*
 * Deletes files or folders. On the family cloud this goes through a DELETE batch task, and on the
 * personal cloud through a signed POST that lists the file ids. The result is true whenever no
 * exception is thrown.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除文件/文件夹
 */
suspend fun Cloud189ApiClient.deleteFiles(
    familyId: String?,
    taskInfos: List<Map<String, Any?>>
): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        if (!familyId.isNullOrEmpty() && familyId != "0") {
            // 家庭云
            createBatchTask("DELETE", taskInfos, familyId)
        } else {
            // 个人云
            val fileIds = taskInfos.mapNotNull { it["fileId"]?.toString() }
            val url = "https://api.cloud.189.cn/batchDeleteFile.action" +
                "?fileIdList=${fileIds.joinToString(";")}&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"

            executeSignedPost(url, account.sessionKey, account.sessionSecret)
        }
        Result.success(true)
    } catch (e: Exception) {
        Log.e("Cloud189Api", "deleteFiles failed", e)
        Result.failure(e)
    }
}
