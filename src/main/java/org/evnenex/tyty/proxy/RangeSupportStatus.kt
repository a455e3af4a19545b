/*
 * Three-valued flag: range support is unknown, supported or unsupported.
 */
package org.evnenex.tyty.proxy

enum class RangeSupportStatus {
    UNKNOWN,
    SUPPORTED,
    UNSUPPORTED
}
