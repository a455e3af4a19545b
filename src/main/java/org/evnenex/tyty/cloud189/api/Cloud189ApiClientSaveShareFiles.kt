/*
 * Creates a SHARE_SAVE batch task that copies the listed share entries into targetFolderId, then
 * asks checkWebBatchTask for its status. It reports true only for status 2 or 4. Other statuses, a
 * missing task id or any exception become failures, and only the caught exceptions are logged.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import okhttp3.FormBody
import org.evnenex.tyty.cloud189.model.BatchTaskResult

/**
 * 保存分享文件到自己的网盘
 */
suspend fun Cloud189ApiClient.saveShareFiles(
    fileList: List<Map<String, Any>>,
    targetFolderId: String,
    shareId: Long
): Result<Boolean> = try {
    val formBody = FormBody.Builder()
        .add("type", "SHARE_SAVE")
        .add("taskInfos", Cloud189ApiClient.gson.toJson(fileList))
        .add("targetFolderId", targetFolderId)
        .add("shareId", shareId.toString())
        .build()

    val request = Cloud189ApiClient.createRequestBuilder("https://cloud.189.cn/api/open/batch/createBatchTask.action")
        .header("Accept", "application/json;charset=UTF-8")
        .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        .header("Cookie", "COOKIE_LOGIN_USER=${account.cookieLoginUser}")
        .post(formBody)
        .build()

    val responseBody = executeForString(request)
    val result = Cloud189ApiClient.gson.fromJson(responseBody, BatchTaskResult::class.java)

    // A response without a taskId throws here, so the catch below logs it and returns a failure.
    val taskId = result.taskId ?: throw Exception("创建转存任务失败")
    val status = checkWebBatchTask("SHARE_SAVE", taskId)
    // 状态 2 与 4 视为任务已结束
    if (status == 2 || status == 4) {
        Result.success(true)
    } else {
        // Every other status fails, and the message carries that status.
        Result.failure(Exception("转存任务未完成，状态: $status"))
    }
} catch (e: Exception) {
    Log.e("Cloud189Api", "saveShareFiles failed", e)
    Result.failure(e)
}
