/*
 * Feeds a fixed list of ListItem entries into a RecyclerView, inflating one layout_update_item row
 * per entry and giving each row the same click callback through UpdateViewHolder.bind.
 */
package com.calbelio.app.dongle.update

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.calbelio.app.R

//升级文件列表
class UpdateAdapter (
    val items:List<ListItem>,
    private val updateClickListener: (ListItem) -> Unit
): RecyclerView.Adapter<UpdateViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: UpdateViewHolder, position : Int) {
        // Every rebind replaces the button listener, so a recycled row always reports the item at
        // its current position.
        holder.bind(items[position],updateClickListener)
    }

    override fun onCreateViewHolder(parent : ViewGroup, viewType: Int): UpdateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_update_item,parent,false)
        return UpdateViewHolder(view)
    }

}
