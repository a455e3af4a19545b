/*
 * Tracks which fixed-size blocks of one session's byte stream are stored by a DiskBlockStore, and
 * answers byte-range questions from that. Byte offsets map to block indexes by integer division,
 * and every range query walks its blocks through getBlockStatus, which adds blocks found on disk
 * to the in-memory set. A caller claims a block with markBlockInFlight, then either finishes it
 * with writeBlock or markBlockCached, or releases it with unmarkBlockInFlight. All state changes
 * run under blockStateLock, so check-then-add steps across both sets and the disk are atomic. A
 * 64-block window starting 8 blocks before a center block is used both to list gaps and to trim
 * everything outside it.
 */
package org.evnenex.tyty.proxy

import android.content.Context
import java.io.ByteArrayOutputStream
import java.util.Collections

class RangeCache(
    context: Context,
    private val sessionId: String,
    private val blockSizeBytes: Long = DiskBlockStore.BLOCK_SIZE_BYTES
) {
    /**
     * If a block is both on disk and in flight, getBlockStatus reports CACHED, because that check
     * comes first.
     */
    enum class BlockStatus {
        MISSING,
        DOWNLOADING,
        CACHED
    }

    private val diskBlockStore = DiskBlockStore(context, sessionId)
    /**
     * Records blocks known to be on disk; it can lag the disk, so lookups fall back to hasBlock
     * and reads correct it.
     */
    private val cachedBlocks = Collections.synchronizedSet(mutableSetOf<Int>())
    /**
     * Blocks claimed for download by markBlockInFlight and not yet written, marked cached or
     * released.
     */
    private val inFlightBlocks = Collections.synchronizedSet(mutableSetOf<Int>())
    /**
     * Guards both sets together with the disk calls; the synchronized set wrappers alone would not
     * make the multi-step checks atomic.
     */
    private val blockStateLock = Any()

    fun getBlockIndex(offset: Long): Int {
        // Negative offsets clamp to block 0 rather than producing a negative index.
        if (offset < 0) {
            return 0
        }
        // For example, with a block size of 1000, offset 2500 gives block 2 and offset 999 gives
        // block 0.
        return (offset / blockSizeBytes).toInt()
    }

    fun getBlockStatus(blockIndex: Int): BlockStatus {
        synchronized(blockStateLock) {
            return when {
                cachedBlocks.contains(blockIndex) -> BlockStatus.CACHED
                // A block on disk but missing from the set is recorded, so later checks skip the
                // disk lookup.
                diskBlockStore.hasBlock(blockIndex) -> {
                    cachedBlocks.add(blockIndex)
                    BlockStatus.CACHED
                }
                inFlightBlocks.contains(blockIndex) -> BlockStatus.DOWNLOADING
                else -> BlockStatus.MISSING
            }
        }
    }

    fun isRangeCached(start: Long, endInclusive: Long): Boolean {
        if (start < 0 || endInclusive < start) {
            return false
        }

        val startBlock = getBlockIndex(start)
        val endBlock = getBlockIndex(endInclusive)

        if (startBlock > endBlock) {
            return true
        }

        // Every block touched must be CACHED; a DOWNLOADING block makes the range count as not
        // cached.
        for (blockIndex in startBlock..endBlock) {
            if (getBlockStatus(blockIndex) != BlockStatus.CACHED) {
                return false
            }
        }
        return true
    }

    /**
     * Returns the last byte offset of the unbroken run of cached blocks that starts at
     * startOffset's block, or null if that first block is not cached.
     */
    fun getContiguousCachedEndOffset(startOffset: Long, totalLength: Long): Long? {
        if (startOffset < 0 || totalLength <= 0 || startOffset >= totalLength) {
            return null
        }

        val startBlock = getBlockIndex(startOffset)
        val finalOffset = totalLength - 1
        val finalBlock = getBlockIndex(finalOffset)
        var lastContiguousBlock = startBlock - 1

        for (blockIndex in startBlock..finalBlock) {
            if (getBlockStatus(blockIndex) != BlockStatus.CACHED) {
                break
            }
            lastContiguousBlock = blockIndex
        }

        if (lastContiguousBlock < startBlock) {
            return null
        }

        // With block size 1000, start 1500 and total 4200: if blocks 1 and 2 are cached and 3 is
        // not, this gives 2999; if blocks 1 to 4 are cached, min(4999, 4199) gives 4199.
        return minOf(((lastContiguousBlock + 1L) * blockSizeBytes) - 1, finalOffset)
    }

    fun getMissingRanges(range: HttpRange): List<HttpRange> {
        // In-flight blocks count as missing here, so a range still being fetched is reported as a
        // gap.
        return collectMissingRanges(range, treatDownloadingAsMissing = true)
    }

    fun getWindowRange(centerBlockIndex: Int, totalLength: Long): HttpRange? {
        if (centerBlockIndex < 0 || totalLength <= 0L) {
            return null
        }

        val lastContentOffset = totalLength - 1
        val finalBlockIndex = getBlockIndex(lastContentOffset)
        val windowRange = resolveWindowBlockRange(
            centerBlockIndex = centerBlockIndex.coerceAtMost(finalBlockIndex),
            maxBlockIndex = finalBlockIndex
        ) ?: return null

        // With block size 1000, total 100500 and center 99: the final block is 100, the window is
        // blocks 37 to 100, and the range is 37000..100499.
        val start = windowRange.first * blockSizeBytes
        val endExclusive = (windowRange.last + 1L) * blockSizeBytes
        val endInclusive = minOf(endExclusive - 1, lastContentOffset)
        return HttpRange(start, endInclusive)
    }

    fun getMissingRangesInWindow(centerBlockIndex: Int, totalLength: Long): List<HttpRange> {
        val range = getWindowRange(
            centerBlockIndex = centerBlockIndex,
            totalLength = totalLength
        ) ?: return emptyList()
        // Unlike getMissingRanges, blocks already claimed in flight are left out of the result.
        return collectMissingRanges(range, treatDownloadingAsMissing = false)
    }

    private fun collectMissingRanges(
        range: HttpRange,
        treatDownloadingAsMissing: Boolean
    ): List<HttpRange> {
        // Merges consecutive missing blocks into one range. With block size 1000, range 500..3499,
        // block 0 missing, block 1 cached and blocks 2 and 3 missing, the result is 500..999 and
        // 2000..3499.
        val missingRanges = mutableListOf<HttpRange>()
        val startBlock = getBlockIndex(range.start)
        val endBlock = getBlockIndex(range.endInclusive)

        var currentRangeStart: Long? = null
        var currentRangeEnd: Long? = null

        for (blockIndex in startBlock..endBlock) {
            val status = getBlockStatus(blockIndex)
            val shouldMarkMissing = when (status) {
                BlockStatus.MISSING -> true
                BlockStatus.DOWNLOADING -> treatDownloadingAsMissing
                BlockStatus.CACHED -> false
            }

            if (shouldMarkMissing) {
                // Clips the first and last blocks to the requested range, so partial blocks are
                // not widened.
                val blockStart = maxOf(range.start, blockIndex * blockSizeBytes)
                val blockEnd = minOf(range.endInclusive, ((blockIndex + 1L) * blockSizeBytes) - 1)
                if (currentRangeStart == null) {
                    currentRangeStart = blockStart
                }
                currentRangeEnd = blockEnd
            } else if (currentRangeStart != null && currentRangeEnd != null) {
                missingRanges += HttpRange(currentRangeStart, currentRangeEnd)
                currentRangeStart = null
                currentRangeEnd = null
            }
        }

        // Emits a run still open when the loop ends at the last block.
        if (currentRangeStart != null && currentRangeEnd != null) {
            missingRanges += HttpRange(currentRangeStart, currentRangeEnd)
        }

        return missingRanges
    }

    /**
     * Without a maximum, the window is simply start through start+63. With a maximum, a window
     * that reaches the final block slides back so that it still spans 64 blocks where the content
     * allows.
     */
    private fun resolveWindowBlockRange(
        centerBlockIndex: Int,
        maxBlockIndex: Int? = null
    ): IntRange? {
        if (centerBlockIndex < 0) {
            return null
        }

        val normalizedCenterBlockIndex = maxBlockIndex?.let { finalBlockIndex ->
            if (finalBlockIndex < 0) {
                return null
            }
            centerBlockIndex.coerceIn(0, finalBlockIndex)
        } ?: centerBlockIndex

        val startBlock = (normalizedCenterBlockIndex - ACTIVE_WINDOW_PREVIOUS_BLOCK_COUNT)
            .coerceAtLeast(0)

        if (maxBlockIndex == null) {
            val endBlock = startBlock + ACTIVE_WINDOW_BLOCK_COUNT - 1
            return IntRange(startBlock, endBlock)
        }

        val endBlock = minOf(
            startBlock + ACTIVE_WINDOW_BLOCK_COUNT - 1,
            maxBlockIndex
        )
        // Near the end the window is anchored on the final block; a stream with fewer than 64
        // blocks yields 0..maxBlockIndex.
        val adjustedStartBlock = if (endBlock == maxBlockIndex) {
            (endBlock - ACTIVE_WINDOW_BLOCK_COUNT + 1).coerceAtLeast(0)
        } else {
            startBlock
        }
        return IntRange(adjustedStartBlock, endBlock)
    }

    /**
     * Updates only the in-memory sets; it writes nothing to disk.
     */
    fun markBlockCached(blockIndex: Int) {
        synchronized(blockStateLock) {
            inFlightBlocks.remove(blockIndex)
            cachedBlocks.add(blockIndex)
        }
    }

    /**
     * Returns true only when this call newly claims the block. A block already on disk returns
     * false and is recorded as cached.
     */
    fun markBlockInFlight(blockIndex: Int): Boolean {
        synchronized(blockStateLock) {
            if (cachedBlocks.contains(blockIndex) || diskBlockStore.hasBlock(blockIndex)) {
                cachedBlocks.add(blockIndex)
                return false
            }

            // Set.add returns false for a block that is already present, so among concurrent
            // claimers only one gets true.
            return inFlightBlocks.add(blockIndex)
        }
    }

    fun unmarkBlockInFlight(blockIndex: Int) {
        synchronized(blockStateLock) {
            inFlightBlocks.remove(blockIndex)
        }
    }

    /**
     * If the disk write throws, the sets are left untouched and the block remains in flight.
     */
    fun writeBlock(blockIndex: Int, data: ByteArray) {
        synchronized(blockStateLock) {
            diskBlockStore.writeBlock(blockIndex, data)
            inFlightBlocks.remove(blockIndex)
            cachedBlocks.add(blockIndex)
        }
    }

    fun readBlock(blockIndex: Int): ByteArray? {
        synchronized(blockStateLock) {
            val blockBytes = diskBlockStore.readBlock(blockIndex)
            if (blockBytes != null) {
                cachedBlocks.add(blockIndex)
            } else {
                // Data that has vanished from disk drops the block from the set, so later checks
                // see it as missing.
                cachedBlocks.remove(blockIndex)
            }
            return blockBytes
        }
    }

    /**
     * Returns null if any block is not cached, or if a block disappears between the check and the
     * read.
     */
    fun readRange(range: HttpRange): ByteArray? {
        if (!isRangeCached(range.start, range.endInclusive)) {
            return null
        }

        val output = ByteArrayOutputStream(range.contentLength().toInt())
        val startBlock = getBlockIndex(range.start)
        val endBlock = getBlockIndex(range.endInclusive)

        for (blockIndex in startBlock..endBlock) {
            val blockBytes = readBlock(blockIndex) ?: return null
            val blockStart = blockIndex * blockSizeBytes
            // With block size 1000 and range 1500..2499, block 1 yields bytes 500..999 and block 2
            // yields bytes 0..499. A block shorter than the block size caps the end at its length.
            val readStart = maxOf(0L, range.start - blockStart).toInt()
            val readEndExclusive = minOf(blockBytes.size.toLong(), range.endInclusive - blockStart + 1).toInt()
            if (readStart < readEndExclusive) {
                output.write(blockBytes, readStart, readEndExclusive - readStart)
            }
        }

        return output.toByteArray()
    }

    fun trimCacheAroundBlock(centerBlockIndex: Int, protectedTailRange: IntRange? = null) {
        // No maximum is passed, so the kept window is always 64 blocks starting 8 before the
        // center.
        val windowRange = resolveWindowBlockRange(centerBlockIndex) ?: return
        val allowedStartBlock = windowRange.first
        val allowedEndBlock = windowRange.last
        synchronized(blockStateLock) {
            // Keep blocks inside the window, in the protected tail, or still downloading
            val blocksToDelete = cachedBlocks.filterNot { blockIndex ->
                blockIndex in allowedStartBlock..allowedEndBlock ||
                    protectedTailRange?.contains(blockIndex) == true ||
                    blockIndex in inFlightBlocks
            }

            val blocksThatFailedToDelete = mutableListOf<Int>()

            // blocksToDelete is a separate list, so removing from cachedBlocks while iterating it
            // is allowed.
            blocksToDelete.forEach { blockIndex ->
                cachedBlocks.remove(blockIndex)
                val deleted = diskBlockStore.deleteBlock(blockIndex)
                if (!deleted) {
                    blocksThatFailedToDelete += blockIndex
                }
            }

            // A failed delete is re-recorded only if the block is still on disk and not claimed.
            blocksThatFailedToDelete.forEach { blockIndex ->
                if (blockIndex !in inFlightBlocks && diskBlockStore.hasBlock(blockIndex)) {
                    cachedBlocks.add(blockIndex)
                }
            }
        }
    }

    fun clearAllBlocks() {
        // Memory is cleared first; any blocks that survive on disk are found again through
        // hasBlock.
        synchronized(blockStateLock) {
            cachedBlocks.clear()
            inFlightBlocks.clear()
            diskBlockStore.clearAllBlocks()
        }
    }

    fun deleteSessionBlocks() {
        synchronized(blockStateLock) {
            cachedBlocks.clear()
            inFlightBlocks.clear()
            diskBlockStore.deleteSessionBlocks()
        }
    }

    companion object {
        private const val TAG = "RangeCache"
        /**
         * The window spans 64 blocks: 8 before the center, the center itself and 55 after.
         */
        private const val ACTIVE_WINDOW_PREVIOUS_BLOCK_COUNT = 8
        private const val ACTIVE_WINDOW_BLOCK_COUNT = 64
    }
}
