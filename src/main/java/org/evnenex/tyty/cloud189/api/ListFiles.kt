/*
 * Personal-space counterpart of the family listing. Pages are fetched with the personal session
 * credentials, and the folder ID and sort field are passed through unchanged. All items are
 * gathered into one list, or a logged failure is returned.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.cloud189.model.FileListResponse

suspend fun Cloud189ApiClient.listFiles(pageNum: Int, folderId: String, orderBy: String, orderSort: String, pageSize: Int): Result<List<FileItem>> {
    return withContext(Dispatchers.IO) {
        try {
            val allFiles = mutableListOf<FileItem>()
            var currentPage = pageNum
            while (true) {
                // descending is true only for the exact string "DESC"; any other orderSort value
                // sorts ascending.
                val requestUrl = "https://api.cloud.189.cn/listFiles.action?folderId=$folderId&recursive=0&fileType=0&iconOption=5&mediaAttr=0&orderBy=$orderBy&descending=${orderSort == "DESC"}&pageNum=$currentPage&pageSize=$pageSize&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"
                val jsonStr = executeSignedGet(requestUrl, account.sessionKey, account.sessionSecret)
                val response = Cloud189ApiClient.gson.fromJson(jsonStr, FileListResponse::class.java)
                val rawFiles = parseFileListAO(response.fileListAO, folderId)
                allFiles.addAll(rawFiles)
                val count = response.fileListAO?.count ?: 0
                // The loop stops once the total reaches the reported count or a page holds fewer
                // than pageSize items. With count 30 and pageSize 30, one full page is enough.
                if (allFiles.size >= count || rawFiles.size < pageSize) break
                currentPage++
            }
            Result.success(allFiles)
        } catch (e: Exception) {
            Log.e("Cloud189Api", "listFiles failed", e)
            Result.failure(e)
        }
    }
}
