package org.evnenex.tyty.cloud189.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.evnenex.tyty.R
import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.ui.LocalFileAdapter

/**
 * 天翼云文件列表（个人云、家庭云共用），行布局与本地文件列表相同
 */
class Cloud189FileAdapter(
    private val onItemClick: (FileItem) -> Unit,
    private val onLongClick: (FileItem) -> Unit = {},
    private val isFavorited: (FileItem) -> Boolean = { false }
) : RecyclerView.Adapter<Cloud189FileAdapter.ViewHolder>() {

    private val items = mutableListOf<FileItem>()

    fun submitList(list: List<FileItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    // Favourite colour is read through isFavorited only during bind.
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
        private val defaultNameColor = tvName.currentTextColor

        fun bind(item: FileItem) {
            tvName.text = item.fileName
            tvName.setTextColor(if (isFavorited(item)) ContextCompat.getColor(itemView.context, R.color.green) else defaultNameColor)

            if (item.isFolder) {
                ivIcon.setImageResource(R.drawable.ic_folder_open_24dp)
                tvInfo.text = item.lastOpTime.orEmpty()
            } else {
                ivIcon.setImageResource(
                    if (isVideoFile(item.fileName)) R.drawable.ic_play_arrow_24dp
                    else R.drawable.ic_file_24dp
                )
                tvInfo.text = "${LocalFileAdapter.formatSize(item.fileSize)}  ${item.lastOpTime.orEmpty()}".trim()
            }

            itemView.setOnClickListener { onItemClick(item) }
            itemView.setOnLongClickListener { onLongClick(item); true }
        }
    }

    companion object {
        // 扩展名规则与本地文件列表一致；EpisodeParser 对所有来源都用这里的判断
        fun isVideoFile(fileName: String): Boolean = LocalFileAdapter.isVideoFile(fileName)

        fun isSubtitleFile(fileName: String): Boolean = LocalFileAdapter.isSubtitleFile(fileName)

        fun shouldShowFile(item: FileItem): Boolean {
            // Folders always pass so the user can browse into them.
            if (item.isFolder) return true
            return isVideoFile(item.fileName) || isSubtitleFile(item.fileName)
        }
    }
}
