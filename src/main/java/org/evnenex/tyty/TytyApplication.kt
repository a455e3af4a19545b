/*
 * Sets up the whole app process when it starts: file logging and crash capture, a shared LibVLC
 * player engine, a web configuration server, the local HTTP and subtitle proxy servers with their
 * session manager, and poster scraping. The companion object keeps one process-wide LibVLC, keyed
 * by its video-output option, and rebuilds it under a lock whenever a different option is asked
 * for. The proxy parts are built in dependency order: the scheduler's callbacks read the session
 * manager, and the HTTP proxy and media source factory then wrap that manager. A background loop
 * trims idle sessions and cache. Each start step logs its own failure and leaves its fields null,
 * and onTerminate undoes the steps in order.
 */
package org.evnenex.tyty

import android.app.Application
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.evnenex.tyty.proxy.DownloadScheduler
import org.evnenex.tyty.proxy.LocalHttpProxyServer
import org.evnenex.tyty.proxy.ProxyMediaSourceFactory
import org.evnenex.tyty.proxy.ProxySessionManager
import org.evnenex.tyty.proxy.WebDavSubtitleProxyServer
import org.evnenex.tyty.service.PosterScrapeService
import org.evnenex.tyty.util.CrashHandler
import org.evnenex.tyty.util.FileLogger
import org.videolan.libvlc.LibVLC

class TytyApplication : Application() {

    companion object {
        private const val TAG = "TytyApplication"
        /**
         * Both values are passed as the --vout argument when LibVLC is built; which one is used
         * depends on the hardware acceleration preference.
         */
        private const val LIBVLC_VOUT_ANDROID_DISPLAY = "android_display,none"
        private const val LIBVLC_VOUT_GLES2 = "gles2,none"
        /**
         * The cleanup loop wakes every 60 s, but global cache enforcement is only checked on those
         * wakes, so it runs about every fifth wake once 300 s have passed.
         */
        private const val IDLE_PROXY_SESSION_CLEANUP_INTERVAL_MS = 60_000L
        private const val GLOBAL_PROXY_CACHE_CLEANUP_INTERVAL_MS = 300_000L

        /**
         * Set in onCreate and cleared in onTerminate, so it is null before the application has
         * been created.
         */
        @JvmStatic
        var instance: TytyApplication? = null
            private set

        @JvmField
        var libVLC: LibVLC? = null
        /**
         * Normalized vout value the current libVLC was built with; requireLibVLC compares against
         * it to decide whether the instance can be reused.
         */
        private var currentLibVoutOption: String? = null

        @JvmStatic
        fun getLibVLC(): LibVLC? = libVLC

        /**
         * "disabled" and "decoding" map to gles2, and any other value maps to android_display,
         * including null or an unknown string; for example "full" gives "android_display,none".
         */
        @JvmStatic
        fun resolveLibVoutForHwAccelerationMode(hwAccelerationMode: String?): String {
            return when (hwAccelerationMode) {
                "disabled",
                "decoding" -> LIBVLC_VOUT_GLES2
                else -> LIBVLC_VOUT_ANDROID_DISPLAY
            }
        }

        /**
         * Reads the preference on every call, so a changed hardware acceleration setting causes
         * the instance to be recreated on the next request.
         */
        @JvmStatic
        fun requireLibVLC(context: Context): LibVLC {
            val prefs = Prefs(context)
            return requireLibVLC(
                context = context,
                voutOption = resolveLibVoutForHwAccelerationMode(prefs.vlcHwAcceleration)
            )
        }

        /**
         * Synchronized on the companion so concurrent callers, such as the startup coroutine and
         * the UI, never build two instances or release one mid-creation.
         */
        @JvmStatic
        fun requireLibVLC(context: Context, voutOption: String): LibVLC {
            return synchronized(this) {
                // A blank option such as "" or "  " falls back to "android_display,none", so it
                // matches an instance created by default.
                val normalizedVoutOption = voutOption.ifBlank { LIBVLC_VOUT_ANDROID_DISPLAY }
                val existing = libVLC
                if (existing != null && currentLibVoutOption == normalizedVoutOption) {
                    return@synchronized existing
                }
                // The fields are cleared before the constructor runs, so if LibVLC(...) throws
                // they stay null instead of pointing at the released instance.
                existing?.release()
                libVLC = null
                currentLibVoutOption = null
                val args = arrayListOf("--vout=$normalizedVoutOption", "-v")
                // Passing the application context keeps the long-lived instance from holding a
                // reference to an Activity.
                val instance = LibVLC(context.applicationContext, args)
                libVLC = instance
                currentLibVoutOption = normalizedVoutOption
                instance
            }
        }

        @JvmStatic
        fun releaseLibVLC() {
            synchronized(this) {
                libVLC?.release()
                libVLC = null
                currentLibVoutOption = null
            }
        }
    }

