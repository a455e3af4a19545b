/*
 * Keeps a registry of proxy sessions keyed by random UUID strings, each owning a range cache, and
 * keeps the on-disk cache under the proxy root directory in step with that registry. Download
 * requests and cancellations are passed to an optional DownloadScheduler. Cloud189 download URL
 * refreshes are merged so that concurrent callers for one session share a single fetch. Creation,
 * removal and every cache sweep (idle timeout, orphaned directories, global size limit) run under
 * sessionMutationLock, while lookups read the ConcurrentHashMap directly. Every removal runs the
 * same steps in order: cancel scheduler tasks, drop the session from the map, delete its cache
 * blocks, then delete its directory as a fallback.
 */
package org.evnenex.tyty.proxy

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.evnenex.tyty.cloud189.model.Cloud189DownloadUrlSnapshot
import org.evnenex.tyty.cloud189.model.Cloud189RefreshContext
import org.evnenex.tyty.cloud189.repository.Cloud189Repository
import org.evnenex.tyty.util.FileLogger

class ProxySessionManager(
    private val context: Context,
    private val downloadScheduler: DownloadScheduler? = null
) {

    companion object {
        private const val TAG = "ProxySessionManager"
        /**
         * 5 × 60 × 1000 = 300,000 ms, so five minutes without access.
         */
        const val DEFAULT_IDLE_TIMEOUT_MS = 5 * 60 * 1000L
        /**
         * 1536 × 1024 × 1024 = 1,610,612,736 bytes, which is 1.5 GiB.
         */
        const val DEFAULT_GLOBAL_CACHE_LIMIT_BYTES = 1536L * 1024L * 1024L
        /**
         * 60,000 ms. A registered session accessed within this window is never evicted by
         * enforceGlobalCacheLimit.
         */
        const val ACTIVE_SESSION_PROTECTION_WINDOW_MS = 60 * 1000L
    }

    /**
     * Session ids are the keys, and cache sweeps compare them with the names of directories under
     * the proxy root.
     */
    private val sessions = ConcurrentHashMap<String, ProxySession>()
    /**
     * Serializes creation, removal and disk sweeps, so a sweep never deletes the directory of a
     * session being registered at the same time.
     */
    private val sessionMutationLock = Any()
    private val cloud189Repository by lazy { Cloud189Repository.getInstance(context) }
    /**
     * Holds at most one pending refresh per session id. An entry exists only while its leader is
     * fetching.
     */
    private val cloud189RefreshInFlight = ConcurrentHashMap<String, InFlightCloud189Refresh>()

    fun createSession(
        originalUrl: String,
        headers: Map<String, String> = emptyMap(),
        mimeType: String? = null,
        sourceType: ProxySourceType = ProxySourceType.DIRECT_HTTP,
        cloud189RefreshContext: Cloud189RefreshContext? = null,
        cloud189DownloadUrlSnapshot: Cloud189DownloadUrlSnapshot? = null
    ): ProxySession = synchronized(sessionMutationLock) {
        val sessionId = UUID.randomUUID().toString()
        val session = ProxySession(
            sessionId = sessionId,
            sourceType = sourceType,
            originalUrl = originalUrl,
            headers = LinkedHashMap(headers),
            mimeType = mimeType,
            cloud189RefreshContext = cloud189RefreshContext,
            initialCloud189DownloadUrlSnapshot = cloud189DownloadUrlSnapshot,
            rangeCache = RangeCache(context, sessionId)
        )
        sessions[session.sessionId] = session
        FileLogger.i(TAG, "Created proxy session, sessionId=$sessionId, totalSessions=${sessions.size}")
        return session
    }

    fun getSession(sessionId: String): ProxySession? {
        return sessions[sessionId]
    }

    /**
     * Returns null if the session is unknown, is not CLOUD189, has no refresh context, if the
     * fetch fails, or if the wait is interrupted.
     */
    fun refreshCloud189DownloadUrlSnapshot(
        sessionId: String,
        reason: String
    ): Cloud189DownloadUrlSnapshot? {
        val session = sessions[sessionId] ?: return null
        if (session.sourceType != ProxySourceType.CLOUD189) {
            return null
        }

        val refreshContext = session.getCloud189RefreshContextOrNull() ?: return null
        // Only one refresh per session runs at a time; concurrent callers wait for its result.
        val leadRefresh = InFlightCloud189Refresh()
        // putIfAbsent is atomic. The caller whose leadRefresh gets stored becomes the leader, and
        // every other caller receives the stored entry and waits on it.
        val existingRefresh = cloud189RefreshInFlight.putIfAbsent(sessionId, leadRefresh)
        if (existingRefresh != null) {
            FileLogger.i(TAG, "Waiting in-flight Cloud189 refresh, sessionId=$sessionId, reason=$reason")
            return try {
                // The snapshot is read only after the latch opens, and the leader writes it before
                // counting down. A null here means the leader's fetch failed.
                existingRefresh.latch.await()
                existingRefresh.snapshot
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that await cleared, so code further up can still see
                // the interrupt.
                Thread.currentThread().interrupt()
                FileLogger.e(TAG, "Interrupted while waiting Cloud189 refresh, sessionId=$sessionId, reason=$reason", e)
                null
            }
        }

        // The finally block runs even when the fetch throws, so waiters are always released. The
        // entry is removed only after countDown, so a caller arriving in between takes the
        // finished result without waiting.
        return try {
            refreshCloud189DownloadUrlSnapshotInternal(sessionId, session, refreshContext, reason)
                .also { leadRefresh.snapshot = it }
        } finally {
            leadRefresh.latch.countDown()
            // Two-argument remove deletes the entry only if it is still this leader's, so it never
            // removes a different entry.
            cloud189RefreshInFlight.remove(sessionId, leadRefresh)
        }
    }

    /**
     * Blocks the calling thread for the whole fetch. Any exception becomes null, and the session
     * is left unchanged on every failure path.
     */
    private fun refreshCloud189DownloadUrlSnapshotInternal(
        sessionId: String,
        session: ProxySession,
        refreshContext: Cloud189RefreshContext,
        reason: String
    ): Cloud189DownloadUrlSnapshot? {
        try {
            FileLogger.i(TAG, "Refreshing Cloud189 snapshot, sessionId=$sessionId, reason=$reason")
            // runBlocking connects the suspend repository calls to this synchronous API. A null
            // result makes the elvis return null before the session is touched.
            val snapshot = runBlocking {
                val account = cloud189Repository.getAccount(refreshContext.accountId)
                if (account == null) {
                    FileLogger.w(
                        TAG,
                        "Cloud189 refresh skipped because account missing, sessionId=$sessionId, accountId=${refreshContext.accountId}, reason=$reason"
                    )
                    return@runBlocking null
                }

                // The Result's failure is logged and turned into null by getOrNull. A fetch error
                // is not thrown.
                cloud189Repository.getFileDownloadInfo(
                    account = account,
                    fileId = refreshContext.fileId,
                    familyId = refreshContext.familyId,
                    shareId = refreshContext.shareId
                )
                    .onFailure { error ->
                        FileLogger.e(
                            TAG,
                            "Failed to fetch Cloud189 snapshot, sessionId=$sessionId, accountId=${refreshContext.accountId}, fileId=${refreshContext.fileId}, reason=$reason",
                            error
                        )
                    }
                    .getOrNull()
            } ?: return null

            session.updateCloud189DownloadUrlSnapshot(snapshot)
            // Range-support state is cleared only after the new snapshot is stored, and it is
            // tagged with the reason "cloud189_refresh".
            session.resetRangeSupport("cloud189_refresh")
            FileLogger.i(TAG, "Refreshed Cloud189 snapshot, sessionId=$sessionId, reason=$reason")
            return snapshot
        } catch (e: Exception) {
            FileLogger.e(TAG, "Cloud189 refresh failed, sessionId=$sessionId, reason=$reason", e)
            return null
        }
    }

    /**
     * Touching lastAccessedAtMs keeps the session out of idle cleanup and inside the eviction
     * protection window. Returns null when the session is unknown or there is no scheduler.
     */
    fun requestDownload(sessionId: String, range: HttpRange, priority: Int = DownloadTask.PRIORITY_NORMAL): String? {
        val session = sessions[sessionId] ?: return null
        session.updateLastAccessed()
        return downloadScheduler?.submitTask(sessionId, range, priority)
    }

    fun cancelDownload(taskId: String): Boolean {
        return downloadScheduler?.cancelTask(taskId) ?: false
    }

    fun cancelPendingDownloads(sessionId: String): Int {
        return downloadScheduler?.cancelPendingSessionTasks(sessionId) ?: 0
    }

    fun cancelDownloadingDownloads(sessionId: String): Int {
        return downloadScheduler?.cancelDownloadingSessionTasks(sessionId) ?: 0
    }

    fun getDownloadStatus(taskId: String): DownloadStatus? {
        return downloadScheduler?.getTaskStatus(taskId)
    }

    fun getSessionDownloadedBytes(sessionId: String): Long {
        // Returns 0 for an unknown session. The same applies to the last-update time below.
        return sessions[sessionId]?.getTotalDownloadedBytes() ?: 0L
    }

    fun getSessionLastDownloadUpdateAtMs(sessionId: String): Long {
        return sessions[sessionId]?.lastDownloadUpdateAtMs ?: 0L
    }

    fun removeSession(sessionId: String): ProxySession? = synchronized(sessionMutationLock) {
        return removeSessionInternal(sessionId, "explicit_remove")
    }

    /**
     * After every registered session is removed under the lock, the registry is empty. The orphan
     * sweep then deletes every remaining directory under the proxy root.
     */
    fun clearAllSessions() {
        synchronized(sessionMutationLock) {
            val sessionIds = sessions.keys.toList()
            var removedCount = 0
            sessionIds.forEach { sessionId ->
                if (removeSessionInternal(sessionId, "clear_all") != null) {
                    removedCount += 1
                }
            }
            val orphanRemovedCount = cleanupOrphanedSessionDirectoriesInternal()
            FileLogger.i(
                TAG,
                "Cleared all proxy sessions, removedCount=$removedCount, orphanedRemovedCount=$orphanRemovedCount, remainingSessions=${sessions.size}"
            )
        }
    }

    /**
     * A session is a candidate when it has been idle for at least idleTimeoutMs. For example, with
     * a 300,000 ms timeout, a session last touched 400,000 ms ago qualifies. Candidates are
     * handled oldest first, and those with active streams are skipped. The return value counts
     * only removed sessions.
     */
    fun cleanupIdleSessions(idleTimeoutMs: Long = DEFAULT_IDLE_TIMEOUT_MS): Int = synchronized(sessionMutationLock) {
        val now = System.currentTimeMillis()
        var removedCount = 0
        var skippedActiveCount = 0
        sessions.values
            .filter { now - it.lastAccessedAtMs >= idleTimeoutMs }
            .sortedBy { it.lastAccessedAtMs }
            .forEach { session ->
                val sessionId = session.sessionId
                val idleForMs = now - session.lastAccessedAtMs
                val activeStreamCount = session.getActiveStreamCount()
                val lastDownloadUpdateAtMs = session.lastDownloadUpdateAtMs
                // A stream that is still open protects the session however long lastAccessedAtMs
                // has been stale.
                if (session.hasActiveStreams()) {
                    skippedActiveCount += 1
                    FileLogger.i(
                        TAG,
                        "Skipping idle proxy session cleanup for active stream, sessionId=$sessionId, idleForMs=$idleForMs, idleTimeoutMs=$idleTimeoutMs, activeStreamCount=$activeStreamCount, lastAccessedAtMs=${session.lastAccessedAtMs}, lastDownloadUpdateAtMs=$lastDownloadUpdateAtMs"
                    )
                } else {
                    FileLogger.i(
                        TAG,
                        "Cleaning idle proxy session, sessionId=$sessionId, idleForMs=$idleForMs, idleTimeoutMs=$idleTimeoutMs, activeStreamCount=$activeStreamCount, lastAccessedAtMs=${session.lastAccessedAtMs}, lastDownloadUpdateAtMs=$lastDownloadUpdateAtMs"
                    )
                    if (removeSessionInternal(sessionId, "idle_cleanup") != null) {
                        removedCount += 1
                    }
                }
            }
        // Logs a summary only when something was removed or skipped, so empty sweeps are silent.
        if (removedCount > 0 || skippedActiveCount > 0) {
            FileLogger.i(
                TAG,
                "Idle proxy session cleanup finished, removedCount=$removedCount, skippedActiveCount=$skippedActiveCount, remainingSessions=${sessions.size}"
            )
        }
        removedCount
    }

    fun cleanupOrphanedSessionDirectories(): Int = synchronized(sessionMutationLock) {
        cleanupOrphanedSessionDirectoriesInternal()
    }

    fun getTotalCacheSizeBytes(): Long {
        return DiskBlockStore.calculateDirectorySize(DiskBlockStore.getProxyRootDirectory(context))
    }

    /**
     * Returns 0 without scanning entries when the root is missing or total size is within the
     * limit. Otherwise it deletes unprotected entries until the total fits, and returns the number
     * deleted.
     */
    fun enforceGlobalCacheLimit(
        maxCacheSizeBytes: Long = DEFAULT_GLOBAL_CACHE_LIMIT_BYTES,
        activeSessionProtectionWindowMs: Long = ACTIVE_SESSION_PROTECTION_WINDOW_MS
    ): Int = synchronized(sessionMutationLock) {
        val proxyRootDirectory = DiskBlockStore.getProxyRootDirectory(context)
        if (!proxyRootDirectory.exists() || !proxyRootDirectory.isDirectory) {
            return 0
        }

        var totalSizeBytes = DiskBlockStore.calculateDirectorySize(proxyRootDirectory)
        if (totalSizeBytes <= maxCacheSizeBytes) {
            return 0
        }

        val now = System.currentTimeMillis()
        val cacheEntries = resolveCacheDirectoryEntries(now, activeSessionProtectionWindowMs)
        if (cacheEntries.isEmpty()) {
            FileLogger.w(
                TAG,
                "Global cache limit exceeded but no cache directories found, totalSizeBytes=$totalSizeBytes, limitBytes=$maxCacheSizeBytes"
            )
            return 0
        }

        var removedCount = 0
        var evictedBytes = 0L
        cacheEntries
            .filterNot { it.isProtected }
            .sortedWith(
                compareBy<CacheDirectoryEntry> { it.isActiveSession }
                    .thenBy { it.lastAccessedAtMs }
            )
            .forEach { entry ->
                if (totalSizeBytes <= maxCacheSizeBytes) {
                    // Skips just this entry, so the loop still runs through every remaining entry
                    // without deleting anything more.
                    return@forEach
                }

                // A registered session goes through the full removal path. It counts as deleted
                // only if its directory is actually gone afterwards.
                val deleted = if (entry.isActiveSession) {
                    val removedSession = removeSessionInternal(entry.sessionId, "global_cache_limit")
                    val deletedNow = !entry.directory.exists()
                    if (!deletedNow && removedSession != null) {
                        FileLogger.w(
                            TAG,
                            "Proxy session removed from registry but cache directory still exists, sessionId=${entry.sessionId}, path=${entry.directory.absolutePath}"
                        )
                    }
                    deletedNow
                } else {
                    deleteSessionDirectory(entry.directory, "global_cache_limit_orphan")
                }

                if (deleted) {
                    removedCount += 1
                    // The size recorded at scan time is subtracted. Clamping at zero keeps a stale
                    // size from driving the total negative.
                    totalSizeBytes = (totalSizeBytes - entry.sizeBytes).coerceAtLeast(0L)
                    evictedBytes += entry.sizeBytes
                }
            }

        val protectedCount = cacheEntries.count { it.isProtected }
        if (removedCount > 0 || totalSizeBytes > maxCacheSizeBytes) {
            FileLogger.i(
                TAG,
                "Global cache limit enforcement finished, removedCount=$removedCount, evictedBytes=$evictedBytes, remainingBytes=$totalSizeBytes, limitBytes=$maxCacheSizeBytes, protectedCount=$protectedCount"
            )
        }
        // This happens when protected sessions alone hold more than the limit, or when deletions
        // failed.
        if (totalSizeBytes > maxCacheSizeBytes) {
            FileLogger.w(
                TAG,
                "Global cache limit still exceeded after enforcement, remainingBytes=$totalSizeBytes, limitBytes=$maxCacheSizeBytes, protectedCount=$protectedCount"
            )
        }

        removedCount
    }

    fun getSessionCount(): Int = sessions.size

    /**
     * Callers must already hold sessionMutationLock. Any directory whose name is not a registered
     * session id counts as an orphan, and a null from listFiles is treated as empty.
     */
    private fun cleanupOrphanedSessionDirectoriesInternal(): Int {
        val proxyRootDirectory = DiskBlockStore.getProxyRootDirectory(context)
        if (!proxyRootDirectory.exists() || !proxyRootDirectory.isDirectory) {
            return 0
        }

        val activeSessionIds = sessions.keys.toSet()
        val orphanedDirectories = proxyRootDirectory.listFiles()
            ?.filter { file -> file.isDirectory && !activeSessionIds.contains(file.name) }
            .orEmpty()

        var removedCount = 0
        orphanedDirectories.forEach { directory ->
            if (deleteSessionDirectory(directory, "orphan_cleanup")) {
                removedCount += 1
            }
        }

        if (removedCount > 0) {
            FileLogger.i(
                TAG,
                "Orphaned proxy cache directory cleanup finished, removedCount=$removedCount"
            )
        }

        return removedCount
    }

    private fun resolveCacheDirectoryEntries(
        nowMs: Long,
        activeSessionProtectionWindowMs: Long
    ): List<CacheDirectoryEntry> {
        // Works from a copy of the map, so every directory is judged against the same set of
        // sessions.
        val activeSessionsSnapshot = sessions.toMap()
        val proxyRootDirectory = DiskBlockStore.getProxyRootDirectory(context)
        return proxyRootDirectory.listFiles()
            .orEmpty()
            .filter { it.isDirectory }
            .map { directory ->
                val session = activeSessionsSnapshot[directory.name]
                // Orphaned directories have no session, so their age comes from the directory's
                // modification time.
                val lastAccessedAtMs = session?.lastAccessedAtMs ?: directory.lastModified()
                // Only registered sessions can be protected. For example, a session accessed
                // 30,000 ms ago with a 60,000 ms window is protected, while one accessed 61,000 ms
                // ago is not.
                val isProtected = session != null && (nowMs - session.lastAccessedAtMs) < activeSessionProtectionWindowMs
                CacheDirectoryEntry(
                    sessionId = directory.name,
                    directory = directory,
                    sizeBytes = DiskBlockStore.calculateDirectorySize(directory),
                    lastAccessedAtMs = lastAccessedAtMs,
                    isActiveSession = session != null,
                    isProtected = isProtected
                )
            }
            .filter { it.sizeBytes > 0L || it.directory.exists() }
    }

    /**
     * Scheduler tasks are cancelled before the session leaves the map and before its blocks are
     * deleted. If no session is registered under the id, any directory by that name is still
     * deleted and null is returned.
     */
    private fun removeSessionInternal(sessionId: String, reason: String): ProxySession? {
        cancelSessionTasksSafely(sessionId)

        val session = sessions.remove(sessionId)
        if (session != null) {
            val deletedFromCache = try {
                session.rangeCache.deleteSessionBlocks()
                true
            } catch (e: Exception) {
                FileLogger.e(TAG, "Failed to delete proxy session cache, sessionId=$sessionId, reason=$reason", e)
                false
            }
            // The directory is deleted only if deleteSessionBlocks threw. A normal return counts
            // as deleted without checking the disk.
            val directoryDeleted = deletedFromCache || deleteSessionDirectoryIfPresent(sessionId, "fallback_after_remove:$reason")
            FileLogger.i(
                TAG,
                "Removed proxy session, sessionId=$sessionId, reason=$reason, directoryDeleted=$directoryDeleted, remainingSessions=${sessions.size}"
            )
            return session
        }

        deleteSessionDirectoryIfPresent(sessionId, "missing_session_cleanup:$reason")
        return null
    }

    private fun cancelSessionTasksSafely(sessionId: String) {
        try {
            // Exceptions from the scheduler are logged and swallowed, so the removal steps that
            // follow still run.
            downloadScheduler?.cancelSessionTasks(sessionId)
        } catch (e: Exception) {
            FileLogger.e(TAG, "Failed to cancel proxy session tasks, sessionId=$sessionId", e)
        }
    }

    private fun deleteSessionDirectoryIfPresent(sessionId: String, reason: String): Boolean {
        return deleteSessionDirectory(DiskBlockStore.getSessionDirectory(context, sessionId), reason)
    }

    /**
     * Returns false for a missing directory, a failed delete or an exception. deleteRecursively
     * can return false after deleting only part of the tree.
     */
    private fun deleteSessionDirectory(directory: File, reason: String): Boolean {
        if (!directory.exists()) {
            return false
        }

        return try {
            val deleted = directory.deleteRecursively()
            if (deleted) {
                FileLogger.i(TAG, "Deleted proxy cache directory, sessionId=${directory.name}, reason=$reason, path=${directory.absolutePath}")
            } else {
                FileLogger.w(TAG, "Failed to delete proxy cache directory, sessionId=${directory.name}, reason=$reason, path=${directory.absolutePath}")
            }
            deleted
        } catch (e: Exception) {
            FileLogger.e(TAG, "Failed to delete proxy cache directory with exception, sessionId=${directory.name}, reason=$reason, path=${directory.absolutePath}", e)
            false
        }
    }

    /**
     * Snapshot of one cache directory, taken at one moment and used for eviction ordering.
     * isActiveSession means the directory matched a registered session.
     */
    private data class CacheDirectoryEntry(
        val sessionId: String,
        val directory: File,
        val sizeBytes: Long,
        val lastAccessedAtMs: Long,
        val isActiveSession: Boolean,
        val isProtected: Boolean
    )

    /**
     * The latch has a count of one and is released once by the leader. The volatile snapshot is
     * written before countDown, so waiters read the value the leader stored.
     */
    private class InFlightCloud189Refresh {
        val latch = CountDownLatch(1)
        @Volatile
        var snapshot: Cloud189DownloadUrlSnapshot? = null
    }
}
