/*
 * Holds one range download job and its mutable status, which worker and caller threads share
 * through volatile fields. The mark methods set the status and its timestamps. isTerminal and
 * isCancellationRequested are the checks the scheduler uses to stop or skip work.
 */
package org.evnenex.tyty.proxy

import java.util.UUID

data class DownloadTask(
    val taskId: String = UUID.randomUUID().toString(),
    val sessionId: String,
    val range: HttpRange,
    val priority: Int = PRIORITY_NORMAL,
    val createdAtMs: Long = System.currentTimeMillis(),
    @Volatile var status: DownloadStatus = DownloadStatus.PENDING,
    @Volatile var startedAtMs: Long? = null,
    @Volatile var completedAtMs: Long? = null,
    @Volatile var retryCount: Int = 0,
    @Volatile var errorMessage: String? = null,
    @Volatile var cancellationRequested: Boolean = false
) : Comparable<DownloadTask> {
    /**
     * Lower priority numbers sort first, so PRIORITY_IMMEDIATE (0) runs before PRIORITY_LOW (30).
     * Equal priorities fall back to creation time, and ties in both compare as 0.
     */
    override fun compareTo(other: DownloadTask): Int {
        val byPriority = priority.compareTo(other.priority)
        if (byPriority != 0) {
            return byPriority
        }
        return createdAtMs.compareTo(other.createdAtMs)
    }

    fun isTerminal(): Boolean {
        return status == DownloadStatus.COMPLETED ||
            status == DownloadStatus.FAILED ||
            status == DownloadStatus.CANCELLED
    }

    /**
     * True once markCancelled has run, or when the flag was set directly.
     */
    fun isCancellationRequested(): Boolean {
        return cancellationRequested || status == DownloadStatus.CANCELLED
    }

    fun markStarted() {
        status = DownloadStatus.DOWNLOADING
        startedAtMs = System.currentTimeMillis()
        errorMessage = null
    }

    fun markCompleted() {
        status = DownloadStatus.COMPLETED
        completedAtMs = System.currentTimeMillis()
        errorMessage = null
    }

    fun markFailed(message: String?) {
        status = DownloadStatus.FAILED
        completedAtMs = System.currentTimeMillis()
        errorMessage = message
    }

    /**
     * Sets the flag as well as the status, so a later status write still leaves the task reading
     * as cancelled.
     */
    fun markCancelled() {
        cancellationRequested = true
        status = DownloadStatus.CANCELLED
        completedAtMs = System.currentTimeMillis()
        errorMessage = null
    }

    companion object {
        const val PRIORITY_IMMEDIATE = 0
        const val PRIORITY_HIGH = 10
        const val PRIORITY_NORMAL = 20
        const val PRIORITY_LOW = 30
    }
}
