/*
 * Keeps a playback session's cached data as one file per block under
 * cacheDir/proxy/<sessionId>/blocks, addressed by block index. The constructor creates the blocks
 * directory, writes recreate it if it is missing, and reads treat a missing file as an absent
 * block. Companion helpers compute the same paths and sizes without an instance, so callers can
 * inspect or measure a session directory directly.
 */
package org.evnenex.tyty.proxy

import android.content.Context
import java.io.File

/**
 * 会话磁盘分块存储
 * 负责在 cacheDir/proxy/<sessionId>/blocks 下按固定块大小保存播放缓存。
 */
class DiskBlockStore(
    context: Context,
    private val sessionId: String
) {
    private val sessionDir: File = getSessionDirectory(context, sessionId)
    private val blocksDir: File = File(sessionDir, BLOCKS_DIR_NAME)

    val sessionDirectory: File
        get() = sessionDir

    /**
     * Recomputed on every access by walking the whole session directory, so it counts everything
     * under it, not only block files.
     */
    val sessionCacheSizeBytes: Long
        get() = calculateDirectorySize(sessionDir)

    init {
        ensureBlocksDir()
    }

    fun writeBlock(blockIndex: Int, data: ByteArray) {
        // deleteSessionBlocks removes the whole session directory, so the blocks directory may be
        // gone even after construction.
        ensureBlocksDir()
        blockFile(blockIndex).writeBytes(data)
    }

    fun readBlock(blockIndex: Int): ByteArray? {
        val target = blockFile(blockIndex)
        if (!target.exists()) return null
        return target.readBytes()
    }

    fun hasBlock(blockIndex: Int): Boolean = blockFile(blockIndex).exists()

    fun deleteBlock(blockIndex: Int): Boolean {
        val target = blockFile(blockIndex)
        // Returns true when the block is already absent, so deleting the same block twice is not
        // reported as a failure.
        return !target.exists() || target.delete()
    }

    fun clearAllBlocks() {
        blocksDir.listFiles()?.forEach { file ->
            file.deleteRecursively()
        }
    }

    fun deleteSessionBlocks() {
        if (!sessionDir.exists()) return
        sessionDir.deleteRecursively()
    }

    private fun ensureBlocksDir() {
        if (!blocksDir.exists()) {
            blocksDir.mkdirs()
        }
    }

    /**
     * Zero-padding to eight digits keeps file names sorted by index; for example, block 42 becomes
     * 00000042.block.
     */
    private fun blockFile(blockIndex: Int): File = File(blocksDir, String.format("%08d.block", blockIndex))

    companion object {
        const val BLOCK_SIZE_BYTES = 1024 * 1024L
        const val ROOT_DIR_NAME = "proxy"
        private const val BLOCKS_DIR_NAME = "blocks"

        fun getProxyRootDirectory(context: Context): File =
            File(context.cacheDir, ROOT_DIR_NAME)

        fun getSessionDirectory(context: Context, sessionId: String): File =
            File(getProxyRootDirectory(context), sessionId)

        fun calculateDirectorySize(target: File): Long {
            if (!target.exists()) return 0L
            if (target.isFile) return target.length()
            return target.listFiles()?.sumOf { calculateDirectorySize(it) } ?: 0L
        }
    }
}
