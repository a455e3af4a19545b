/*
 * Talks to one WebDAV account over HTTP: builds request URLs from the account's base URL and a
 * caller path, sends a depth-1 PROPFIND, and turns the multistatus XML reply into a sorted list of
 * file items. listFiles runs the call on the IO dispatcher, rejects unwanted status codes and HTML
 * or non-XML bodies, then hands the body to parseMultiStatus. Callers use paths relative to the
 * account's base path. Returned hrefs are decoded, that base path is removed again, and the entry
 * for the listed folder itself is dropped. One OkHttpClient, built in init, serves every call.
 */
package org.evnenex.tyty.webdav.api

import android.content.Context
import android.util.Log
import at.bitfire.dav4jvm.BasicDigestAuthHandler
import java.io.StringReader
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.evnenex.tyty.proto.WebDavAccount
import org.evnenex.tyty.webdav.model.WebDavFileItem
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Media type of the PROPFIND request body.
 */
private val CONTENT_TYPE_XML = "application/xml; charset=utf-8".toMediaType()

class WebDavApiClient(
    private val context: Context,
    private val account: WebDavAccount
) {
    private val okHttpClient: OkHttpClient
    // Takes its credentials from the account, and is registered below both as the client's
    // authenticator and as a network interceptor.
    private val authHandler = BasicDigestAuthHandler(
        null,
        account.username,
        account.password
    )

    init {
        val trustManager = org.evnenex.tyty.util.TlsCompat.buildTrustManager(context)
        val sslSocketFactory = org.evnenex.tyty.util.TlsCompat.createSocketFactory(trustManager)

        // Redirects are not followed, so a 3xx answer reaches listFiles and fails its status check
        // there.
        okHttpClient = OkHttpClient.Builder()
            .sslSocketFactory(sslSocketFactory, trustManager)
            .connectionSpecs(
                listOf(
                    okhttp3.ConnectionSpec.MODERN_TLS,
                    okhttp3.ConnectionSpec.COMPATIBLE_TLS,
                    okhttp3.ConnectionSpec.CLEARTEXT
                )
            )
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .authenticator(authHandler)
            .addNetworkInterceptor(authHandler)
            .build()
    }

    /**
     * 列出指定路径的文件（PROPFIND）
     */
    suspend fun listFiles(path: String = "/"): Result<List<WebDavFileItem>> = withContext(Dispatchers.IO) {
        // Any thrown error, including the error() calls below, becomes a failed Result that is
        // logged before it is returned.
        runCatching {
            val url = buildPathUrl(path)
                ?: error("无效 WebDAV URL: ${account.url}")
            val request = Request.Builder()
                .url(url)
                .method("PROPFIND", PROPFIND_BODY.toRequestBody(CONTENT_TYPE_XML))
                .header("Depth", "1")
                .header("Content-Type", "application/xml; charset=utf-8")
                .build()

            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful || (response.code != 207 && response.code != 200)) {
                    error("PROPFIND 失败: HTTP ${response.code}")
                }
                val contentType = response.header("Content-Type")?.lowercase().orEmpty()
                val body = response.body?.string().orEmpty()
                // Only the first 120 characters are checked, after leading whitespace is dropped
                // and the text is lowercased, to catch a body that opens as HTML, such as a login
                // page.
                val bodyPrefix = body.trimStart().take(120).lowercase()
                // A body passes only when its Content-Type mentions xml or text/plain and it does
                // not start as HTML.
                if ((!contentType.contains("xml") && !contentType.contains("text/plain")) ||
                    bodyPrefix.startsWith("<html") ||
                    bodyPrefix.startsWith("<!doctype html")
                ) {
                    error(
                        "服务器返回了非 WebDAV XML 响应，请检查 WebDAV 地址是否为正确端点（例如 /dav）。" +
                                "Content-Type=$contentType"
                    )
                }
                parseMultiStatus(body, path)
            }
        }.onFailure {
            Log.e(TAG, "listFiles failed, accountId=${account.id}, path=$path", it)
        }
    }

    /**
     * 获取下载链接
     */
    fun getFileDownloadUrl(path: String): Result<String> = runCatching {
        // Builds the same URL used for listing. An unparsable base URL gives a failure whose
        // message is the path.
        buildPathUrl(path)?.toString() ?: error(path)
    }

    private fun buildBaseUrl(): String {
        val raw = account.url.trim()
        val normalized = when {
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            else -> "http://$raw"
        }
        return normalized.trimEnd('/')
    }

    // Joins the caller path onto the base path without doubling it. With base path /dav, ""
    // becomes "/dav/" and "docs" becomes "/dav/docs". The result is set as an encoded path, so
    // percent escapes in it are kept rather than escaped again.
    private fun buildPathUrl(path: String): HttpUrl? {
        val base = buildBaseUrl().toHttpUrlOrNull() ?: return null
        val rawTarget = if (path.isBlank()) "/" else path
        val basePath = base.encodedPath.trimEnd('/')
        val relativeTarget = if (rawTarget.startsWith('/')) rawTarget else "/$rawTarget"
        val normalizedTarget = when {
            basePath.isBlank() -> relativeTarget
            // Paths that already equal or start with the base path are kept as they are, so the
            // prefix is not added twice.
            relativeTarget == basePath -> relativeTarget
            relativeTarget.startsWith("$basePath/") -> relativeTarget
            // The root maps to the base path with a trailing slash, which is the collection
            // itself.
            relativeTarget == "/" -> "$basePath/"
            else -> basePath + relativeTarget
        }
        return base.newBuilder()
            .encodedPath(normalizedTarget)
            .build()
    }

    // Each DAV: response element becomes one item unless its href is empty or names the listed
    // folder itself. An item counts as a folder when any DAV:collection element appears inside its
    // response.
    private fun parseMultiStatus(xml: String, currentPath: String): List<WebDavFileItem> {
        if (xml.isBlank()) return emptyList()

        val docBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Server responses must not pull in DTDs or external entities
            isExpandEntityReferences = false
            // setFeature throws on parsers that lack this feature; runCatching lets parsing go on
            // with the other settings only.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }
        val document = docBuilderFactory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        val responses = document.getElementsByTagNameNS("DAV:", "response")
        // The listed folder's path, normalized the same way as each item's path so that the
        // folder's own entry can be matched.
        val currentResolvedPath = normalizePath(currentPath)
        val baseUrl = buildBaseUrl().toHttpUrlOrNull()
        // Decoded like the hrefs, so that the two compare in the same form.
        val accountBasePath = baseUrl?.encodedPath?.let(::decodeHrefPath)?.trimEnd('/').orEmpty()

        val items = mutableListOf<WebDavFileItem>()
        for (i in 0 until responses.length) {
            val response = responses.item(i) as? Element ?: continue
            val hrefNode = response.getElementsByTagNameNS("DAV:", "href").item(0)
            val href = hrefNode?.textContent.orEmpty()
            val resolvedPath = decodeHrefPath(href)
            if (resolvedPath.isBlank()) continue
            // Converts the server path back to one relative to the account, e.g. with base /dav,
            // href /dav/docs/a%20b.txt decodes to /dav/docs/a b.txt and becomes /docs/a b.txt.
            val apiPath = stripAccountBasePath(resolvedPath, accountBasePath)

            // A depth-1 reply includes the requested collection itself. Trailing slashes are
            // ignored in this comparison, so /docs/ matches /docs and is skipped.
            if (normalizePath(apiPath) == currentResolvedPath) continue

            val displayName = response.getElementsByTagNameNS("DAV:", "displayname").item(0)?.textContent
            // A missing or non-numeric length counts as 0.
            val contentLength = response.getElementsByTagNameNS("DAV:", "getcontentlength").item(0)?.textContent?.toLongOrNull() ?: 0L
            val lastModified = response.getElementsByTagNameNS("DAV:", "getlastmodified").item(0)?.textContent
            val mimeType = response.getElementsByTagNameNS("DAV:", "getcontenttype").item(0)?.textContent
            val collectionNodes = response.getElementsByTagNameNS("DAV:", "collection")
            val isFolder = collectionNodes.length > 0

            val normalizedApiPath = normalizePath(apiPath)
            // Used when displayname is absent or blank. "/docs/" gives "docs", and for the root,
            // whose last segment is empty, the whole path "/" is used.
            val fallbackName = normalizedApiPath
                .substringAfterLast('/')
                .ifBlank { apiPath }

            items += WebDavFileItem(
                path = apiPath,
                name = displayName?.takeIf { it.isNotBlank() } ?: fallbackName,
                isFolder = isFolder,
                size = if (isFolder) 0L else contentLength,
                lastModified = lastModified,
                contentType = mimeType
            )
        }

        // Folders come first, then all items are ordered by lowercased name.
        return items.sortedWith(
            compareByDescending<WebDavFileItem> { it.isFolder }
                .thenBy { it.name.lowercase() }
        )
    }

    // Removes the base path only at a segment boundary. With base /dav, /dav/x gives /x and /dav
    // gives /, while /davx stays unchanged.
    private fun stripAccountBasePath(path: String, accountBasePath: String): String {
        if (accountBasePath.isBlank() || accountBasePath == "/") return path
        if (path == accountBasePath) return "/"
        if (path.startsWith("$accountBasePath/")) {
            val stripped = path.removePrefix(accountBasePath)
            return if (stripped.isBlank()) "/" else stripped
        }
        return path
    }

    // Drops trailing slashes except on the root, and treats a blank path as the root, e.g. "/a//"
    // becomes "/a".
    private fun normalizePath(path: String): String {
        val raw = if (path.isBlank()) "/" else path
        if (raw == "/") return raw
        return raw.trimEnd('/')
    }

    // Returns the decoded path of an href, or the href unchanged if decoding throws, for example
    // on a malformed % escape.
    private fun decodeHrefPath(href: String): String {
        return try {
            // An absolute href keeps its path only. It is decoded as a URL path: '+' is a plus
            // there, not a space as in form decoding.
            val path = if (href.startsWith("http://") || href.startsWith("https://")) {
                href.toHttpUrlOrNull()?.encodedPath ?: href
            } else {
                href
            }
            URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8.name())
        } catch (_: Exception) {
            href
        }
    }

    companion object {
        private const val TAG = "WebDavApiClient"

        /**
         * Asks only for these five properties. parseMultiStatus reads the collection child of
         * resourcetype and the other four values directly.
         */
        private val PROPFIND_BODY = """
            <?xml version="1.0" encoding="utf-8" ?>
            <d:propfind xmlns:d="DAV:">
              <d:prop>
                <d:displayname />
                <d:resourcetype />
                <d:getcontentlength />
                <d:getlastmodified />
                <d:getcontenttype />
              </d:prop>
            </d:propfind>
        """.trimIndent()
    }
}
