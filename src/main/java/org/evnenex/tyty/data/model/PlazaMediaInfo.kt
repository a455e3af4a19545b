/*
 * Nested media details of a plaza share; only the plot is read.
 */
package org.evnenex.tyty.data.model

data class PlazaMediaInfo(
    /** 剧情简介 */
    val plot: String?
)
