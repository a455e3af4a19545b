/*
 * Shows WebDAV accounts as rows in a RecyclerView. submitList replaces the whole list, and each
 * bind wires click and long-click to the caller's callbacks.
 */
package org.evnenex.tyty.webdav.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.evnenex.tyty.R
import org.evnenex.tyty.proto.WebDavAccount

/**
 * WebDAV 账号列表适配器
 */
class WebDavAccountAdapter(
    private val onAccountClick: (WebDavAccount) -> Unit,
    private val onAccountLongClick: (WebDavAccount) -> Unit
) : RecyclerView.Adapter<WebDavAccountAdapter.ViewHolder>() {

    /**
     * Owned by the adapter; submitList copies the caller's list into it.
     */
    private val items = mutableListOf<WebDavAccount>()

    fun submitList(list: List<WebDavAccount>) {
        items.clear()
        items.addAll(list)
        // Rebinds every row, since no diff is computed.
        notifyDataSetChanged()
    }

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

        fun bind(account: WebDavAccount) {
            ivIcon.setImageResource(R.drawable.ic_folder_open_24dp)
            // 无显示名时以 URL 作为名称，与删除确认框一致
            tvName.text = account.displayName.takeIf { it.isNotBlank() } ?: account.url
            // With username "a" the info line reads "a @ <url>"; with a blank username it is the
            // URL alone.
            tvInfo.text = if (account.username.isNotBlank()) "${account.username} @ ${account.url}" else account.url

            // Set on every bind, so a recycled row always calls back with the account it now
            // shows.
            itemView.setOnClickListener { onAccountClick(account) }
            // Returning true consumes the long press, so no plain click follows it.
            itemView.setOnLongClickListener { onAccountLongClick(account); true }
        }
    }
}
