/*
 * Shows one update entry per row: its name, a progress bar and a button whose label follows the
 * entry's DownloadState. bind reads progress and state when it is called, so a changed ListItem
 * only shows once its row is bound again. The button hands its ListItem to the listener passed to
 * bind.
 */
package com.calbelio.app.dongle.update

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calbelio.app.R

class UpdateViewHolder(itemView:View): RecyclerView.ViewHolder(itemView) {
    private val nameText : TextView = itemView.findViewById(R.id.tv_name)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    private val updateButton: Button = itemView.findViewById(R.id.btn_update)



    private fun onUpdateClick (
        onClickListener: (ListItem) -> Unit,
        item : ListItem,
        view : View
    ) {
        onClickListener(item)
    }

    fun bind( item : ListItem,
              onClickListener: (ListItem) -> Unit
    ) {
        nameText.text = item.updateItem.name
        progressBar.progress = item.progress
        // IDLE, and any state not listed here, shows "Update".
        updateButton.text = when (item.state) {
            DownloadState.DOWNLOADING -> "Downloading"
            DownloadState.LOCAL_CHECKING -> "Checking"
            DownloadState.SENDING -> "Sending"
            DownloadState.SUCCESS -> "Success"
            DownloadState.FAILED -> "Failed"
            else -> "Update"
        }
        updateButton.setOnClickListener { onUpdateClick(onClickListener, item, it) }
    }
}