    /**
     * SupervisorJob keeps a failure in one launched child, such as the LibVLC init, from
     * cancelling the scope or the cleanup loop.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var webConfigServer: WebConfigServer? = null
        private set
    var proxySessionManager: ProxySessionManager? = null
        private set
    var localHttpProxyServer: LocalHttpProxyServer? = null
        private set
    var downloadScheduler: DownloadScheduler? = null
        private set
    var proxyMediaSourceFactory: ProxyMediaSourceFactory? = null
        private set
    var webDavSubtitleProxyServer: WebDavSubtitleProxyServer? = null
        private set
    private var proxySessionCleanupJob: Job? = null

    /**
     * True only after a successful start, because the field is assigned only after start()
     * returns.
     */
    val isWebServerRunning: Boolean
        get() = webConfigServer != null

    override fun onCreate() {
        // Logging and the crash handler are set up before super.onCreate so failures during the
        // rest of startup are recorded.
        FileLogger.init(this)
        CrashHandler.install(this)
        FileLogger.i(TAG, "Application onCreate started")

        super.onCreate()
        instance = this

        // LibVLC is built off the main thread; on failure the companion field stays null, and a
        // later requireLibVLC call tries again.
        applicationScope.launch {
            try {
                requireLibVLC(this@TytyApplication)
                Log.i(TAG, "LibVLC initialized")
                FileLogger.i(TAG, "LibVLC initialized")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to initialize LibVLC", e)
                FileLogger.e(TAG, "Failed to initialize LibVLC", e)
            }
        }

        // Each start method catches its own exceptions, so a web server failure does not stop the
        // proxy stack from starting.
        startWebConfigServer()
        startProxyServer()

        PosterScrapeService.startScraping(this)
        FileLogger.i(TAG, "PosterScrapeService started")
        FileLogger.i(TAG, "Application onCreate completed")
    }

    private fun startWebConfigServer() {
        try {
            val server = WebConfigServer(this)
            server.start()
            webConfigServer = server
            Log.i(TAG, "WebConfigServer started on port ${WebConfigServer.PORT}")
            FileLogger.i(TAG, "WebConfigServer started on port ${WebConfigServer.PORT}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start WebConfigServer", e)
            FileLogger.e(TAG, "Failed to start WebConfigServer", e)
            webConfigServer = null
        }
    }

    private fun startProxySessionCleanupJob() {
        // Cancelling any previous loop ensures only one cleanup loop runs at a time.
        proxySessionCleanupJob?.cancel()
        proxySessionCleanupJob = applicationScope.launch {
            // The clock starts when the loop starts, so the first periodic enforcement comes at
            // least 300 s later; startProxyServer already enforces the limit once at startup.
            var lastGlobalCacheEnforcementAt = System.currentTimeMillis()
            while (isActive) {
                delay(IDLE_PROXY_SESSION_CLEANUP_INTERVAL_MS)
                // Reads the field on every pass; after stopProxyServer nulls it, the count becomes
                // 0 and nothing is logged.
                val removedSessions = proxySessionManager?.cleanupIdleSessions() ?: 0
                if (removedSessions > 0) {
                    FileLogger.i(TAG, "Periodic proxy session cleanup removed idle sessions, count=$removedSessions")
                }
                val removedSubtitleSessions = webDavSubtitleProxyServer?.cleanupExpiredSessions() ?: 0
                if (removedSubtitleSessions > 0) {
                    FileLogger.i(TAG, "Periodic subtitle proxy cleanup removed idle sessions, count=$removedSubtitleSessions")
                }
                val now = System.currentTimeMillis()
                // The delay comes before the work, so the check passes on about the fifth wake,
                // with at least 300 s elapsed, and the timestamp then resets to that wake.
                if (now - lastGlobalCacheEnforcementAt >= GLOBAL_PROXY_CACHE_CLEANUP_INTERVAL_MS) {
                    val cacheEvictedSessions = proxySessionManager?.enforceGlobalCacheLimit() ?: 0
                    if (cacheEvictedSessions > 0) {
                        FileLogger.i(TAG, "Periodic global cache limit enforcement evicted sessions, count=$cacheEvictedSessions")
                    }
                    lastGlobalCacheEnforcementAt = now
                }
            }
        }
    }

