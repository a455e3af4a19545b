package org.evnenex.tyty.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory

/**
 * Stand-in for the share sites the app is pointed at by the `plaza_api` and `search_api` settings:
 * GET /api/shares (the Plaza poster listing, drive_type / keyword filter, page / page_size paging) and
 * POST /api/search ({kw, cloud_types}, results grouped by drive type in merged_by_type).
 * Both answer from one data file of shares (share-site-shares.json beside this file).
 * The app reaches share sites over TLS only (its clients list no cleartext spec), so this serves HTTPS on
 * 127.0.0.1 with the stand-in certificate that the test JVM trusts (its names include 127.0.0.1).
 */
object ShareSiteServer {
    val DATA_FILE = File("stubs/servers/org/evnenex/tyty/stubs/share-site-shares.json")

    data class Share(
        val drive_type: String = "",
        val title: String = "",
        val share_code: String = "",
        val password: String = "",
        /** the link a search result shows; without it one is made from share_code */
        val url: String? = null,
        val poster_url: String = "",
        val plot: String = ""
    )

    private val gson = Gson()
    private var server: NanoHTTPD? = null

    private fun shares(): List<Share> =
        gson.fromJson(DATA_FILE.readText(), object : TypeToken<List<Share>>() {}.type)

    private fun Share.matches(keyword: String) = keyword.isEmpty() || title.contains(keyword, ignoreCase = true)

    /** Starts the server once (HTTPS on 127.0.0.1, a free port) and returns its base URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession): Response = when {
                session.method == Method.GET && session.uri == "/api/shares" -> listShares(session)
                session.method == Method.POST && session.uri == "/api/search" -> search(session)
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
            }
        }.also {
            it.makeSecure(sslServerSocketFactory(), null)
            it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            server = it
        }
        return "https://127.0.0.1:${running.listeningPort}"
    }

    private fun sslServerSocketFactory(): javax.net.ssl.SSLServerSocketFactory {
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        return NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagers)
    }

    private fun listShares(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val params = session.parameters
        val driveType = params["drive_type"]?.firstOrNull().orEmpty()
        val keyword = params["keyword"]?.firstOrNull().orEmpty()
        val page = params["page"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = params["page_size"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(1) ?: 18
        val found = shares().filter { (driveType.isEmpty() || it.drive_type == driveType) && it.matches(keyword) }
        val items = found.drop((page - 1) * pageSize).take(pageSize).map {
            mapOf(
                "clean_title" to it.title,
                "share_code" to it.share_code,
                "password" to it.password,
                "poster_url" to it.poster_url,
                "media_info" to mapOf("plot" to it.plot)
            )
        }
        val body = mapOf("total" to found.size, "page" to page, "page_size" to pageSize, "items" to items)
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(body))
    }

    private fun search(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val files = HashMap<String, String>()
        session.parseBody(files)
        val request = gson.fromJson(files["postData"].orEmpty(), JsonObject::class.java)
        val keyword = request?.get("kw")?.asString.orEmpty()
        val types = request?.getAsJsonArray("cloud_types")?.map { it.asString }.orEmpty()
        if (keyword.isEmpty()) {
            val body = mapOf("code" to 400, "message" to "kw is required", "data" to null)
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(body))
        }
        val found = shares().filter { (types.isEmpty() || it.drive_type in types) && it.matches(keyword) }
        val merged = found.groupBy { it.drive_type }.mapValues { (_, list) ->
            list.map {
                mapOf(
                    "url" to (it.url ?: "https://cloud.189.cn/t/${it.share_code}"),
                    "password" to it.password,
                    "note" to it.title
                )
            }
        }
        val body = mapOf("code" to 0, "message" to "success", "data" to mapOf("total" to found.size, "merged_by_type" to merged))
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(body))
    }
}
