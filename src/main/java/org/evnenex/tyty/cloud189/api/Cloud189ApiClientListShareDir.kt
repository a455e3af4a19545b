/*
 * Fetches a shared folder's listing page by page and returns all items as one Result, logging any
 * exception and returning it as a failure. Each response is parsed to ShareDirResult, and its
 * fileListAO is converted by parseFileListAO, tagged with the effective folder id.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.cloud189.model.ShareDirResult

/**
 * 列举分享目录内容
 */
suspend fun Cloud189ApiClient.listShareDir(
    pageNum: Int = 1,
    folderId: String = "",
    isFolder: Boolean = true,
    pageSize: Int = 60,
    shareId: Long,
    shareMode: Int,
    accessCode: String,
    fileId: String
): Result<List<FileItem>> = try {
    val allItems = mutableListOf<FileItem>()
    var page = pageNum

    while (true) {
        // An empty folderId falls back to fileId, and the same id fills both fileId and
        // shareDirFileId.
        val effectiveFolderId = folderId.ifEmpty { fileId }
        val url = if (isFolder) {
            "https://cloud.189.cn/api/open/share/listShareDir.action?pageNum=$page&pageSize=$pageSize&fileId=$effectiveFolderId&shareDirFileId=$effectiveFolderId&isFolder=true&shareId=$shareId&shareMode=$shareMode&iconOption=5&orderBy=lastOpTime&descending=true&accessCode=$accessCode"
        } else {
            "https://cloud.189.cn/api/open/share/listShareDir.action?fileId=$fileId&shareId=$shareId&shareMode=$shareMode&isFolder=false&iconOption=5&pageNum=1&pageSize=10&accessCode=$accessCode"
        }

        val request = Cloud189ApiClient.createRequestBuilder(url)
            .header("Accept", "application/json;charset=UTF-8")
            .get()
            .build()

        val responseBody = executeForString(request)
        val result = Cloud189ApiClient.gson.fromJson(responseBody, ShareDirResult::class.java)

        val items = parseFileListAO(result.fileListAO, effectiveFolderId)
        allItems.addAll(items)

        // 检查是否需要分页
        val count = result.fileListAO?.count ?: 0
        // Non-folder calls stop after one request. Folder listings stop once the collected items
        // reach the reported count or a page comes back short; for example, count 130 with
        // pageSize 60 ends on page 3 after 60, 120 and 130 items. A missing count reads as 0, so
        // only one page is fetched.
        if (!isFolder || allItems.size >= count || items.size < pageSize) {
            break
        }
        page++
    }

    Result.success(allItems)
} catch (e: Exception) {
    Log.e("Cloud189Api", "listShareDir failed", e)
    Result.failure(e)
}
