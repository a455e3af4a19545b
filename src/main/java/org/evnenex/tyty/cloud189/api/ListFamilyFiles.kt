/*
 * Lists every file in a family folder by requesting pages from pageNum onward, signing each
 * request with the family session credentials. The parsed items from all pages are joined into one
 * list. The loop stops when the collected total reaches the server's reported count or when a page
 * comes back short. Any exception discards the pages collected so far and returns a logged
 * failure.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.evnenex.tyty.cloud189.Cloud189Constants
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.cloud189.model.FileListResponse

suspend fun Cloud189ApiClient.listFamilyFiles(pageNum: Int, folderId: String, familyId: String, orderSort: String, pageSize: Int): Result<List<FileItem>> {
    return withContext(Dispatchers.IO) {
        try {
            val allFiles = mutableListOf<FileItem>()
            var currentPage = pageNum
            // The root folder ID is sent as empty for family listings, while parseFileListAO still
            // receives the original folderId.
            val actualFolderId = if (folderId == Cloud189Constants.ROOT_FOLDER_ID) "" else folderId

            while (true) {
                val requestUrl = "https://api.cloud.189.cn/family/file/listFiles.action?folderId=$actualFolderId&familyId=$familyId&fileType=0&iconOption=5&mediaAttr=0&orderBy=1&descending=${orderSort == "DESC"}&pageNum=$currentPage&pageSize=$pageSize&clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"
                val jsonStr = executeSignedGet(requestUrl, account.familySessionKey, account.familySessionSecret)
                val response = Cloud189ApiClient.gson.fromJson(jsonStr, FileListResponse::class.java)
                val rawFiles = parseFileListAO(response.fileListAO, folderId)
                allFiles.addAll(rawFiles)
                val count = response.fileListAO?.count ?: 0
                // Example with pageSize 100 and count 250: the pages give 100, 100, then 50, and
                // the short third page ends the loop. A missing count reads as 0, so the loop
                // stops after one page.
                if (allFiles.size >= count || rawFiles.size < pageSize) break
                currentPage++
            }
            Result.success(allFiles)
        } catch (e: Exception) {
            Log.e("Cloud189Api", "listFamilyFiles failed", e)
            Result.failure(e)
        }
    }
}
