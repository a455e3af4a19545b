/*
 * One page of plaza share items; items may be null.
 */
package org.evnenex.tyty.data.model

import com.google.gson.annotations.SerializedName

data class PlazaResponse(
    val total: Int,
    val page: Int,
    @SerializedName("page_size")
    val pageSize: Int,
    val items: List<PlazaShareItem>?
)
