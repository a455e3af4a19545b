package org.evnenex.tyty.webdav.model

/**
 * WebDAV文件项目数据类
 * 表示WebDAV服务中的文件或目录
 */
data class WebDavFileItem(
    /**
     * 文件或目录的路径
     */
    val path: String,

    /**
     * 文件或目录的名称
     */
    val name: String,

    /**
     * 是否为目录
     */
    val isFolder: Boolean,

    /**
     * 文件大小
     */
    val size: Long,

    /**
     * 最后修改时间
     */
    val lastModified: String? = null,

    /**
     * 内容类型
     */
    val contentType: String? = null
)
