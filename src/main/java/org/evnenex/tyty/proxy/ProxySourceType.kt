package org.evnenex.tyty.proxy

/**
 * 代理会话来源类型
 */
enum class ProxySourceType {
    /**
     * 天翼云盘下载直链。
     */
    CLOUD189,

    /**
     * WebDAV URL。
     */
    WEBDAV,

    /**
     * 普通 HTTP/HTTPS URL。
     *
     * 不走代理。
     */
    DIRECT_HTTP,

    /**
     * 本地文件。
     *
     * 不走 HTTP 代理。
     */
    LOCAL
}
