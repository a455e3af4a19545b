/*
 * Search payload holding the match total and the results grouped by type name; the grouping may be
 * null.
 */
package org.evnenex.tyty.data.model

import com.google.gson.annotations.SerializedName

data class SearchData(
    /** 总匹配数 */
    val total: Int,
    /** 按类型合并的搜索结果，key 为 type 名称 */
    @SerializedName("merged_by_type")
    val mergedByType: Map<String, List<SearchResultRaw>>?
)
