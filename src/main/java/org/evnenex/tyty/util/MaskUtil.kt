/*
 * Masks a string only when it is an 11-digit number starting with 1 and then 3 to 9; any other
 * input is returned unchanged.
 */
package org.evnenex.tyty.util

/**
 * 日志脱敏：手机号中间 4 位替换为 ****，保留前3后4。
 */
object MaskUtil {
    private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")

    fun maskIfPhone(str: String?): String {
        // Null becomes an empty string; blank input passes through as is.
        if (str == null) return ""
        if (str.isBlank()) return str
        if (PHONE_REGEX.matches(str)) {
            return str.take(3) + "****" + str.takeLast(4)
        }
        return str
    }
}
