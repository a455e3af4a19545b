package org.evnenex.tyty.cloud189.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.evnenex.tyty.R
import org.evnenex.tyty.proto.TYAccount
import org.evnenex.tyty.util.MaskUtil

/**
 * 天翼云账号列表：点击行进入账号，行内删除按钮删除账号
 */
class Cloud189AccountAdapter(
    private val onItemClick: (TYAccount) -> Unit,
    private val onDeleteClick: (TYAccount) -> Unit
) : RecyclerView.Adapter<Cloud189AccountAdapter.ViewHolder>() {

    private val items = mutableListOf<TYAccount>()

    fun submitList(list: List<TYAccount>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cloud189_account, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_account_name)
        private val btnDelete: TextView = itemView.findViewById(R.id.btn_delete_account)

        fun bind(account: TYAccount) {
            // 账号 id 多为手机号，显示时打码
            tvName.text = MaskUtil.maskIfPhone(account.id)
            itemView.setOnClickListener { onItemClick(account) }
            btnDelete.setOnClickListener { onDeleteClick(account) }
        }
    }
}
