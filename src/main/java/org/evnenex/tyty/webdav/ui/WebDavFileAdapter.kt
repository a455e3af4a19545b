package org.evnenex.tyty.webdav.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.evnenex.tyty.R
import org.evnenex.tyty.ui.LocalFileAdapter
import org.evnenex.tyty.webdav.model.WebDavFileItem

/**
 * WebDAV 文件列表适配器
 */
class WebDavFileAdapter(
    private val onItemClick: (WebDavFileItem) -> Unit,
    private val onItemLongClick: (WebDavFileItem) -> Unit = {},
    private val isFolderFavorited: (WebDavFileItem) -> Boolean = { false }
) : RecyclerView.Adapter<WebDavFileAdapter.ViewHolder>() {

    private val items = mutableListOf<WebDavFileItem>()

    fun submitList(list: List<WebDavFileItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    // 收藏颜色只在 bind 时读取，需整体重绑才能刷新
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

        fun bind(item: WebDavFileItem) {
            tvName.text = item.name
            tvName.setTextColor(if (isFolderFavorited(item)) ContextCompat.getColor(itemView.context, R.color.green) else defaultNameColor)

            val modifiedText = item.lastModified.orEmpty()
            if (item.isFolder) {
                ivIcon.setImageResource(R.drawable.ic_folder_open_24dp)
                tvInfo.text = modifiedText
            } else {
                ivIcon.setImageResource(
                    if (isVideoFile(item.name)) R.drawable.ic_play_arrow_24dp
                    else R.drawable.ic_file_24dp
                )
                tvInfo.text = "${LocalFileAdapter.formatSize(item.size)}  $modifiedText"
            }

            itemView.setOnClickListener { onItemClick(item) }
            itemView.setOnLongClickListener { onItemLongClick(item); true }
        }
    }

    companion object {
        // 扩展名规则与本地文件列表一致
        fun isVideoFile(fileName: String): Boolean = LocalFileAdapter.isVideoFile(fileName)

        fun isSubtitleFile(fileName: String): Boolean = LocalFileAdapter.isSubtitleFile(fileName)

        fun shouldShowFile(item: WebDavFileItem): Boolean {
            // 文件夹总是显示，便于继续浏览
            if (item.isFolder) return true
            return isVideoFile(item.name) || isSubtitleFile(item.name)
        }
    }
}
