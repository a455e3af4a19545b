/*
 * Gson model of one plaza share that maps snake_case JSON keys. Every field is nullable, and
 * fromShareItem supplies the defaults.
 */
package org.evnenex.tyty.data.model

import com.google.gson.annotations.SerializedName

data class PlazaShareItem(
    /** 合集名称 */
    @SerializedName("clean_title")
    val cleanTitle: String?,
    /** 分享码 */
    @SerializedName("share_code")
    val shareCode: String?,
    /** 提取码 */
    val password: String?,
    /** TMDB 图片路径（如 /abc123.jpg，可直接拼在 TMDB 地址后） */
    @SerializedName("poster_url")
    val posterUrl: String?,
    @SerializedName("media_info")
    val mediaInfo: PlazaMediaInfo?
)
