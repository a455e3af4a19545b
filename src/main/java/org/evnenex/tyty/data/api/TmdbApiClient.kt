/*
 * Searches TMDB for a cleaned title and year and returns the first hit, or null. search moves the
 * work to the IO dispatcher and tries the tv endpoint first, falling back to movie only when tv
 * gives null. doSearch builds the query URL, makes a blocking OkHttp call with a bearer token, and
 * parses the JSON with Gson. An HTTP error, an empty result or any exception all end as null, so a
 * caller cannot tell "no match" from a failure.
 */
package org.evnenex.tyty.data.api

import android.util.Log

import com.google.gson.Gson

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.evnenex.tyty.data.model.TmdbSearchResponse
import org.evnenex.tyty.data.model.TmdbSearchResult

/**
 * TMDB API 客户端
 */
object TmdbApiClient {

    private const val TAG = "TmdbApiClient"
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    /**
     * 搜索 TMDB（先剧集，后电影）
     * @param tmdbApi TMDB API 基础地址（如 https://api.themoviedb.org）
     * @param tmdbKey TMDB Bearer Token
     * @param query 清洗后的标题
     * @param year 年份
     * @return 第一个搜索结果，无结果时返回 null
     */
    suspend fun search(
        tmdbApi: String?,
        tmdbKey: String?,
        query: String,
        year: String
    ): TmdbSearchResult? = withContext(Dispatchers.IO) {
        // 优先搜电视剧，搜不到再搜电影
        doSearch(tmdbApi, tmdbKey, "tv", query, year)
            ?: doSearch(tmdbApi, tmdbKey, "movie", query, year)
    }

    private fun doSearch(
        tmdbApi: String?,
        tmdbKey: String?,
        type: String,
        query: String,
        year: String
    ): TmdbSearchResult? {
        return try {
            val url = buildString {
                // A null tmdbApi appends the text "null", which leaves the URL without a scheme,
                // so building the request throws and the catch returns null.
                append(tmdbApi?.trimEnd('/'))
                append("/3/search/$type")
                append("?query=")
                append(URLEncoder.encode(query, "UTF-8"))
                // TMDB's tv search filters by first_air_date_year, its movie search by
                // primary_release_year.
                append(if (type == "movie") "&primary_release_year=" else "&first_air_date_year=")
                append(year)
                append("&language=zh-CN")
            }

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $tmdbKey")
                .header("accept", "application/json")
                .get()
                .build()

            val response = okHttpClient.newCall(request).execute()
            // A missing body becomes "", and Gson yields null for it, so the field read below
            // throws and the catch turns it into null.
            val body = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                Log.w(TAG, "TMDB $type search failed: HTTP ${response.code}")
                return null
            }

            val searchResponse = gson.fromJson(body, TmdbSearchResponse::class.java)
            // Both checks are needed, because a positive total with a null or empty list must
            // still give null.
            if (searchResponse.totalResults > 0 && !searchResponse.results.isNullOrEmpty()) {
                searchResponse.results[0]
            } else {
                Log.d(TAG, "TMDB $type search: no results for query=$query, year=$year")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "TMDB $type search error: ${e.message}")
            null
        }
    }
}
