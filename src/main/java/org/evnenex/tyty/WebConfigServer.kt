/*
 * Runs an embedded HTTP server on all interfaces at a fixed port so that a browser on the local
 * network can push configuration, add share favorites, start searches in the app, read the log
 * file and fetch chart data through a proxy. serve is the single entry point. It answers CORS
 * preflights for the config and share endpoints first, then requires a token query parameter equal
 * to the one stored in Prefs before it dispatches by path and method to one handler. Handlers read
 * raw JSON bodies from NanoHTTPD's postData entry, validate fields, call repositories or start
 * MainActivity, and reply through jsonResponse with a success flag and a message. showAppToast
 * mirrors outcomes on the device. The main page and the token entry page are inline HTML strings
 * whose scripts call these same endpoints with the token appended.
 */
package org.evnenex.tyty

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import fi.iki.elonen.NanoHTTPD
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.data.repository.ConfigRepository
import org.evnenex.tyty.util.FileLogger
import org.evnenex.tyty.util.MediaArchiveHelper

/**
 * 轻量级本地 Web 配置服务器。
 *
 * 使用 NanoHTTPD 在端口 34543 上提供简单接口：
 * - POST /api/config  接收 JSON 配置并保存
 * - 其他非 OPTIONS 请求：校验 token 后展示/处理配置页面
 */
class WebConfigServer(private val context: Context) : NanoHTTPD("0.0.0.0", PORT) {

    /**
     * One Gson instance is shared by every handler; Gson instances are thread-safe, and NanoHTTPD
     * may serve requests on several threads at once.
     */
    private val gson = Gson()
    /**
     * Built lazily, so the repository is only created when the first config POST arrives, not when
     * the server is constructed; Kotlin's default lazy is synchronized, so concurrent first
     * requests still get one instance.
     */
    private val configRepository: ConfigRepository by lazy { ConfigRepository(context) }

    companion object {
        private const val TAG = "WebConfigServer"
        /**
         * Public so callers can build the server address; it is also passed to the NanoHTTPD
         * constructor together with the all-interfaces bind address.
         */
        const val PORT = 34543
        private const val MIME_JSON = "application/json"
        private const val MIME_HTML = "text/html"
        private const val MIME_PLAIN = "text/plain"
        /**
         * Preflights advertise only POST and OPTIONS, because cross-origin headers are only
         * attached to the config and share POST responses; a max age of 3600 seconds lets a
         * browser reuse a preflight result for an hour.
         */
        private const val CORS_ALLOW_METHODS = "POST, OPTIONS"
        private const val CORS_ALLOW_HEADERS = "Content-Type, Authorization"
        private const val CORS_MAX_AGE = "3600"
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method
        // NanoHTTPD stores request header names in lower case, so the Origin header has to be
        // looked up as "origin".
        val requestOrigin = session.headers["origin"]

        // Preflights are answered before the token check, so they succeed without a token; the
        // outcome depends only on the origin, and a disallowed origin gets a 403 JSON body instead
        // of CORS headers.
        if ((uri == "/api/config" || uri == "/api/share") && method == Method.OPTIONS) {
            if (!isAllowedCorsOrigin(requestOrigin)) {
                return jsonResponse(Response.Status.FORBIDDEN, false, "不允许的跨域来源")
            }
            // An empty 200 with the CORS headers is all a browser needs before it sends the real
            // POST.
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAIN, "").also {
                addCorsHeaders(it, requestOrigin)
            }
        }

        // The body has not been parsed at this point, so parms holds only query-string values and
        // the token has to arrive in the URL, e.g. /api/logs?token=abc.
        val params = session.parms
        val requestToken = params?.get("token")
        val localToken = Prefs(context).getWebToken()

