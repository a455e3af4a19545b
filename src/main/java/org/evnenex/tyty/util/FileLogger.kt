/*
 * Appends formatted log lines to app.log in a logs folder under the app's external files
 * directory, or under the internal files directory when that is unavailable. Once the file reaches
 * the size cap it is rotated into numbered backups. init must run first: it sets the directory,
 * reads the debug-logging preference and keeps that preference current through a coroutine.
 * d/i/w/e format each line on the caller's thread and queue the write on one background thread,
 * while logCrashSync writes on the caller's thread. All writes and rotation share one lock with
 * init, and helper methods shorten sensitive strings for log messages.
 */
package org.evnenex.tyty.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.evnenex.tyty.datastore.AppDataStore

/**
 * 文件日志工具：
 * - 日志写入应用私有目录（/sdcard/Android/data/<pkg>/files/logs/app.log）
 * - 支持自动轮转（最多 3 个旧文件）
 *
 * 使用方式：
 * 1. Application 中调用 init()
 * 2. 在任意地方调用 d/i/w/e（遵循开关）
 */
object FileLogger {

    private const val TAG = "FileLogger"
    private const val LOG_DIR_NAME = "logs"
    private const val LOG_FILE_NAME = "app.log"
    /**
     * Rotation is checked before each append, so once app.log reaches 5,242,880 bytes the next
     * write rotates it first; the file can pass the cap by at most one line.
     */
    private const val MAX_FILE_SIZE_BYTES = 5 * 1024 * 1024L  // 5MB
    /**
     * Backups are named app.log.1 to app.log.3, with .1 the newest.
     */
    private const val MAX_BACKUP_FILES = 3

    /**
     * Guards init and every file write, so a rotation and an append from the executor and
     * logCrashSync never interleave.
     */
    private val lock = Any()
    /**
     * Set only at the end of init, after logDir and the preference are in place; log() drops every
     * message until then.
     */
    private val isInitialized = AtomicBoolean(false)
    /**
     * A single thread, so queued lines reach the file in the order they were submitted.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Hosts the preference observer; SupervisorJob keeps a failing child from cancelling the
     * scope.
     */
    private val observerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var settingsObserverJob: Job? = null

    /**
     * Null until init; getLogFile, readLogs and writeLineInternal all return or skip while it is
     * null.
     */
    @Volatile
    private var logDir: File? = null

    /**
     * Written by the observer coroutine and read by log() on any thread, hence volatile; it stays
     * false until the stored preference says otherwise.
     */
    @Volatile
    private var debugLoggingEnabled: Boolean = false

    /**
     * 获取日志文件
     *
     * 说明：必须在 init(context) 之后调用，否则返回 null。
     */
    @JvmStatic
    fun getLogFile(): File? {
        val dir = logDir ?: return null
        return File(dir, LOG_FILE_NAME)
    }