    private fun startProxyServer() {
        try {
            // The lambdas read proxySessionManager when they are called, not now, so the scheduler
            // can be built before the manager that it is passed into; the refresh callback reports
            // true when a snapshot was returned.
            downloadScheduler = DownloadScheduler(
                { sessionId -> proxySessionManager?.getSession(sessionId) },
                { sessionId, reason ->
                    proxySessionManager?.refreshCloud189DownloadUrlSnapshot(sessionId, reason) != null
                }
            )
            proxySessionManager = ProxySessionManager(this, downloadScheduler)
            // Leftover session directories are removed before the size limit is enforced, so
            // eviction works only on tracked sessions.
            val orphanedSessionCleanupCount = proxySessionManager?.cleanupOrphanedSessionDirectories() ?: 0
            if (orphanedSessionCleanupCount > 0) {
                FileLogger.i(TAG, "Startup proxy cache cleanup removed orphaned directories, count=$orphanedSessionCleanupCount")
            }
            val startupCacheEvictedSessions = proxySessionManager?.enforceGlobalCacheLimit() ?: 0
            if (startupCacheEvictedSessions > 0) {
                FileLogger.i(TAG, "Startup global cache limit enforcement evicted sessions, count=$startupCacheEvictedSessions")
            }
            // The manager was assigned above on this same thread, so the non-null assertion holds
            // here.
            val proxyServer = LocalHttpProxyServer(proxySessionManager!!)
            proxyServer.start()
            localHttpProxyServer = proxyServer
            proxyMediaSourceFactory = ProxyMediaSourceFactory(
                proxySessionManager!!,
                localHttpProxyServer!!
            )
            val subtitleServer = WebDavSubtitleProxyServer()
            subtitleServer.start()
            webDavSubtitleProxyServer = subtitleServer
            // The loop starts only after every server exists, so its first pass can reach both the
            // session and subtitle cleanups.
            startProxySessionCleanupJob()
            Log.i(TAG, "LocalHttpProxyServer started on port ${localHttpProxyServer?.actualPort}")
            FileLogger.i(TAG, "LocalHttpProxyServer started on port ${localHttpProxyServer?.actualPort}")
            Log.i(TAG, "WebDavSubtitleProxyServer started on port ${webDavSubtitleProxyServer?.getActualPort()}")
            FileLogger.i(TAG, "WebDavSubtitleProxyServer started on port ${webDavSubtitleProxyServer?.getActualPort()}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start LocalHttpProxyServer", e)
            FileLogger.e(TAG, "Failed to start LocalHttpProxyServer", e)
            // Rolls back whatever had started before the failure; runCatching keeps a failing stop
            // from throwing out of this handler, and all fields end null.
            proxySessionCleanupJob?.cancel()
            proxySessionCleanupJob = null
            runCatching { webDavSubtitleProxyServer?.stop() }
            runCatching { localHttpProxyServer?.stop() }
            localHttpProxyServer = null
            proxySessionManager = null
            downloadScheduler = null
            proxyMediaSourceFactory = null
            webDavSubtitleProxyServer = null
        }
    }

    private fun stopWebConfigServer() {
        try {
            webConfigServer?.stop()
            Log.i(TAG, "WebConfigServer stopped")
            FileLogger.i(TAG, "WebConfigServer stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping WebConfigServer", e)
            FileLogger.e(TAG, "Error stopping WebConfigServer", e)
        } finally {
            webConfigServer = null
        }
    }

    /**
     * The loop is cancelled first so it cannot touch sessions while they are cleared; the finally
     * block nulls every field even when a stop call throws.
     */
    private fun stopProxyServer() {
        try {
            proxySessionCleanupJob?.cancel()
            proxySessionCleanupJob = null
            proxySessionManager?.clearAllSessions()
            downloadScheduler?.shutdown()
            webDavSubtitleProxyServer?.stop()
            localHttpProxyServer?.stop()
            Log.i(TAG, "LocalHttpProxyServer stopped")
            FileLogger.i(TAG, "LocalHttpProxyServer stopped")
            Log.i(TAG, "WebDavSubtitleProxyServer stopped")
            FileLogger.i(TAG, "WebDavSubtitleProxyServer stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping LocalHttpProxyServer", e)
            FileLogger.e(TAG, "Error stopping LocalHttpProxyServer", e)
        } finally {
            proxySessionCleanupJob = null
            localHttpProxyServer = null
            proxySessionManager = null
            downloadScheduler = null
            proxyMediaSourceFactory = null
            webDavSubtitleProxyServer = null
        }
    }

    /**
     * Servers are stopped before LibVLC is released, and instance is cleared last, just before the
     * framework callback.
     */
    override fun onTerminate() {
        FileLogger.i(TAG, "Application onTerminate")
        stopWebConfigServer()
        stopProxyServer()
        releaseLibVLC()
        instance = null
        super.onTerminate()
    }
}
