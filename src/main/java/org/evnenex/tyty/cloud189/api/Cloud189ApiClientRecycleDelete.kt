/*
 * Posts a CLEAR_RECYCLE batch task for the given recycle-bin entries, sent as JSON in taskInfos
 * with the account's login cookie. It returns the new task id without waiting for the task to
 * finish.
 */
package org.evnenex.tyty.cloud189.api

import android.util.Log
import okhttp3.FormBody
import org.evnenex.tyty.cloud189.model.BatchTaskResult

/**
 * 回收站彻底删除
 */
suspend fun Cloud189ApiClient.recycleDelete(
    taskInfos: List<Map<String, Any>>,
    familyId: String? = ""
): Result<String> = try {
    val formBuilder = FormBody.Builder()
        .add("type", "CLEAR_RECYCLE")
        .add("taskInfos", Cloud189ApiClient.gson.toJson(taskInfos))

    // familyId is sent only when it is non-null, non-empty and not "0".
    if (!familyId.isNullOrEmpty() && familyId != "0") {
        formBuilder.add("familyId", familyId)
    }

    val request = Cloud189ApiClient.createRequestBuilder("https://cloud.189.cn/api/open/batch/createBatchTask.action")
        .header("Accept", "application/json;charset=UTF-8")
        .header("Cookie", "COOKIE_LOGIN_USER=${account.cookieLoginUser}")
        .post(formBuilder.build())
        .build()

    val responseBody = executeForString(request)
    val result = Cloud189ApiClient.gson.fromJson(responseBody, BatchTaskResult::class.java)
    // A response without a taskId still counts as success and yields an empty string.
    Result.success(result.taskId ?: "")
} catch (e: Exception) {
    Log.e("Cloud189Api", "recycleDelete failed", e)
    Result.failure(e)
}
