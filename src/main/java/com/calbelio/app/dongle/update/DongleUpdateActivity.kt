/*
 * Drives a firmware update through states kept in each ListItem. The list is filled from the
 * dongle's get_fv answer, a click starts the shared ApkDownloader, the downloaded file's md5 is
 * checked, and a background thread streams the file to the dongle over UsbTransport. current
 * remembers the item in progress so the dongle's final result event can be shown on it. Every
 * state change goes through show, which also refreshes that row.
 */
package com.calbelio.app.dongle.update

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.Events
import app.update.ApkDownloader
import app.update.UpdateCallback
import app.util.FileUtils
import app.util.Logger
import com.calbelio.app.R
import com.calbelio.app.update.JsonUtils
import com.calbelio.usb.UsbTransport
import dongle.DongleMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * The dongle firmware update screen (settings: setting_update_dongle). On opening it asks the dongle
 * for its firmware list (get_fv); the dongle's answer arrives as the "dongle_update" event, a JSON
 * array of UpdateItems, and is listed. Update downloads the item's fid from the vendor server,
 * checks the file against the item's md5, then sends it to the dongle in "update_data=" messages of
 * at most 4000 bytes and ends with "update_end=" and the item's md5Checksum for the dongle's own
 * check. The dongle's "dongle_update_result" is "success" or a failure.
 */
class DongleUpdateActivity : AppCompatActivity() {
    /**
     * Backs the adapter directly; each list event clears and refills it in place, so the adapter's
     * reference stays valid.
     */
    private val items = ArrayList<ListItem>()
    private val adapter = UpdateAdapter(items) { onUpdateClick(it) }
    private var current: ListItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dongle_update)
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Registered before get_fv is sent, so the subscriber exists before the answer can arrive.
        EventBus.getDefault().register(this)
        val buf = DongleMessage()
        buf.getFv()
        UsbTransport.getInstance().send(buf)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: Events) {
        when (ev.key) {
            "dongle_update" -> {
                items.clear()
                // The old items are always cleared, so a null parse result leaves the list empty.
                JsonUtils.fromJson(ev.event, Array<UpdateItem>::class.java)?.forEach { items.add(ListItem(it)) }
                adapter.notifyDataSetChanged()
            }
            "dongle_update_result" -> {
                // A result with no item in progress is ignored, and any text other than success
                // counts as a failure.
                val item = current ?: return
                show(item, if (ev.event == "success") DownloadState.SUCCESS else DownloadState.FAILED)
            }
        }
    }

    /** One item at a time: the downloader holds one callback. */
    private fun onUpdateClick(item: ListItem) {
        // A click is refused while the previous item is still downloading, checking or sending;
        // after SUCCESS or FAILED a new item may start. Before the first click current is null,
        // its state is null and not in the list, so the first click always passes.
        if (current?.state in listOf(DownloadState.DOWNLOADING, DownloadState.LOCAL_CHECKING, DownloadState.SENDING)) return
        current = item
        item.progress = 0
        show(item, DownloadState.DOWNLOADING)
        ApkDownloader.getInstance().configure(item.updateItem.fid, item.updateItem.name, false)
            .setCallback(object : UpdateCallback() {
                override fun onProgress(progress: Int) {
                    item.progress = progress
                    // Progress only redraws the row; the state stays DOWNLOADING.
                    adapter.notifyItemChanged(items.indexOf(item))
                }

                override fun onSuccess(file: File) {
                    check(item, file)
                }

                override fun onError(msg: String?) {
                    Logger.error("dongle update download failed: $msg")
                    show(item, DownloadState.FAILED)
                }
            })
            .download()
    }

    private fun check(item: ListItem, file: File) {
        show(item, DownloadState.LOCAL_CHECKING)
        // The comparison ignores case, so an upper-case md5 from the list matches a lower-case
        // computed one.
        if (!FileUtils.computeMd5(file.path).equals(item.updateItem.md5, true)) {
            Logger.error("dongle update md5 mismatch: ${item.updateItem.name}")
            show(item, DownloadState.FAILED)
            return
        }
        show(item, DownloadState.SENDING)
        // The whole file is read into memory on the calling thread before the send thread starts.
        val data = file.readBytes()
        Thread({
            // 4000-byte slices: a 10000-byte file goes out as 0..4000, 4000..8000 and 8000..10000,
            // with the last slice cut short by minOf.
            for (i in data.indices step 4000) {
                val buf = DongleMessage()
                buf.sendRawData("update_data=", data.copyOfRange(i, minOf(i + 4000, data.size)))
                UsbTransport.getInstance().send(buf)
            }
            // Sent from the same thread after the last data slice. The item stays SENDING until
            // the dongle's result event arrives.
            val end = DongleMessage()
            end.sendRawData("update_end=", item.updateItem.md5Checksum.toByteArray())
            UsbTransport.getInstance().send(end)
        }, "dongleUpdate").start()
    }

    private fun show(item: ListItem, state: DownloadState) {
        // Every state change is logged with the item's name before its row is redrawn.
        Logger.debug("dongle update ${item.updateItem.name}: $state")
        item.state = state
        adapter.notifyItemChanged(items.indexOf(item))
    }
}
