/*
 * Follows HTTP redirects one hop at a time for proxy requests, reissuing each hop through the
 * given OkHttp client until a response is not a redirect or has no usable Location.
 * executeWithResolvedRequest runs the loop. It asks resolveRedirectUrl for the next target and
 * shouldStripSensitiveHeaders whether credentials may travel with it, then rebuilds the request
 * from the current one. The final response is returned together with its URL and a flattened
 * header map taken from the request that produced it. executeWithRedirectHandling returns only the
 * response.
 */
package org.evnenex.tyty.proxy

import java.io.IOException
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.evnenex.tyty.util.FileLogger

object WebDavRedirectHelper {
    /**
     * The response is returned unclosed, so the caller owns it and must close it.
     */
    data class ResolvedRequestResult(
        val response: Response,
        val finalUrl: String,
        val reusableHeaders: Map<String, String>
    )

    private const val MAX_REDIRECTS = 5
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    private val SENSITIVE_HEADERS = setOf(
        "Authorization",
        "Cookie",
        "Authorization-Info",
        "Proxy-Authorization"
    )
    /**
     * Left out of reusableHeaders so a caller reusing those headers does not inherit this
     * request's byte range.
     */
    private val NON_REUSABLE_HEADERS = setOf(
        "Range",
        "If-Range"
    )

    fun executeWithRedirectHandling(
        client: OkHttpClient,
        request: Request,
        sourceType: ProxySourceType,
        logTag: String,
        maxRedirects: Int = MAX_REDIRECTS
    ): Response {
        return executeWithResolvedRequest(
            client = client,
            request = request,
            sourceType = sourceType,
            logTag = logTag,
            maxRedirects = maxRedirects
        ).response
    }

    fun executeWithResolvedRequest(
        client: OkHttpClient,
        request: Request,
        sourceType: ProxySourceType,
        logTag: String,
        maxRedirects: Int = MAX_REDIRECTS
    ): ResolvedRequestResult {
        var currentRequest = request
        var redirectCount = 0

        // The loop allows the first call plus maxRedirects hops. With 5, the sixth response is the
        // last one fetched; if it is also a redirect, redirectCount is 5 at the check below and
        // the call throws. A negative maxRedirects skips the loop entirely.
        while (redirectCount < maxRedirects + 1) {
            val response = client.newCall(currentRequest).execute()
            if (response.code !in REDIRECT_CODES) {
                return buildResolvedRequestResult(response)
            }

            val redirectUrl = resolveRedirectUrl(response)
            if (redirectUrl == null) {
                FileLogger.i(
                    logTag,
                    "Redirect response missing resolvable Location, code=${response.code}, url=${currentRequest.url}"
                )
                return buildResolvedRequestResult(response)
            }

            val stripSensitiveHeaders = shouldStripSensitiveHeaders(
                sourceType = sourceType,
                currentUrl = currentRequest.url,
                redirectUrl = redirectUrl
            )
            FileLogger.i(
                logTag,
                "Handling redirect, code=${response.code}, from=${currentRequest.url}, to=$redirectUrl, sourceType=$sourceType, stripSensitiveHeaders=$stripSensitiveHeaders, redirectCount=${redirectCount + 1}"
            )

            // The redirect body is closed before the next call, and before the limit check, so no
            // response stays open when the method throws.
            response.close()
            if (redirectCount >= maxRedirects) {
                throw IOException("Too many redirects for ${request.url}")
            }

            // Method, body and every header, including Range, are carried to the new URL unchanged
            // for all five redirect codes.
            val redirectRequestBuilder = currentRequest.newBuilder().url(redirectUrl)
            if (stripSensitiveHeaders) {
                SENSITIVE_HEADERS.forEach(redirectRequestBuilder::removeHeader)
            }

            currentRequest = redirectRequestBuilder.build()
            redirectCount++
        }
        throw IOException("Too many redirects for ${request.url}")
    }

    private fun buildResolvedRequestResult(response: Response): ResolvedRequestResult {
        // Uses the request attached to the response, not the loop's currentRequest.
        val lastRequest = response.request
        return ResolvedRequestResult(
            response = response,
            finalUrl = lastRequest.url.toString(),
            reusableHeaders = buildReusableHeaders(lastRequest)
        )
    }

    private fun buildReusableHeaders(request: Request): Map<String, String> {
        if (request.headers.size == 0) return emptyMap()
        val reusableHeaders = linkedMapOf<String, String>()
        val seenHeaderNames = mutableSetOf<String>()
        for (index in 0 until request.headers.size) {
            val name = request.headers.name(index)
            // Names are deduplicated case-insensitively and keep the first spelling. Because
            // values(name) matches any case, "Accept: a" plus "accept:  b " becomes Accept = "a,
            // b".
            if (!seenHeaderNames.add(name.lowercase(Locale.ROOT))) continue
            if (shouldExcludeReusableHeader(name)) continue
            val values = request.headers.values(name)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            if (values.isEmpty()) continue
            reusableHeaders[name] = values.joinToString(", ")
        }
        return reusableHeaders
    }

    private fun shouldExcludeReusableHeader(headerName: String): Boolean {
        return NON_REUSABLE_HEADERS.any { it.equals(headerName, ignoreCase = true) }
    }

    private fun resolveRedirectUrl(response: Response): HttpUrl? {
        val location = response.header("Location") ?: return null
        return response.request.url.resolve(location)
    }

    private fun shouldStripSensitiveHeaders(
        sourceType: ProxySourceType,
        currentUrl: HttpUrl,
        redirectUrl: HttpUrl
    ): Boolean {
        // 仅在 WebDAV 来源发生跨域重定向时清除敏感头，避免凭据被发往其他来源。
        return sourceType == ProxySourceType.WEBDAV && isCrossOrigin(currentUrl, redirectUrl)
    }

    private fun isCrossOrigin(currentUrl: HttpUrl, redirectUrl: HttpUrl): Boolean {
        return !currentUrl.scheme.equals(redirectUrl.scheme, ignoreCase = true) ||
            !currentUrl.host.equals(redirectUrl.host, ignoreCase = true) ||
            currentUrl.port != redirectUrl.port
    }
}
