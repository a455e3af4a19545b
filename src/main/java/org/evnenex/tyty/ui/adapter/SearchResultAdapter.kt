package org.evnenex.tyty.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.evnenex.tyty.R
import org.evnenex.tyty.data.model.SearchResultItem

/**
 * 盘搜结果列表：备注、链接、访问码，已收藏的备注显示为绿色，点击归档
 */
class SearchResultAdapter(
    private val onItemClick: (SearchResultItem) -> Unit,
    private val isFavorited: (SearchResultItem) -> Boolean
) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

    private val items = mutableListOf<SearchResultItem>()

    fun submitList(list: List<SearchResultItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    // The mark is read through isFavorited during bind, so a full rebind shows changes.
    fun refreshFavoriteState() { notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvNote: TextView = itemView.findViewById(R.id.tv_note)
        private val tvUrl: TextView = itemView.findViewById(R.id.tv_url)
        private val tvPassword: TextView = itemView.findViewById(R.id.tv_password)
        private val defaultNoteColor = tvNote.currentTextColor

        fun bind(item: SearchResultItem) {
            tvNote.text = item.note
            tvNote.setTextColor(if (isFavorited(item)) ContextCompat.getColor(itemView.context, R.color.green) else defaultNoteColor)
            tvUrl.text = item.url
            tvPassword.text = itemView.context.getString(R.string.search_result_password, item.password)
            tvPassword.visibility = if (item.password.isNotEmpty()) View.VISIBLE else View.GONE
            itemView.setOnClickListener { onItemClick(item) }
        }
    }
}