        // Worked cases: GET / with no token returns the token entry page; GET /?token=wrong and
        // GET /api/logs with no token both fall through to the 403 below.
        if (requestToken == null && (uri == "/" || uri == null || uri.isEmpty())) {
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, buildTokenInputPage())
        }

        // A plain string equality check against the stored token; every route below this line,
        // including the main page, needs a match.
        if (requestToken == null || requestToken != localToken) {
            return newFixedLengthResponse(
                Response.Status.FORBIDDEN,
                MIME_HTML,
                "<html><body><h1>403 Forbidden</h1><p>Token 无效或缺失。</p></body></html>"
            )
        }

        // Only the config and share handlers get CORS headers on their responses; search, chart
        // and log responses are meant for same-origin calls from the served page.
        if (uri == "/api/config" && method == Method.POST) {
            return handlePostConfig(session).also { addCorsHeaders(it, requestOrigin) }
        }

        if (uri == "/api/share" && method == Method.POST) {
            return handlePostShare(session).also { addCorsHeaders(it, requestOrigin) }
        }

        if (uri == "/api/search" && method == Method.POST) {
            return handlePostSearch(session)
        }

        if (uri == "/api/maoyan" && method == Method.GET) {
            return handleGetMaoyan(session)
        }

        if (uri == "/api/logs" && method == Method.GET) {
            return handleGetLogs(session)
        }

        // With a valid token the root path returns the main page. Any other path and method
        // combination, such as GET /api/config or POST /, gets a 404 page.
        return when (uri) {
            "/", null, "" -> newFixedLengthResponse(Response.Status.OK, MIME_HTML, buildMainPage())
            else -> newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_HTML,
                "<html><body><h1>404 Not Found</h1></body></html>"
            )
        }
    }

    /**
     * Does nothing for an origin that is not allowed, so the browser withholds the response from
     * that page. When the origin is allowed, it echoes the exact origin instead of a wildcard.
     */
    private fun addCorsHeaders(response: Response, origin: String?) {
        if (!isAllowedCorsOrigin(origin)) return
        response.addHeader("Access-Control-Allow-Origin", origin)
        response.addHeader("Access-Control-Allow-Methods", CORS_ALLOW_METHODS)
        response.addHeader("Access-Control-Allow-Headers", CORS_ALLOW_HEADERS)
        response.addHeader("Access-Control-Max-Age", CORS_MAX_AGE)
        // Vary: Origin tells caches that the response differs by origin, so a response made for
        // one origin is not reused for another.
        response.addHeader("Vary", "Origin")
    }

    private fun isAllowedCorsOrigin(origin: String?): Boolean {
        if (origin.isNullOrBlank()) return false

        // Malformed origins make the URI constructor throw and are rejected here. The literal
        // origin "null" parses, but it has no scheme, so the next check rejects it.
        val originUri = try {
            URI(origin)
        } catch (_: Exception) {
            return false
        }

        val scheme = originUri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false

        // Java's URI returns IPv6 hosts with their brackets, e.g. "[::1]". Such a host matches
        // none of the checks below and is only accepted if it equals the whitelist.
        val host = originUri.host?.lowercase() ?: return false
        if (host == "localhost" || host == "127.0.0.1") return true

        if (isIntranetIpv4(host)) return true

        // The whitelist is one host compared exactly after trimming and lowercasing, so subdomains
        // of it do not match; a blank value means no extra host is allowed.
        val addressWhitelist = "tyty.example".trim().lowercase()
        if (addressWhitelist.isBlank()) return false

        return host == addressWhitelist
    }

    private fun isIntranetIpv4(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        // map is inline, so this return leaves isIntranetIpv4 itself: any part that is not an
        // integer ends the check with false.
        val octets = parts.map { it.toIntOrNull() ?: return false }

        // toIntOrNull accepts values such as "-1" or "300", so each octet is also checked against
        // the valid range 0..255.
        if (octets.any { it !in 0..255 }) return false

        val first = octets[0]
        val second = octets[1]

        return when {
            first == 10 -> true
            first == 172 && second in 16..31 -> true
            first == 192 && second == 168 -> true
            else -> false
        }
    }

    /**
     * 处理 POST /api/config 请求。
     */
    private fun handlePostConfig(session: IHTTPSession): Response {
        // Accepts a flat JSON object and hands every top-level key to ConfigRepository.saveAll as
        // a string. Empty bodies, invalid JSON and {} get a 400, a partial save gets a 500, and
        // any exception on the way also gets a 500.
        try {
            val files = HashMap<String, String>()
            // For a request that is not a form submission, NanoHTTPD's parseBody puts the raw body
            // under the "postData" key; if that key is missing the body is treated as empty and
            // rejected with a 400.
            session.parseBody(files)
            val postData = files["postData"] ?: ""

            if (postData.isBlank()) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "请求体为空"
                )
            }

            val configMap: JsonObject
            try {
                // Syntax errors become a 400 whose message carries Gson's parser text, so the
                // client can see where the JSON broke.
                configMap = gson.fromJson(postData, JsonObject::class.java)
            } catch (e: JsonSyntaxException) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "JSON 格式错误: ${e.message}"
                )
            }

            // {} parses to an object with no entries; it is rejected so that saveAll is never
            // called with nothing to save.
            if (configMap.size() == 0) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "未提供键值对"
                )
            }

            // Primitives keep their plain text and anything else keeps its JSON text. Examples:
            // "a" stays a, 5 becomes "5", true becomes "true", JSON null becomes "null", and the
            // page's {"webdav":[{...}]} stores the array's JSON text under the key webdav.
            val stringMap = mutableMapOf<String, String>()
            for (key in configMap.keySet()) {
                val value = configMap[key]
                stringMap[key] = when {
                    value.isJsonPrimitive -> value.asString
                    else -> value.toString()
                }
            }

            // The device toast is posted whatever the outcome, before the HTTP response is built;
            // savedKeys is always reported, and errors is added only when it has entries.
            val result = configRepository.saveAll(stringMap)
            showAppToast(if (result.success) "配置已保存" else "配置保存失败")

            val resultJson = JsonObject().apply {
                addProperty("success", result.success)
                addProperty(
                    "message",
                    if (result.success) "配置保存成功" else "部分键保存失败"
                )
                add("savedKeys", gson.toJsonTree(result.savedKeys))
                if (result.errors.isNotEmpty()) {
                    add("errors", gson.toJsonTree(result.errors))
                }
            }

            // A partial failure is still answered with 500, even though the body lists the keys
            // that were saved.
            val statusCode = if (result.success) {
                Response.Status.OK
            } else {
                Response.Status.INTERNAL_ERROR
            }

            return newFixedLengthResponse(
                statusCode,
                MIME_JSON,
                resultJson.toString()
            )
        } catch (e: Exception) {
            // Catches failures from parseBody and from the repository alike, logs them with the
            // stack trace and returns the exception message to the client.
            Log.e(TAG, "Error handling POST /api/config", e)
            return jsonResponse(
                Response.Status.INTERNAL_ERROR,
                false,
                "服务器错误: ${e.message}"
            )
        }
    }

    /**
     * Adds a share favorite built from name, shareCode and optional poster and overview. A missing
     * field gets a 400, every repository failure gets a 409 with a message that depends on the
     * cause, and unexpected exceptions get a 500.
     */
    private fun handlePostShare(session: IHTTPSession): Response {
        try {
            val files = HashMap<String, String>()
            session.parseBody(files)
            val postData = files["postData"] ?: ""

            if (postData.isBlank()) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "请求体为空"
                )
            }

            val body: JsonObject
            try {
                body = gson.fromJson(postData, JsonObject::class.java)
            } catch (e: JsonSyntaxException) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "JSON 格式错误: ${e.message}"
                )
            }

            // name and shareCode are trimmed and required, so a value of "  " is rejected; poster
            // and overview default to empty strings when absent.
            val name = body["name"]?.asString?.trim()
            val shareCode = body["shareCode"]?.asString?.trim()
            val poster = body["poster"]?.asString?.trim().orEmpty()
            val overview = body["overview"]?.asString?.trim().orEmpty()

            if (name.isNullOrEmpty()) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "缺少或空的 'name' 字段"
                )
            }
            if (shareCode.isNullOrEmpty()) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "缺少或空的 'shareCode' 字段"
                )
            }

            val favorite = MediaArchiveHelper.buildShareFavorite(
                name = name,
                shareCode = shareCode,
                poster = poster,
                overview = overview
            )

            // runBlocking holds the NanoHTTPD worker thread until the suspending repository call
            // finishes; the call yields a Result that is unpacked below.
            val result = runBlocking {
                AppStateRepository.getInstance(context).addMediaFavorite(favorite)
            }

            // Success answers 200 and toasts the name on the device. Every failure answers 409,
            // only the message differs.
            return result.fold(
                onSuccess = {
                    showAppToast("已添加$name")
                    jsonResponse(
                        Response.Status.OK,
                        true,
                        "分享收藏添加成功"
                    )
                },
                onFailure = { error ->
                    val message = when {
                        // The two known refusals are recognised by the exact IllegalStateException
                        // message "limit" or "duplicate"; any other error passes its own message,
                        // or a fallback when it has none.
                        error is IllegalStateException && error.message == "limit" -> "收藏数量已达上限 (${AppStateRepository.MAX_FAVORITES})"
                        error is IllegalStateException && error.message == "duplicate" -> "该分享已存在于收藏中"
                        else -> "添加分享失败: ${error.message ?: "未知错误"}"
                    }
                    jsonResponse(
                        Response.Status.CONFLICT,
                        false,
                        message
                    )
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error handling POST /api/share", e)
            return jsonResponse(
                Response.Status.INTERNAL_ERROR,
                false,
                "服务器错误: ${e.message}"
            )
        }
    }

    /**
     * Validates a search request and forwards it to MainActivity through an Intent. The order of
     * checks is: body present, JSON valid, type present, type one of the two MainActivity
     * constants, keyword present, player not in the foreground. Only then is the activity started.
     */
    private fun handlePostSearch(session: IHTTPSession): Response {
        try {
            val files = HashMap<String, String>()
            session.parseBody(files)
            val postData = files["postData"] ?: ""

            if (postData.isBlank()) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "请求体为空"
                )
            }

            val body: JsonObject?
            try {
                body = gson.fromJson(postData, JsonObject::class.java)
            } catch (e: JsonSyntaxException) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "JSON 格式错误: ${e.message}"
                )
            }

            // runCatching absorbs a null body, a missing key or a value that is not a string,
            // turning each into "", so these cases end as the missing-field 400 instead of an
            // exception.
            val type = runCatching { body!!.get("type")?.asString?.trim().orEmpty() }.getOrDefault("")
            val keyword = runCatching { body!!.get("keyword")?.asString?.trim().orEmpty() }.getOrDefault("")
            if (type.isEmpty()) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "缺少或空的 'type' 字段"
                )
            }
            if (type != MainActivity.SEARCH_TYPE_API && type != MainActivity.SEARCH_TYPE_PLAZA) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "无效的 'type'，仅支持 '盘搜' 或 '广场'"
                )
            }
            if (keyword.isEmpty()) {
                return jsonResponse(
                    Response.Status.BAD_REQUEST,
                    false,
                    "缺少或空的 'keyword' 字段"
                )
            }

            // While the player is in the foreground the search is refused with a 409 and no Intent
            // is sent.
            if (PlayerActivity.isPlayerForeground) {
                return jsonResponse(
                    Response.Status.CONFLICT,
                    false,
                    "播放时不可搜索"
                )
            }

            // NEW_TASK is required because the Context here is not an Activity. CLEAR_TOP with
            // SINGLE_TOP brings an existing MainActivity to the front and delivers the extras to
            // that instance instead of stacking a new one.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(MainActivity.EXTRA_REMOTE_SEARCH, true)
                putExtra(MainActivity.EXTRA_SEARCH_TYPE, type)
                putExtra(MainActivity.EXTRA_SEARCH_KEYWORD, keyword)
            }
            // The response only confirms that the Intent was sent; it does not wait for or report
            // any search results.
            context.startActivity(intent)

            showAppToast("正在搜索$keyword")

            return jsonResponse(
                Response.Status.OK,
                true,
                "搜索请求已接受"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error handling POST /api/search", e)
            return jsonResponse(
                Response.Status.INTERNAL_ERROR,
                false,
                "服务器错误: ${e.message}"
            )
        }
    }

    /**
     * Proxies a chart request upstream and passes its JSON back. Blank or missing seriesType
     * defaults to "0" and showDate to "2"; the page asks for seriesType 0 for its TV column and 1
     * for its web-series column.
     */
    private fun handleGetMaoyan(session: IHTTPSession): Response {
        return try {
            val params = session.parms
            val seriesType = params?.get("seriesType")?.trim().orEmpty().ifBlank { "0" }
            val showDate = params?.get("showDate")?.trim().orEmpty().ifBlank { "2" }

            // Both values are URL-encoded, so a value such as "0&x=1" becomes "0%26x%3D1" and
            // cannot add extra query parameters.
            val url = "https://piaofang.maoyan.com/dashboard/webHeatData" +
                "?seriesType=${URLEncoder.encode(seriesType, "UTF-8")}" +
                "&showDate=${URLEncoder.encode(showDate, "UTF-8")}"

            val request = Request.Builder()
                .url(url)
                .get()
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
                )
                .build()

            // A new OkHttpClient is built for each request, and execute runs synchronously on the
            // server thread. use closes the response, and because use is inline, the return inside
            // it leaves handleGetMaoyan directly.
            OkHttpClient().newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                // The body is read before the status check. A non-2xx upstream status is reported
                // as a 500 that includes the upstream code.
                if (!response.isSuccessful) {
                    return jsonResponse(
                        Response.Status.INTERNAL_ERROR,
                        false,
                        "猫眼上游错误: HTTP ${response.code}"
                    )
                }

                // The upstream body is forwarded unparsed as JSON; the page script reads
                // dataList.list[].seriesInfo.name from it.
                newFixedLengthResponse(
                    Response.Status.OK,
                    MIME_JSON,
                    responseBody
                )
            }
        } catch (e: Exception) {
            // Network failures and timeouts raised by execute land here as a 500.
            Log.e(TAG, "Error handling GET /api/maoyan", e)
            jsonResponse(
                Response.Status.INTERNAL_ERROR,
                false,
                "服务器错误: ${e.message}"
            )
        }
    }

    /**
     * Returns the log text as plain text. The tail query parameter is parsed as an integer: "200"
     * becomes 200, while a missing or non-numeric value passes null to FileLogger.readLogs.
     */
    private fun handleGetLogs(session: IHTTPSession): Response {
        return try {
            val params = session.parms
            val tailLines = params?.get("tail")?.trim().orEmpty().toIntOrNull()

            val content = FileLogger.readLogs(tailLines)
            // readLogs returning null is answered with 404 and a plain-text explanation instead of
            // an empty 200.
            if (content == null) {
                newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    MIME_PLAIN,
                    "日志不可用（未开启调试日志，或 FileLogger 未初始化/文件未创建；崩溃后会自动写入崩溃日志）。"
                )
            } else {
                newFixedLengthResponse(
                    Response.Status.OK,
                    MIME_PLAIN,
                    content
                )
            }
        } catch (e: Exception) {
            // Unlike the JSON handlers, errors here are reported as plain text, matching this
            // endpoint's normal output.
            Log.e(TAG, "Error handling GET /api/logs", e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAIN,
                "服务器错误: ${e.message}"
            )
        }
    }

    /**
     * serve runs on NanoHTTPD worker threads, so the toast is posted to the main looper and shown
     * there; the call returns at once without waiting for the toast to appear.
     */
    private fun showAppToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the common {"success": ..., "message": ...} JSON body that every handler except the
     * config result, the chart proxy and the log endpoint uses.
     */
    private fun jsonResponse(
        status: Response.Status,
        success: Boolean,
        message: String
    ): Response {
        val json = JsonObject().apply {
            addProperty("success", success)
            addProperty("message", message)
        }
        return newFixedLengthResponse(status, MIME_JSON, json.toString())
    }

    /**
     * Returns the main page. Its script reads the token from the page's own query string and
     * appends it to every API call. It loads both chart lists in parallel, shows at most ten
     * HTML-escaped names per list, and copies a clicked name into the search box. It posts
     * searches with one of the two type strings the search handler accepts, and saves a WebDav
     * entry to /api/config as a one-element webdav array, adding password and display_name only
     * when they are filled in.
     */
    private fun buildMainPage(): String {
        return """
<!DOCTYPE html>
<html lang="zh">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>TYTY 配置</title>
    <style>
        * { box-sizing: border-box; }
        body {
            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
            max-width: 680px;
            margin: 0 auto;
            padding: 20px;
            background: #eeeeee;
            color: #333;
        }
        h1 {
            color: #1976D2;
            margin: 0 0 16px;
            font-size: 24px;
        }
        .card {
            background: #fff;
            padding: 16px;
            border-radius: 10px;
            margin-bottom: 12px;
        }
        .search-input {
            width: 100%;
            padding: 12px;
            border: 1px solid #d0d7de;
            border-radius: 8px;
            font-size: 16px;
            margin-bottom: 12px;
        }
        .btn-row {
            display: flex;
            gap: 10px;
        }
        button {
            border: none;
            border-radius: 8px;
            padding: 12px 14px;
            font-size: 15px;
            cursor: pointer;
        }
        .btn-row button {
            flex: 1;
            background: #1976D2;
            color: #fff;
        }
        .btn-row button:last-child {
            background: #2e7d32;
        }
        #webdavToggle {
            width: 100%;
            background: #616161;
            color: #fff;
        }
        #webdavPanel {
            display: none;
            margin-top: 10px;
            padding: 12px;
            border: 1px dashed #bbb;
            border-radius: 8px;
            color: #666;
            background: #fafafa;
        }
        .webdav-field {
            width: 100%;
            padding: 10px;
            border: 1px solid #d0d7de;
            border-radius: 8px;
            font-size: 14px;
            margin-bottom: 8px;
        }
        .webdav-actions {
            display: flex;
            gap: 10px;
        }
        .webdav-actions button {
            flex: 1;
            background: #1976D2;
            color: #fff;
        }
        .webdav-actions button:last-child {
            background: #757575;
        }
        .maoyan-title {
            margin: 14px 0 10px;
            font-size: 16px;
            font-weight: 600;
            text-align: center;
            color: #2e7d32;
        }
        .maoyan-grid {
            display: grid;
            grid-template-columns: 1fr 1fr;
            gap: 12px;
        }
        .maoyan-col-title {
            font-size: 14px;
            font-weight: 600;
            margin-bottom: 6px;
            color: #1976D2;
        }
        .maoyan-list {
            list-style: none;
            margin: 0;
            padding: 0;
        }
        .maoyan-list li {
            border-bottom: 1px solid #eee;
            padding: 6px 0;
            font-size: 14px;
            white-space: nowrap;
            overflow: hidden;
            text-overflow: ellipsis;
        }
        .maoyan-list li:last-child {
            border-bottom: none;
        }
        .series-item {
            cursor: pointer;
            user-select: none;
            -webkit-user-select: none;
        }
        .series-item:hover {
            background: #f5f5f5;
            border-radius: 4px;
        }
        .series-item:active {
            background: #e0e0e0;
        }
        #toast {
            position: fixed;
            left: 50%;
            bottom: 20px;
            transform: translateX(-50%);
            background: rgba(33, 33, 33, 0.92);
            color: #fff;
            padding: 10px 14px;
            border-radius: 8px;
            font-size: 14px;
            display: none;
            z-index: 999;
            max-width: calc(100vw - 40px);
            text-align: center;
            word-break: break-word;
        }
    </style>
</head>
<body>
    <div class="card">
        <button id="webdavToggle" type="button">WebDav</button>
        <div id="webdavPanel">
            <input id="webdavUrl" class="webdav-field" type="text" placeholder="http://192.168.x.x:5244/dav" />
            <input id="webdavUsername" class="webdav-field" type="text" placeholder="用户名" />
            <input id="webdavPassword" class="webdav-field" type="password" placeholder="密码 (可选)" />
            <input id="webdavDisplayName" class="webdav-field" type="text" placeholder="名称 (可选)" />
            <div class="webdav-actions">
                <button id="btnSaveWebdav" type="button">保存</button>
                <button id="btnClearWebdav" type="button">清空</button>
            </div>
        </div>
    </div>

    <div class="card">
        <input id="keywordInput" class="search-input" type="text" placeholder="搜索..." />
        <div class="btn-row">
            <button id="btnPlaza" type="button">广场</button>
            <button id="btnPanSearch" type="button">盘搜</button>
        </div>
    </div>

    <div class="card">
        <div class="maoyan-title">猫眼榜单</div>
        <div class="maoyan-grid">
            <div>
                <div class="maoyan-col-title">电视剧</div>
                <ul id="tvSeriesList" class="maoyan-list"><li>加载中...</li></ul>
            </div>
            <div>
                <div class="maoyan-col-title">网络剧</div>
                <ul id="webSeriesList" class="maoyan-list"><li>加载中...</li></ul>
            </div>
        </div>
    </div>

    <div id="toast"></div>

    <script>
        (function () {
            const params = new URLSearchParams(window.location.search);
            const token = params.get('token') || '';
            const keywordInput = document.getElementById('keywordInput');
            const toastEl = document.getElementById('toast');
            const webdavPanel = document.getElementById('webdavPanel');
            const webdavToggle = document.getElementById('webdavToggle');
            const webdavUrl = document.getElementById('webdavUrl');
            const webdavUsername = document.getElementById('webdavUsername');
            const webdavPassword = document.getElementById('webdavPassword');
            const webdavDisplayName = document.getElementById('webdavDisplayName');
            const btnSaveWebdav = document.getElementById('btnSaveWebdav');
            const btnClearWebdav = document.getElementById('btnClearWebdav');
            const tvSeriesList = document.getElementById('tvSeriesList');
            const webSeriesList = document.getElementById('webSeriesList');

            let toastTimer = null;

            function showToast(message) {
                if (!message) {
                    return;
                }
                toastEl.textContent = message;
                toastEl.style.display = 'block';
                if (toastTimer) {
                    clearTimeout(toastTimer);
                }
                toastTimer = setTimeout(function () {
                    toastEl.style.display = 'none';
                }, 2200);
            }

            function renderSeries(listEl, names) {
                if (!Array.isArray(names) || names.length === 0) {
                    listEl.innerHTML = '<li>暂无数据</li>';
                    return;
                }
                listEl.innerHTML = names.slice(0, 10).map(function (name) {
                    const rawName = String(name || '未知剧名');
                    const safeName = rawName
                        .replace(/&/g, '&amp;')
                        .replace(/</g, '&lt;')
                        .replace(/>/g, '&gt;')
                        .replace(/"/g, '&quot;')
                        .replace(/'/g, '&#39;');
                    return '<li class="series-item" data-name="' + safeName + '">' + safeName + '</li>';
                }).join('');
            }

            async function fetchMaoyanSeries(seriesType) {
                const url = '/api/maoyan?token=' + encodeURIComponent(token) + '&seriesType=' + seriesType + '&showDate=2';
                const response = await fetch(url, { method: 'GET' });
                if (!response.ok) {
                    throw new Error('HTTP ' + response.status);
                }
                const data = await response.json();
                const list = data && data.dataList && Array.isArray(data.dataList.list) ? data.dataList.list : [];
                return list.map(function (item) {
                    return item && item.seriesInfo ? item.seriesInfo.name : '';
                }).filter(function (name) { return !!name; });
            }

            async function loadMaoyanSeries() {
                const results = await Promise.allSettled([
                    fetchMaoyanSeries(0),
                    fetchMaoyanSeries(1)
                ]);

                if (results[0].status === 'fulfilled') {
                    renderSeries(tvSeriesList, results[0].value);
                } else {
                    tvSeriesList.innerHTML = '<li>加载失败</li>';
                }

                if (results[1].status === 'fulfilled') {
                    renderSeries(webSeriesList, results[1].value);
                } else {
                    webSeriesList.innerHTML = '<li>加载失败</li>';
                }
            }

            async function callSearch(type) {
                const keyword = (keywordInput.value || '').trim();
                if (!keyword) {
                    showToast('请输入关键词');
                    return;
                }

                const response = await fetch('/api/search?token=' + encodeURIComponent(token), {
                    method: 'POST',
                    headers: {
                        'Content-Type': 'application/json;charset=UTF-8'
                    },
                    body: JSON.stringify({ type: type, keyword: keyword })
                });

                let data = null;
                try {
                    data = await response.json();
                } catch (_) {
                    showToast('响应解析失败');
                    return;
                }

                if (data.toast) {
                    showToast(data.toast);
                } else if (data.message) {
                    showToast(data.message);
                }
            }

            document.getElementById('btnPanSearch').addEventListener('click', function () {
                callSearch('盘搜').catch(function (err) {
                    showToast(err && err.message ? err.message : '请求失败');
                });
            });

            document.getElementById('btnPlaza').addEventListener('click', function () {
                callSearch('广场').catch(function (err) {
                    showToast(err && err.message ? err.message : '请求失败');
                });
            });

            webdavToggle.addEventListener('click', function () {
                webdavPanel.style.display = webdavPanel.style.display === 'block' ? 'none' : 'block';
            });

            function clearWebdavForm() {
                webdavUrl.value = '';
                webdavUsername.value = '';
                webdavPassword.value = '';
                webdavDisplayName.value = '';
            }

            async function saveWebdavConfig() {
                const url = (webdavUrl.value || '').trim();
                const username = (webdavUsername.value || '').trim();
                const password = webdavPassword.value || '';
                const displayName = (webdavDisplayName.value || '').trim();

                if (!url) {
                    showToast('请填写地址');
                    webdavUrl.focus();
                    return;
                }
                if (!username) {
                    showToast('请填写用户名');
                    webdavUsername.focus();
                    return;
                }

                const webdavItem = {
                    url: url,
                    username: username
                };
                if (password) {
                    webdavItem.password = password;
                }
                if (displayName) {
                    webdavItem.display_name = displayName;
                }

                const response = await fetch('/api/config?token=' + encodeURIComponent(token), {
                    method: 'POST',
                    headers: {
                        'Content-Type': 'application/json;charset=UTF-8'
                    },
                    body: JSON.stringify({
                        webdav: [webdavItem]
                    })
                });

                let data = null;
                try {
                    data = await response.json();
                } catch (_) {
                    showToast('响应解析失败');
                    return;
                }

                if (response.ok && data.success) {
                    showToast('WebDav 保存成功');
                } else {
                    showToast(data.message || '保存失败');
                }
            }

            btnSaveWebdav.addEventListener('click', function () {
                saveWebdavConfig().catch(function (err) {
                    showToast(err && err.message ? err.message : '请求失败');
                });
            });

            btnClearWebdav.addEventListener('click', clearWebdavForm);

            function attachSeriesClickHandler(listEl) {
                listEl.addEventListener('click', function (e) {
                    const item = e.target.closest('.series-item');
                    if (!item) return;
                    const name = (item.textContent || '').trim();
                    if (!name) return;
                    keywordInput.value = name;
                    showToast(name);
                });
            }

            attachSeriesClickHandler(tvSeriesList);
            attachSeriesClickHandler(webSeriesList);

            loadMaoyanSeries().catch(function () {
                tvSeriesList.innerHTML = '<li>加载失败</li>';
                webSeriesList.innerHTML = '<li>加载失败</li>';
            });
        })();
    </script>
</body>
</html>
        """.trimIndent()
    }

    /**
     * Returns the page served at the root when no token is given. Its script fetches /?token=...
     * and, on a 2xx response, first replaces the address with that URL and then writes the
     * returned main page into the document, so the main page script finds the token in
     * location.search. Any non-2xx response, such as the 403, is shown in an alert.
     */
    private fun buildTokenInputPage(): String {
        return """
<!DOCTYPE html>
<html lang="zh">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>TYTY 访问验证</title>
    <style>
        * { box-sizing: border-box; }
        body {
            margin: 0;
            padding: 20px;
            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
            min-height: 100vh;
            display: flex;
            align-items: center;
            justify-content: center;
            background: #eeeeee;
            color: #333;
        }
        .card {
            width: min(420px, 100%);
            background: #fff;
            border-radius: 12px;
            padding: 20px;
        }
        h1 {
            color: #1976D2;
            margin: 0 0 12px;
            font-size: 22px;
        }
        p {
            margin: 0 0 14px;
            color: #666;
        }
        input {
            width: 100%;
            padding: 12px;
            border: 1px solid #d0d7de;
            border-radius: 8px;
            font-size: 16px;
        }
        button {
            width: 100%;
            margin-top: 12px;
            border: none;
            border-radius: 8px;
            padding: 12px;
            background: #1976D2;
            color: #fff;
            font-size: 15px;
            cursor: pointer;
        }
    </style>
</head>
<body>
    <div class="card">
        <h1>TYTY 配置</h1>
        <p>请输入 Token 后继续</p>
        <input id="tokenInput" type="text" placeholder="请输入 token" autocomplete="off" />
        <button id="confirmBtn" type="button">确认</button>
    </div>

    <script>
        (function () {
            const tokenInput = document.getElementById('tokenInput');
            const confirmBtn = document.getElementById('confirmBtn');

            function submitToken() {
                const token = (tokenInput.value || '').trim();
                if (!token) {
                    tokenInput.focus();
                    return;
                }
                const target = '/?token=' + encodeURIComponent(token);
                fetch(target)
                    .then(response => {
                        if (!response.ok) {
                            throw new Error('验证失败，请检查 Token 是否正确');
                        }
                        return response.text();
                    })
                    .then(html => {
                        history.replaceState(null, '', target);
                        document.open();
                        document.write(html);
                        document.close();
                    })
                    .catch(error => {
                        alert(error.message || '请求失败，请稍后重试');
                    });
            }

            confirmBtn.addEventListener('click', submitToken);
            tokenInput.addEventListener('keydown', function (event) {
                if (event.key === 'Enter') {
                    event.preventDefault();
                    submitToken();
                }
            });
            tokenInput.focus();
        })();
    </script>
</body>
</html>
        """.trimIndent()
    }

}
