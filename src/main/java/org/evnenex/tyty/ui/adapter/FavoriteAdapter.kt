package org.evnenex.tyty.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import org.evnenex.tyty.R
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.util.MediaArchiveHelper

/**
 * 收藏海报网格：海报 + 名称，点击打开详情，长按删除
 */
class FavoriteAdapter(
    private val onItemClick: (MediaFavorite) -> Unit,
    private val onItemLongClick: (MediaFavorite) -> Unit
) : RecyclerView.Adapter<FavoriteAdapter.ViewHolder>() {

    private val items = mutableListOf<MediaFavorite>()

    fun submitList(list: List<MediaFavorite>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPoster: ImageView = itemView.findViewById(R.id.iv_favorite_poster)
        private val tvName: TextView = itemView.findViewById(R.id.tv_favorite_name)

        fun bind(favorite: MediaFavorite) {
            tvName.text = favorite.name
            // 没有海报时清掉复用的旧图，只留占位底色
            val posterUrl = MediaArchiveHelper.buildPosterDisplayUrl(favorite.poster)
            if (posterUrl.isNotEmpty()) {
                Glide.with(ivPoster).load(posterUrl).centerCrop().into(ivPoster)
            } else {
                Glide.with(ivPoster).clear(ivPoster)
            }
            itemView.setOnClickListener { onItemClick(favorite) }
            itemView.setOnLongClickListener { onItemLongClick(favorite); true }
        }
    }
}
