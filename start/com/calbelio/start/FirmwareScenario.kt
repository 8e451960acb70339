/*
 * Drives the dongle update screen through the real settings UI. Each activity that Robolectric
 * records as started is built by hand, and the update rows are found and clicked in the
 * RecyclerView. An adapter observer prints each distinct item state. Counts of update_data
 * commands taken before and after each update show how many file messages each one sent.
 * ActivationScenario also uses connect to bring the dongle up.
 */
package com.calbelio.start

import android.app.Activity
import android.os.Environment
import android.widget.Button
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.aufn.carplay.R
import com.calbelio.app.activity.SettingsActivity
import com.calbelio.app.dongle.update.DongleUpdateActivity
import com.calbelio.app.dongle.update.UpdateAdapter
import com.calbelio.app.fragments.SettingsFragment
import com.calbelio.usb.UsbTransport
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.HostLooper.waitFor
import stubs.dongle.DongleFirmwareStandIn
import stubs.dongle.DongleStandIn
import stubs.server.VendorServerStandIn

/**
 * Dongle firmware update, then the compatibility check. The dongle stand-in offers two firmware
 * files, the vendor server stand-in holds them; settings opens the dongle update screen, which
 * lists them. Updating the first downloads it, checks its md5, sends it to the dongle, and the
 * dongle's result is shown; the second's md5 differs from its file, so it ends FAILED before
 * anything is sent. Last, the dongle reports a date newer than the app's: the incompatible message
 * shows and the dongle is disconnected.
 */
object FirmwareScenario {
    fun run(activity: Activity) {
        // Mounted storage with registered StatFs figures gives the app a place and room for the
        // download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val vendor = VendorServerStandIn()
        val dongle = connect(activity)
        val firmware = DongleFirmwareStandIn(dongle)
        val image = ByteArray(10000) { (it * 7).toByte() }
        val other = ByteArray(5000) { (it * 3).toByte() }
        vendor.publish("firmware/box-2.2.0.img", image)
        vendor.publish("firmware/box-wifi.img", other)
        val md5 = DongleFirmwareStandIn.md5(image)
        // The first entry carries the image's md5 in both fields. The second carries 32 zeros in
        // the first field and its file's real md5 in the second, which is what makes it end
        // FAILED.
        firmware.offered = listOf(
            DongleFirmwareStandIn.Firmware("box-2.2.0.img", md5, md5, "firmware/box-2.2.0.img"),
            DongleFirmwareStandIn.Firmware("box-wifi.img", "0".repeat(32), DongleFirmwareStandIn.md5(other), "firmware/box-wifi.img")
        )

        activity.findViewById<android.view.View>(R.id.settingButton).performClick()
        // Robolectric starts no activity by itself, so the recorded intent is built into an
        // activity here, and the same is done for the update screen below.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.setting_frame) as SettingsFragment
        fragment.findPreference<Preference>("dongleUpdate")!!.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        println("[settings: ${fragment.findPreference<Preference>("dongleUpdate")!!.title}] opens ${intent.component?.className}")
        val screen = Robolectric.buildActivity(DongleUpdateActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The rows appear asynchronously, so it waits until both are bound before reading them.
        waitFor(5000) { list.childCount == 2 }
        println("[update screen] lists: " + (0 until list.childCount).joinToString { row(list, it) })

        // update_data is counted here, after the first update and at the end, and the differences
        // give each update's file messages.
        val sentBefore = dongle.commands.count { it == "update_data" }
        // Each update is done once the row's button text reads Success or Failed.
        watch(list, 0, { button(list, 0).performClick() }) { it == "Success" || it == "Failed" }
        println("[update ${row(list, 0)}] dongle holds ${firmware.received?.size} bytes, md5 " +
                "${if (firmware.received?.let { DongleFirmwareStandIn.md5(it) } == md5) "same as the server's" else "differs"}")

        val sentAfter = dongle.commands.count { it == "update_data" }
        watch(list, 1, { button(list, 1).performClick() }) { it == "Success" || it == "Failed" }
        println("[update ${row(list, 1)}] file messages sent: first ${sentAfter - sentBefore}, this one ${dongle.commands.count { it == "update_data" } - sentAfter}")
        screen.finish()

        // Reply 0 carries an eight-digit date. The wait ends only once the link is down and a
        // toast exists.
        dongle.sendReply(0, "20250301".toByteArray())
        waitFor(5000) { !UsbTransport.getInstance().isConnected && ShadowToast.getTextOfLatestToast() != null }
        println("[date 20250301 > app's 20241221] toast: ${ShadowToast.getTextOfLatestToast()}, dongle link connected: ${UsbTransport.getInstance().isConnected}")
    }

    private fun button(list: RecyclerView, position: Int): Button =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.btn_update)

    private fun row(list: RecyclerView, position: Int): String {
        val view = list.findViewHolderForAdapterPosition(position)!!.itemView
        return view.findViewById<android.widget.TextView>(R.id.tv_name).text.toString() + " [" + button(list, position).text + "]"
    }

    /** Starts the update and prints each state the screen gives the item until the condition holds. */
    private fun watch(list: RecyclerView, position: Int, start: () -> Unit, done: (String) -> Boolean) {
        val adapter = list.adapter as UpdateAdapter
        // Prints when the change starts at the watched position and that item's state differs from
        // last. last is updated on every notification, whatever position changed.
        val observer = object : RecyclerView.AdapterDataObserver() {
            var last: Any? = null

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                val item = adapter.items[position]
                if (positionStart == position && item.state != last) println("  ${item.updateItem.name}: ${item.state}")
                last = item.state
            }
        }
        // Registered before start() so the first state change is seen, and removed afterwards so
        // later changes do not print through it.
        adapter.registerAdapterDataObserver(observer)
        start()
        waitFor(5000) { done(button(list, position).text.toString()) }
        adapter.unregisterAdapterDataObserver(observer)
    }

    /** Plugs the dongle stand-in in, grants USB permission and waits until the app set it up. */
    fun connect(activity: Activity): DongleStandIn {
        // connect(5000) covers plug-in and permission. The subtext naming btName marks that setup
        // has finished.
        val dongle = DongleStandIn(activity.applicationContext).connect(5000)
        waitFor(5000) { CarPlayStart.subText(activity)?.contains(dongle.btName) == true }
        println("[dongle connected] status: ${CarPlayStart.statusText(activity)} / ${CarPlayStart.subText(activity)}")
        return dongle
    }
}
