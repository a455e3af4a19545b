package org.evnenex.tyty.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import org.evnenex.tyty.R
import org.evnenex.tyty.data.model.PlazaPosterItem

/**
 * 广场海报网格：海报 + 标题，已收藏的标题显示为绿色，点击归档
 */
class PlazaPosterAdapter(
    private val onFavoriteClick: (PlazaPosterItem) -> Unit,
    private val isFavorited: (PlazaPosterItem) -> Boolean
) : RecyclerView.Adapter<PlazaPosterAdapter.ViewHolder>() {

    private val items = mutableListOf<PlazaPosterItem>()

    fun submitList(list: List<PlazaPosterItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    // The mark is read through isFavorited during bind, so a full rebind shows changes.
    fun refreshFavoriteState() { notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_plaza_poster, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPoster: ImageView = itemView.findViewById(R.id.iv_poster)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val defaultTitleColor = tvTitle.currentTextColor

        fun bind(item: PlazaPosterItem) {
            tvTitle.text = item.title
            tvTitle.setTextColor(if (isFavorited(item)) ContextCompat.getColor(itemView.context, R.color.green) else defaultTitleColor)
            // 没有海报时清掉复用的旧图，只留占位底色
            if (item.posterUrl.isNotEmpty()) {
                Glide.with(ivPoster).load(item.posterUrl).centerCrop().into(ivPoster)
            } else {
                Glide.with(ivPoster).clear(ivPoster)
            }
            itemView.setOnClickListener { onFavoriteClick(item) }
        }
    }
}
