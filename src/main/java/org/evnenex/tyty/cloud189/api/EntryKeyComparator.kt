package org.evnenex.tyty.cloud189.api

/**
 * Map entry 按 key 比较器，用于对加密参数按 key 排序
 */
class EntryKeyComparator<T> : Comparator<Map.Entry<String, *>> {
    /**
     * Orders by key alone, in natural String order; values never affect the result.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(a.key, b.key)
}