    /**
     * 读取日志文本
     *
     * 注意：文件可能较大，调用方应在 IO 线程执行。
     *
     * @param tailLines 若为正数，仅返回最后 tailLines 行（流式读取，避免全量载入内存）；否则返回全部内容
     */
    @JvmStatic
    fun readLogs(tailLines: Int? = null): String? {
        // Null means init has not run, nothing has been written yet, or the read failed.
        val file = getLogFile() ?: return null
        if (!file.exists()) return null
        return try {
            // Null, zero and negative tailLines all return the whole file.
            if (tailLines == null || tailLines <= 0) {
                file.readText()
            } else {
                readLastLines(file, tailLines)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read logs", e)
            null
        }
    }

    /**
     * Streams the file with a sliding window of at most lineCount lines, so memory stays bounded
     * by the window; for lineCount 2 and lines a, b, c the deque goes [a], [a,b], [b,c] and "b\nc"
     * is returned, with no trailing newline.
     */
    private fun readLastLines(file: File, lineCount: Int): String {
        val buffer = ArrayDeque<String>(lineCount)
        file.useLines { lines ->
            for (line in lines) {
                if (buffer.size >= lineCount) {
                    buffer.removeFirst()
                }
                buffer.addLast(line)
            }
        }
        return buffer.joinToString("\n")
    }

    /**
     * 初始化（仅需调用一次，重复调用安全）
     */
    @JvmStatic
    fun init(context: Context) {
        // Lock-free fast path; the second check inside the lock makes concurrent first calls
        // initialise only once.
        if (isInitialized.get()) return
        synchronized(lock) {
            if (isInitialized.get()) return
            // The application context outlives any Activity passed in, so the data store and
            // observer get a long-lived context.
            val appContext = context.applicationContext
            // Falls back to internal storage when external app-specific storage returns null.
            val baseDir = appContext.getExternalFilesDir(null) ?: appContext.filesDir
            val dir = File(baseDir, LOG_DIR_NAME)
            // A failed mkdirs is only logged: logDir is still set, and later writes end in
            // writeLineInternal's catch.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "Failed to create log dir: ${dir.absolutePath}")
            }
            logDir = dir

            // 同步日志开关状态
            syncDebugLoggingSetting(appContext)
            // Started after the synchronous read, so the first log calls already see the stored
            // value and later changes update it without a restart.
            startSettingsObserver(appContext)

            // Set before the confirmation line so that i() accepts it; that line is still dropped
            // when debug logging is off.
            isInitialized.set(true)
            // 初始化完成后写入一条日志，便于确认路径是否生效
            i(TAG, "Logger initialized, dir=${dir.absolutePath}, debugLoggingEnabled=$debugLoggingEnabled")
        }
    }

    private fun syncDebugLoggingSetting(context: Context) {
        val dataStore = AppDataStore.getInstance(context)
        debugLoggingEnabled = dataStore.getBoolean(AppDataStore.Keys.DEBUG_LOGGING, false)
    }

    private fun startSettingsObserver(context: Context) {
        val dataStore = AppDataStore.getInstance(context)
        // Cancels any earlier observer so that only one collector updates the flag.
        settingsObserverJob?.cancel()
        settingsObserverJob = observerScope.launch {
            try {
                // collect runs for the life of the scope; if the flow throws, observation ends and
                // the last value stays in place.
                dataStore.observeBoolean(AppDataStore.Keys.DEBUG_LOGGING, false).collect { enabled ->
                    debugLoggingEnabled = enabled
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to observe debug logging setting", e)
            }
        }
    }

    @JvmStatic
    fun d(tag: String, message: String) = log("D", tag, message, null)

    @JvmStatic
    fun i(tag: String, message: String) = log("I", tag, message, null)

    @JvmStatic
    fun w(tag: String, message: String) = log("W", tag, message, null)

    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable? = null) =
        log("E", tag, message, throwable)

