/*
 * Runs byte-range download tasks for proxy sessions on a pool of four worker threads and reports
 * each status change to registered callbacks. submitTask records a task in the tasks map, queues
 * it in the priority queue, and starts workers for any free slots. Each worker blocks on the
 * queue, looks up the task's session, and downloads every cache block the range covers through
 * SegmentDownloader and one shared OkHttp client. Finished blocks are written into the session's
 * rangeCache. Workers keep looping until shutdown interrupts them, and activeWorkerCount tracks
 * how many are running.
 */
package org.evnenex.tyty.proxy

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

import org.evnenex.tyty.util.FileLogger

/**
 * A worker calls sessionProvider for each task it takes, and a null result fails that task. When
 * cloud189RefreshProvider is null, the refresh lambda handed to SegmentDownloader returns false.
 */
class DownloadScheduler(
    private val sessionProvider: (String) -> ProxySession?,
    private val cloud189RefreshProvider: ((sessionId: String, reason: String) -> Boolean)? = null
) {
    /**
     * Runs on whichever thread changed the status (the submitter, a canceller or a worker) and
     * receives the live task, whose fields can change afterwards.
     */
    interface DownloadCallback {
        fun onTaskStatusChanged(task: DownloadTask)
    }

    companion object {
        private const val TAG = "DownloadScheduler"
        private const val WORKER_COUNT = 4
        private const val MAX_REQUESTS_PER_HOST = 4
        private const val MAX_IDLE_CONNECTIONS = 4
        private const val IDLE_CONNECTION_KEEP_ALIVE_SECONDS = 30L
    }

    /**
     * Keyed by taskId. Terminal tasks are pruned only when a task is submitted, and shutdown
     * clears the map.
     */
    private val tasks = ConcurrentHashMap<String, DownloadTask>()
    /**
     * The head is the least task by DownloadTask.compareTo, so the lowest priority number comes
     * first and the oldest wins a tie.
     */
    private val taskQueue = PriorityBlockingQueue<DownloadTask>()
    private val callbacks = ConcurrentHashMap.newKeySet<DownloadCallback>()
    private val executor = Executors.newFixedThreadPool(WORKER_COUNT)
    /**
     * Counts workers handed to the executor that have not yet exited. Dispatch raises it straight
     * to WORKER_COUNT, and each worker decrements it in finally.
     */
    private val activeWorkerCount = AtomicInteger(0)

    /**
     * Shared OkHttpClient reused across all segments and tasks of this scheduler.
     */
    private val sharedDownloadClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectionPool(ConnectionPool(MAX_IDLE_CONNECTIONS, IDLE_CONNECTION_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS))
        .dispatcher(Dispatcher().apply {
            // OkHttp applies this limit only to calls queued with enqueue, so synchronous execute
            // calls are not counted against it.
            maxRequestsPerHost = MAX_REQUESTS_PER_HOST
        })
        .build()

    /**
     * Synchronized, so the prune, duplicate lookup and insert happen as one step. Submitting the
     * same session and range twice returns the first taskId while that task is pending or
     * downloading. After it ends, a new task is created.
     */
    @Synchronized
    fun submitTask(
        sessionId: String,
        range: HttpRange,
        priority: Int = DownloadTask.PRIORITY_NORMAL
    ): String {
        // Ended tasks are dropped, so the map holds only live ones.
        tasks.values.removeIf { it.isTerminal() }
        // Reuse an existing non-terminal task for the same session and range.
        val existingTask = tasks.values.firstOrNull { task ->
            task.sessionId == sessionId &&
                task.range == range &&
                !task.isTerminal()
        }
        if (existingTask != null) {
            return existingTask.taskId
        }

        val task = DownloadTask(
            sessionId = sessionId,
            range = range,
            priority = priority
        )
        tasks[task.taskId] = task
        // The task is queued before dispatch, so newly started workers can take it at once.
        taskQueue.offer(task)
        dispatchPendingTasks()
        notifyCallbacks(task)
        return task.taskId
    }

    /**
     * A pending task is removed from the queue. A downloading task stops at the next block
     * boundary or at the downloader's cancellation check. Unknown or already-ended ids return
     * false.
     */
    fun cancelTask(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        if (task.isTerminal()) {
            return false
        }

        task.markCancelled()
        taskQueue.remove(task)
        notifyCallbacks(task)
        return true
    }

    fun cancelSessionTasks(sessionId: String) {
        tasks.values
            .filter { task ->
                task.sessionId == sessionId &&
                    !task.isTerminal()
            }
            .forEach { task ->
                cancelTask(task.taskId)
            }
    }

    /**
     * Returns the number of PENDING tasks that matched when the filter ran.
     */
    @Synchronized
    fun cancelPendingSessionTasks(sessionId: String): Int {
        val pendingTaskIds = tasks.values
            .filter { task -> task.sessionId == sessionId && task.status == DownloadStatus.PENDING }
            .map { it.taskId }
        pendingTaskIds.forEach { cancelTask(it) }
        return pendingTaskIds.size
    }

    @Synchronized
    fun cancelDownloadingSessionTasks(sessionId: String): Int {
        val activeTaskIds = tasks.values
            .filter { task -> task.sessionId == sessionId && task.status == DownloadStatus.DOWNLOADING }
            .map { it.taskId }
        activeTaskIds.forEach { cancelTask(it) }
        return activeTaskIds.size
    }

    fun getTaskStatus(taskId: String): DownloadStatus? {
        return tasks[taskId]?.status
    }

    fun registerCallback(callback: DownloadCallback) {
        callbacks.add(callback)
    }

    fun unregisterCallback(callback: DownloadCallback) {
        callbacks.remove(callback)
    }

    /**
     * Live tasks are marked and reported before the callbacks are cleared, so listeners see their
     * final CANCELLED state. shutdownNow then interrupts workers blocked in take.
     */
    fun shutdown() {
        tasks.values
            .filter { task -> !task.isTerminal() }
            .forEach { task ->
                task.markCancelled()
                notifyCallbacks(task)
            }
        taskQueue.clear()
        tasks.clear()
        callbacks.clear()
        executor.shutdownNow()
        activeWorkerCount.set(0)
    }

    /**
     * Claims every free slot with a single compareAndSet. For example, with 1 worker active, the
     * count goes from 1 to 4 and 3 workers start. If another thread changed the count in between,
     * the loop re-reads it and retries.
     */
    private fun dispatchPendingTasks() {
        while (true) {
            val currentActiveWorkers = activeWorkerCount.get()
            if (currentActiveWorkers >= WORKER_COUNT) {
                return
            }

            val workersToStart = WORKER_COUNT - currentActiveWorkers
            if (activeWorkerCount.compareAndSet(currentActiveWorkers, WORKER_COUNT)) {
                repeat(workersToStart) {
                    executor.execute {
                        runWorkerLoop()
                    }
                }
                return
            }
        }
    }

    private fun runWorkerLoop() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                // take blocks while the queue is empty. An interrupt throws InterruptedException,
                // which ends this worker.
                val task = taskQueue.take()
                // A task cancelled after it was taken, or one cancelTask failed to remove in time,
                // is skipped here.
                if (task.isTerminal()) {
                    continue
                }

                val session = sessionProvider(task.sessionId)
                if (session == null) {
                    task.markFailed("Session not found: ${task.sessionId}")
                    notifyCallbacks(task)
                    continue
                }

                task.markStarted()
                notifyCallbacks(task)
                var failureMessage: String? = null

                // Both ends of the inclusive range map to blocks, so partial first and last blocks
                // are downloaded in full.
                val startBlock = session.rangeCache.getBlockIndex(task.range.start)
                val endBlock = session.rangeCache.getBlockIndex(task.range.endInclusive)
                val segmentDownloader = SegmentDownloader(
                    session,
                    sharedDownloadClient,
                    refreshCloud189Snapshot = { reason -> cloud189RefreshProvider?.invoke(task.sessionId, reason) ?: false }
                )
                for (blockIndex in startBlock..endBlock) {
                    if (task.isTerminal() || task.isCancellationRequested()) {
                        break
                    }

                    // If the block cannot be marked in flight, it is skipped without waiting, so
                    // this task can finish without writing that block itself.
                    if (!session.rangeCache.markBlockInFlight(blockIndex)) {
                        continue
                    }

                    // The lambda lets the downloader poll for cancellation in the middle of a
                    // block.
                    val blockResult = segmentDownloader.downloadBlock(blockIndex) {
                        task.isCancellationRequested()
                    }
                    if (blockResult.isFailure) {
                        // Clearing the mark lets a later task claim this block again.
                        session.rangeCache.unmarkBlockInFlight(blockIndex)
                        val error = blockResult.exceptionOrNull()
                        // Breaking with failureMessage still null lets the final status become
                        // CANCELLED instead of FAILED.
                        if (error is CancellationException || task.isCancellationRequested()) {
                            break
                        }
                        failureMessage = error?.message ?: "download failed"
                        break
                    }

                    val blockData = blockResult.getOrThrow()
                    session.rangeCache.writeBlock(blockIndex, blockData)
                }

                // A cancelled task ends CANCELLED, also when the cancel came before markStarted;
                // otherwise a terminal task keeps its status.
                if (task.isCancellationRequested()) {
                    task.markCancelled()
                } else if (failureMessage == null && !task.isTerminal()) {
                    // Reached when no block failed, including when every block was skipped because
                    // it was already in flight.
                    task.markCompleted()
                } else if (!task.isTerminal()) {
                    task.markFailed(failureMessage)
                }

                notifyCallbacks(task)
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that take cleared when it threw.
            Thread.currentThread().interrupt()
        } finally {
            activeWorkerCount.decrementAndGet()
        }
    }

    /**
     * A callback that throws is logged and skipped, so later callbacks still run and the worker
     * thread survives.
     */
    private fun notifyCallbacks(task: DownloadTask) {
        callbacks.forEach { callback ->
            runCatching { callback.onTaskStatusChanged(task) }
                .onFailure { FileLogger.e(TAG, "Download callback failed for task=${task.taskId}", it) }
        }
    }
}
