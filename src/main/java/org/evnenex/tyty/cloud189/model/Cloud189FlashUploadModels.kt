/*
 * Recognises small .cas files by name and size, then parses their text into a FlashUploadItem.
 */
package org.evnenex.tyty.cloud189.model

import android.util.Base64
import org.json.JSONObject

private val casVideoExts = listOf(
    "mp4", "mkv", "avi", "mov", "wmv",
    "webm", "m4v", "ts", "m2ts", "mts",
    "mpeg", "mpg", "ogv", "flv", "rm",
    "rmvb", "vob", "iso", "cas"
)

/**
 * Example: "Movie.MKV.cas" at 200 bytes has inner extension mkv, so true; "a.cas" has none, so
 * false.
 */
fun isCasFile(fileName: String, fileSize: Long): Boolean {
    val lower = fileName.lowercase()
    if (!lower.endsWith(".cas")) return false
    if (fileSize >= 1024L) return false
    val withoutCas = fileName.dropLast(4)
    val innerExt = withoutCas.substringAfterLast('.', "").lowercase()
    if (innerExt.isEmpty() || innerExt == "cas") return false
    return casVideoExts.map { it.trim().lowercase() }.contains(innerExt)
}

@Throws(Exception::class)
fun parseCasContent(content: String): FlashUploadItem {
    val md5Pattern = Regex("^[a-fA-F0-9]{32}$")
    val lines = content.split(Regex("\\r?\\n"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    // Each non-empty line is a Base64-encoded JSON record; the first valid one wins
    for (line in lines) {
        try {
            val jsonStr = String(Base64.decode(line, Base64.DEFAULT), Charsets.UTF_8)
            val obj = JSONObject(jsonStr)
            val name = obj.getString("name").trim()
            val size = obj.getLong("size")
            // Hashes are upper-cased before the hex check, so a returned item always holds
            // upper-case hashes.
            val md5 = obj.getString("md5").trim().uppercase()
            val sliceMd5 = obj.getString("sliceMd5").trim().uppercase()
            // A missing field, a hash that is not 32 hex chars, or a size of 0 or less skips the
            // line; decode and JSON errors are also skipped by the catch.
            if (name.isEmpty() || !md5Pattern.matches(md5) || !md5Pattern.matches(sliceMd5) || size <= 0) continue
            return FlashUploadItem(name, size, md5, sliceMd5)
        } catch (e: Exception) {
            continue
        }
    }
    // Reached on empty input or when no line passes the checks.
    throw Exception("cas 内容解析失败：未找到有效秒传信息")
}
