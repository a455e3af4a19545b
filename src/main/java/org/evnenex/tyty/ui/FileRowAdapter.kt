package org.evnenex.tyty.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.evnenex.tyty.R

/**
 * 网盘文件列表共用的适配器：行布局与本地文件列表相同（item_cloud189_file），
 * 文件夹 / 视频 / 其他文件各用一个图标，已收藏的文件夹名称显示为绿色。
 */
abstract class FileRowAdapter<T>(
    private val onItemClick: (T) -> Unit,
    private val onItemLongClick: (T) -> Unit,
    private val isFavorited: (T) -> Boolean
) : RecyclerView.Adapter<FileRowAdapter<T>.ViewHolder>() {

    private val items = mutableListOf<T>()

    protected abstract fun nameOf(item: T): String
    protected abstract fun isFolder(item: T): Boolean
    protected abstract fun sizeOf(item: T): Long
    protected abstract fun modifiedOf(item: T): String?

    fun submitList(list: List<T>) {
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

        fun bind(item: T) {
            val name = nameOf(item)
            tvName.text = name
            tvName.setTextColor(if (isFavorited(item)) ContextCompat.getColor(itemView.context, R.color.green) else defaultNameColor)

            val modifiedText = modifiedOf(item).orEmpty()
            if (isFolder(item)) {
                ivIcon.setImageResource(R.drawable.ic_folder_open_24dp)
                tvInfo.text = modifiedText
            } else {
                ivIcon.setImageResource(
                    if (LocalFileAdapter.isVideoFile(name)) R.drawable.ic_play_arrow_24dp
                    else R.drawable.ic_file_24dp
                )
                tvInfo.text = "${LocalFileAdapter.formatSize(sizeOf(item))}  $modifiedText".trim()
            }

            itemView.setOnClickListener { onItemClick(item) }
            itemView.setOnLongClickListener { onItemLongClick(item); true }
        }
    }
}
