/*
 * States a DownloadTask moves through; the last three are terminal.
 */
package org.evnenex.tyty.proxy

enum class DownloadStatus {
    PENDING,
    DOWNLOADING,
    COMPLETED,
    FAILED,
    CANCELLED
}
