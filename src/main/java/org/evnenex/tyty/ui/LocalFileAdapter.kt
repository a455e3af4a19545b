/*
 * Shows local folders and files as rows in a RecyclerView and offers static helpers for filtering
 * and formatting them. The caller hands over a list through submitList, and each bound row then
 * reads the file's name, size, time or child count straight from disk. Clicks, long clicks and
 * favorite colouring are passed back to the caller through the constructor lambdas.
 */
package org.evnenex.tyty.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.evnenex.tyty.R

/**
 * Only onItemClick is required, and long clicks do nothing by default. With no isFavorited lambda,
 * no row is ever coloured as a favorite.
 */
class LocalFileAdapter(
    private val onItemClick: (LocalFileItem) -> Unit,
    private val onItemLongClick: (LocalFileItem) -> Unit = {},
    private val isFavorited: (LocalFileItem) -> Boolean = { false }
) : RecyclerView.Adapter<LocalFileAdapter.ViewHolder>() {

    data class LocalFileItem(
        val file: File,
        val isDirectory: Boolean
    )

    private val items = mutableListOf<LocalFileItem>()

    // The entries are copied into the adapter's own list, so later edits to the caller's list show
    // only after it is submitted again; every row is then redrawn.
    fun submitList(list: List<LocalFileItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    // Favorite colour is computed only in bind by calling isFavorited, so every row must be
    // rebound to pick up a changed state.
    fun refreshFavoriteState() { notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cloud189_file, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_file_icon)
        private val tvName: TextView = itemView.findViewById(R.id.tv_file_name)
        private val tvInfo: TextView = itemView.findViewById(R.id.tv_file_info)
        /**
         * The colour is captured once when the holder is created, so a recycled row that was green
         * can be reset to its normal colour.
         */
        private val defaultNameColor = tvName.currentTextColor

        fun bind(item: LocalFileItem) {
            val file = item.file
            // A root path such as "/" has an empty name, so the absolute path is shown instead.
            tvName.text = file.name.ifEmpty { file.absolutePath }
            tvName.setTextColor(if (isFavorited(item)) ContextCompat.getColor(itemView.context, R.color.green) else defaultNameColor)

            if (item.isDirectory) {
                ivIcon.setImageResource(R.drawable.ic_folder_open_24dp)
                // listFiles returns null when the directory cannot be read, which is shown as 0.
                // Every child is counted, not only those that shouldShowFile would keep.
                val childCount = file.listFiles()?.size ?: 0
                tvInfo.text = itemView.context.getString(R.string.local_folder_info, childCount)
            } else {
                ivIcon.setImageResource(
                    if (isVideoFile(file.name)) R.drawable.ic_play_arrow_24dp
                    else R.drawable.ic_file_24dp
                )
                val sizeText = formatSize(file.length())
                val modifiedText = formatTime(file.lastModified())
                tvInfo.text = "$sizeText  $modifiedText"
            }

            itemView.setOnClickListener { onItemClick(item) }
            // Returning true consumes the long press so the normal click does not fire as well.
            itemView.setOnLongClickListener { onItemLongClick(item); true }
        }
    }

    companion object {
        /**
         * The filter drops blank entries, because an empty entry becomes just "." of length 1.
         */
        private val VIDEO_EXTENSIONS = ("mp4,mkv,avi,mov,wmv,webm,m4v,ts,m2ts,mts,mpeg,mpg,ogv,flv,rm,rmvb,vob,iso,cas")
            .split(",")
            .map { ".${it.trim().lowercase()}" }
            .filter { it.length > 1 }
            .toSet()

        private val SUBTITLE_EXTENSIONS = ("srt,ass,ssa,vtt,ttml")
            .split(",")
            .map { ".${it.trim().lowercase()}" }
            .filter { it.length > 1 }
            .toSet()

        /**
         * The match is a case-insensitive suffix test, so "Movie.MKV" matches ".mkv".
         */
        fun isVideoFile(fileName: String): Boolean {
            val lower = fileName.lowercase()
            return VIDEO_EXTENSIONS.any { lower.endsWith(it) }
        }

        fun isSubtitleFile(fileName: String): Boolean {
            val lower = fileName.lowercase()
            return SUBTITLE_EXTENSIONS.any { lower.endsWith(it) }
        }

        /**
         * Folders always pass so the user can still navigate into them.
         */
        fun shouldShowFile(file: File): Boolean {
            if (file.isDirectory) return true
            return isVideoFile(file.name) || isSubtitleFile(file.name)
        }

        /**
         * Sizes are divided by 1024 until below it or at TB: 1536 gives "1.5 KB", 500 stays "500
         * B", and 2^52 bytes gives "4096.0 TB".
         */
        fun formatSize(bytes: Long): String {
            if (bytes <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var size = bytes.toDouble()
            var unitIndex = 0
            while (size >= 1024 && unitIndex < units.size - 1) {
                size /= 1024
                unitIndex++
            }
            return if (unitIndex == 0) "$bytes B"
            else String.format(Locale.getDefault(), "%.1f %s", size, units[unitIndex])
        }

        private fun formatTime(millis: Long): String {
            // lastModified reports 0 for a missing file, so no date is shown and the info line
            // keeps only the size.
            if (millis <= 0) return ""
            return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
        }
    }
}
