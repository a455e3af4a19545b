/*
 * Decides whether a media URI should play through the local HTTP proxy and, if so, registers a
 * proxy session and returns a local proxy URL in place of the original. shouldUseProxy gates
 * createMediaSource. Only http or https URIs whose host does not end with a bypass suffix, and
 * whose source type is CLOUD189 or WEBDAV, are proxied. The session manager creates the session,
 * and the proxy server maps its id to a URL. Callers keep the returned id and release it through
 * removeSession.
 */
package org.evnenex.tyty.proxy

import android.net.Uri
import java.util.Locale
import org.evnenex.tyty.cloud189.model.Cloud189DownloadUrlSnapshot
import org.evnenex.tyty.cloud189.model.Cloud189RefreshContext
import org.evnenex.tyty.util.FileLogger

/**
 * 代理 MediaSource 工厂
 *
 * - 只代理播放 URI
 * - 需要代理时创建代理会话，返回本地代理 URL
 */
class ProxyMediaSourceFactory(
    private val sessionManager: ProxySessionManager,
    private val proxyServer: LocalHttpProxyServer
) {
    /**
     * When proxied is false, playbackUri is the original URI and sessionId is null.
     */
    data class ProxyMediaSourceResult(
        val proxied: Boolean,
        val playbackUri: Uri,
        val sessionId: String?
    )

    fun shouldUseProxy(
        uri: Uri?,
        sourceType: ProxySourceType = ProxySourceType.DIRECT_HTTP
    ): Boolean {
        if (uri == null) {
            return false
        }

        /**
         * The scheme is lowercased with Locale.US, so "HTTPS" matches. A missing scheme means no
         * proxy.
         */
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        if (scheme != "http" && scheme != "https") {
            return false
        }

        // 这些主机后缀的 URL 不走代理，直接播放
        val host = uri.host?.lowercase(Locale.US)
        /**
         * The host check runs before the source-type check, so a bypass host is played directly
         * even for CLOUD189 or WEBDAV.
         */
        if (host != null) {
            for (suffix in PROXY_BYPASS_HOST_SUFFIXES) {
                if (host.endsWith(suffix)) {
                    FileLogger.i(TAG, "Bypassing proxy for host: $host, uri=$uri")
                    return false
                }
            }
        }

        /**
         * The when covers every enum value, so a new source type must be decided here.
         */
        return when (sourceType) {
            ProxySourceType.CLOUD189,
            ProxySourceType.WEBDAV -> true

            ProxySourceType.DIRECT_HTTP,
            ProxySourceType.LOCAL -> false
        }
    }

    fun createMediaSource(
        originalUri: Uri,
        headers: Map<String, String> = emptyMap(),
        mimeType: String? = null,
        sourceType: ProxySourceType = ProxySourceType.DIRECT_HTTP,
        cloud189RefreshContext: Cloud189RefreshContext? = null,
        cloud189DownloadUrlSnapshot: Cloud189DownloadUrlSnapshot? = null
    ): ProxyMediaSourceResult {
        // Non-proxied results create no session, so there is nothing to remove later.
        if (!shouldUseProxy(originalUri, sourceType)) {
            return ProxyMediaSourceResult(
                proxied = false,
                playbackUri = originalUri,
                sessionId = null
            )
        }

        // Headers, MIME type and the Cloud189 refresh context and snapshot go to the session. The
        // returned playback URI carries only the session id.
        val session = sessionManager.createSession(
            originalUrl = originalUri.toString(),
            headers = headers,
            mimeType = mimeType,
            sourceType = sourceType,
            cloud189RefreshContext = cloud189RefreshContext,
            cloud189DownloadUrlSnapshot = cloud189DownloadUrlSnapshot
        )

        return ProxyMediaSourceResult(
            proxied = true,
            playbackUri = Uri.parse(proxyServer.proxyUrlFor(session.sessionId)),
            sessionId = session.sessionId
        )
    }

    /**
     * Null or blank ids are ignored, so the null sessionId of a non-proxied result can be passed
     * straight in.
     */
    fun removeSession(sessionId: String?) {
        if (!sessionId.isNullOrBlank()) {
            sessionManager.removeSession(sessionId)
        }
    }

    companion object {
        private const val TAG = "ProxyMediaSourceFactory"

        /**
         * Matching uses endsWith, so any subdomain of a listed suffix also bypasses the proxy.
         */
        private val PROXY_BYPASS_HOST_SUFFIXES = listOf(
            "qh6oss.ctyunxs.cn"
        )
    }
}