    /**
     * 同步写入异常日志（用于进程即将退出的场景）
     * 不受日志开关限制，只要日志目录已设置即写入
     */
    @JvmStatic
    fun logCrashSync(tag: String, message: String, throwable: Throwable) {
        // No executor hop: formatting, rotation and the append all run on the calling thread once
        // the lock is free. Lines still queued on the executor may therefore land after this one.
        writeLineInternal(formatLine("E", tag, message, throwable))
    }

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        // Checked before formatting, so disabled logging costs no string building or queueing;
        // lines already queued are written even if the flag later turns off.
        if (!debugLoggingEnabled || !isInitialized.get()) return
        val line = formatLine(level, tag, message, throwable)
        // Time and thread name are captured in formatLine before queueing, so they describe the
        // caller and not the executor thread.
        ioExecutor.execute { writeLineInternal(line) }
    }

    private fun formatLine(level: String, tag: String, message: String, throwable: Throwable?): String {
        // SimpleDateFormat is not thread-safe, and lines are formatted on the callers' threads.
        val time = synchronized(timeFormat) { timeFormat.format(Date()) }
        val thread = Thread.currentThread().name
        val sb = StringBuilder()
        // Line shape: <time> [I/Tag] (threadName) message, with the stack trace on the following
        // lines when a throwable is given.
        sb.append(time)
        sb.append(" [")
        sb.append(level)
        sb.append('/')
        sb.append(tag)
        sb.append("] (")
        sb.append(thread)
        sb.append(") ")
        sb.append(message)
        if (throwable != null) {
            val sw = StringWriter()
            // use closes and flushes the PrintWriter before sw is appended.
            PrintWriter(sw).use { throwable.printStackTrace(it) }
            sb.append('\n')
            sb.append(sw)
        }
        return sb.toString()
    }

    private fun writeLineInternal(line: String) {
        // Before init there is no directory, so the line is silently dropped.
        val dir = logDir ?: return
        synchronized(lock) {
            try {
                // Rotation runs under the same lock as the append, so no writer appends to a file
                // that is being renamed.
                rotateIfNeeded(dir)
                val file = File(dir, LOG_FILE_NAME)
                // Opens in append mode and closes after each line, so nothing stays buffered
                // between calls.
                FileWriter(file, true).use { writer ->
                    writer.appendLine(line)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write log", e)
            }
        }
    }

    private fun rotateIfNeeded(dir: File) {
        val current = File(dir, LOG_FILE_NAME)
        // Nothing to rotate if the file is missing or still under the cap.
        if (!current.exists() || current.length() < MAX_FILE_SIZE_BYTES) return

        // 删除最旧的日志文件
        val oldest = File(dir, "$LOG_FILE_NAME.$MAX_BACKUP_FILES")
        // Frees the last slot so that the renames below have a free target.
        if (oldest.exists()) {
            oldest.delete()
        }

        // 逐级重命名：app.log.2 -> app.log.3 ...
        for (i in (MAX_BACKUP_FILES - 1) downTo 1) {
            val from = File(dir, "$LOG_FILE_NAME.$i")
            if (from.exists()) {
                val to = File(dir, "$LOG_FILE_NAME.${i + 1}")
                from.renameTo(to)
            }
        }

        // 当前日志重命名为 app.log.1，新的 app.log 由后续写入自动创建
        val firstBackup = File(dir, "$LOG_FILE_NAME.1")
        current.renameTo(firstBackup)
    }

    // region 日志脱敏工具方法

    /**
     * 手机号/长串脱敏：保留前 visibleStart 位和后 visibleEnd 位，中间用 *** 替换
     * 例如：abcdefgh1234 -> abc***1234
     */
    @JvmStatic
    fun maskMiddle(str: String?, visibleStart: Int = 3, visibleEnd: Int = 4): String {
        // Null and empty both give the literal "null", as shortErr and maskUrlNoQuery do.
        if (str.isNullOrEmpty()) return "null"
        // Too short to hide anything without exposing most of it: with the defaults, any string of
        // 7 characters or fewer becomes just "***".
        if (str.length <= visibleStart + visibleEnd) return "***"
        // With the defaults, an 8-character input abcdefgh gives abc***efgh.
        return "${str.take(visibleStart)}***${str.takeLast(visibleEnd)}"
    }

    /**
     * 账号脱敏：前 3 + 后 4
     */
    @JvmStatic
    fun maskAccountId(accountId: String?): String = maskMiddle(accountId, 3, 4)

    /**
     * URL 脱敏：去掉 '?' 及其后的 query 部分
     */
    @JvmStatic
    fun maskUrlNoQuery(url: String?): String {
        if (url.isNullOrEmpty()) return "null"
        val qIndex = url.indexOf('?')
        // Only the text before the first '?' is kept, so any fragment after the query is dropped
        // as well.
        return if (qIndex > 0) url.substring(0, qIndex) else url
    }

    /**
     * 错误信息截断：换行替换为空格，消息超长时截断
     * @param e 异常对象
     * @return 仅包含异常类型和简短消息
     */
    @JvmStatic
    fun shortErr(e: Throwable?, maxMessageLen: Int = 120): String {
        if (e == null) return "null"
        // A null message becomes empty; CR and LF become spaces so the result stays on one log
        // line.
        val msg = e.message?.replace('\n', ' ')?.replace('\r', ' ')?.trim().orEmpty()
        // A 130-character message with the default limit keeps its first 120 characters, followed
        // by "...".
        val truncated = if (msg.length > maxMessageLen) msg.take(maxMessageLen) + "..." else msg
        // Without a message, only the fully qualified class name is returned.
        return if (truncated.isEmpty()) e::class.java.name else "${e::class.java.name}: $truncated"
    }

    // endregion
}
