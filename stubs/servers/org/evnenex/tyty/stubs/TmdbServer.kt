package org.evnenex.tyty.stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.iki.elonen.NanoHTTPD
import java.io.File

/**
 * Stand-in for the TMDB API (`tmdb_api` / `tmdb_key` settings): GET /3/search/tv and /3/search/movie
 * with a Bearer key, answered from a data file of titles (tmdb-titles.json beside this file); and for
 * the poster CDN image.tmdb.org (GET /t/p/<size>/<file>), served from the files in tmdb-posters/
 * through FixedHostsServer.
 */
object TmdbServer {
    /** the Bearer key this stand-in accepts; the settings' tmdb_key must carry it */
    const val KEY = "tyty-stub-tmdb-key"
    val DIR = File("stubs/servers/org/evnenex/tyty/stubs")
    val DATA_FILE = File(DIR, "tmdb-titles.json")
    val POSTER_DIR = File(DIR, "tmdb-posters")

    data class Title(
        val type: String = "",
        val name: String = "",
        val year: String = "",
        val poster_path: String? = null,
        val overview: String = ""
    )

    private val gson = Gson()
    private var server: NanoHTTPD? = null

    /** Starts the API server once (127.0.0.1, a free port), routes image.tmdb.org, returns the API base URL. */
    @Synchronized
    fun start(): String {
        FixedHostsServer.route("image.tmdb.org") { session -> poster(session) }
        FixedHostsServer.start()
        val running = server ?: object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession): Response = search(session)
        }.also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true); server = it }
        return "http://127.0.0.1:${running.listeningPort}"
    }

    private fun json(status: NanoHTTPD.Response.Status, body: Any) =
        NanoHTTPD.newFixedLengthResponse(status, "application/json", gson.toJson(body))

    private fun search(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        if (session.headers["authorization"] != "Bearer $KEY") {
            return json(NanoHTTPD.Response.Status.UNAUTHORIZED,
                mapOf("status_code" to 7, "status_message" to "Invalid API key: You must be granted a valid key.", "success" to false))
        }
        val type = session.uri.removePrefix("/3/search/")
        if (session.method != NanoHTTPD.Method.GET || type !in setOf("tv", "movie")) {
            return json(NanoHTTPD.Response.Status.NOT_FOUND, mapOf("status_code" to 34, "status_message" to "The resource you requested could not be found."))
        }
        val params = session.parameters
        val query = params["query"]?.firstOrNull().orEmpty().trim()
        // TV searches filter by first_air_date_year, movie searches by year / primary_release_year
        val year = (if (type == "tv") params["first_air_date_year"] else params["year"] ?: params["primary_release_year"])
            ?.firstOrNull().orEmpty()
        val titles: List<Title> = gson.fromJson(DATA_FILE.readText(), object : TypeToken<List<Title>>() {}.type)
        val found = titles.filter {
            it.type == type && query.isNotEmpty() && it.name.contains(query, ignoreCase = true) &&
                (year.isEmpty() || it.year == year)
        }
        val results = found.map {
            val dateKey = if (type == "tv") "first_air_date" else "release_date"
            mapOf((if (type == "tv") "name" else "title") to it.name, dateKey to "${it.year}-01-01",
                "poster_path" to it.poster_path, "overview" to it.overview)
        }
        return json(NanoHTTPD.Response.Status.OK,
            mapOf("page" to 1, "results" to results, "total_pages" to if (found.isEmpty()) 0 else 1, "total_results" to found.size))
    }

    private fun poster(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val file = File(POSTER_DIR, session.uri.substringAfterLast('/'))
        if (!session.uri.startsWith("/t/p/") || !file.isFile) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found")
        }
        val mime = if (file.name.endsWith(".png")) "image/png" else "image/jpeg"
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, file.inputStream(), file.length())
    }
}
