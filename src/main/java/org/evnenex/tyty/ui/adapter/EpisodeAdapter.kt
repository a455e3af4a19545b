package org.evnenex.tyty.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.evnenex.tyty.R
import org.evnenex.tyty.model.Episode

/**
 * 剧集网格：季标题占满一行，集按钮按列排列；上次播放的集（record = displayName）高亮
 */
class EpisodeAdapter(
    private val onEpisodeClick: (Episode) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    sealed class ListItem {
        data class SeasonHeader(val name: String) : ListItem()
        data class EpisodeButton(val episode: Episode) : ListItem()
    }

    private val items = mutableListOf<ListItem>()
    private var currentRecord: String = ""

    fun submitList(list: List<ListItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun updateCurrentRecord(record: String) {
        if (record == currentRecord) return
        currentRecord = record
        notifyDataSetChanged()
    }

    /** 季标题占满 spanCount 列，集按钮各占一列 */
    fun createSpanSizeLookup(spanCount: Int): GridLayoutManager.SpanSizeLookup =
        object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (items.getOrNull(position) is ListItem.SeasonHeader) spanCount else 1
        }

    override fun getItemViewType(position: Int): Int =
        if (items[position] is ListItem.SeasonHeader) TYPE_HEADER else TYPE_EPISODE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.item_season_header, parent, false))
        } else {
            EpisodeViewHolder(inflater.inflate(R.layout.item_episode, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is ListItem.SeasonHeader -> (holder as HeaderViewHolder).tvName.text = item.name
            is ListItem.EpisodeButton -> (holder as EpisodeViewHolder).bind(item.episode)
        }
    }

    override fun getItemCount(): Int = items.size

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_season_name)
    }

    inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_episode_name)

        fun bind(episode: Episode) {
            tvName.text = episode.displayName
            // selected 状态由背景选择器画成绿色，标记上次播放的集
            itemView.isSelected = currentRecord.isNotEmpty() && episode.displayName == currentRecord
            itemView.setOnClickListener { onEpisodeClick(episode) }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_EPISODE = 1
    }
}
