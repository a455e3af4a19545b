package org.evnenex.tyty.util

import android.app.Application

/**
 * 全局未捕获异常处理：先把崩溃同步写入日志文件（不受调试日志开关限制），
 * 再交给原来的处理器（系统默认会结束进程）。
 */
object CrashHandler {

    private const val TAG = "CrashHandler"

    private class Handler(
        val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            try {
                FileLogger.logCrashSync(TAG, "Uncaught exception in thread ${thread.name}", throwable)
            } finally {
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    @JvmStatic
    fun install(app: Application) {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Installing twice would write every crash twice.
        if (current is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(current))
    }
}
