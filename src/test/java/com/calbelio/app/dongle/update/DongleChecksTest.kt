/*
 * Each test starts with the USB receiver registered, the launcher running and DongleStandIn
 * connected. tearDown waits until UsbTransport reports the disconnect, so the next test starts
 * from a closed transport. The dongle's replies are injected with sendReply. What the app sends
 * back is read from dongle.commands, and what reaches the server is read from vendor.authRequests.
 * The checks wait on conditions with waitFor.
 */
package com.calbelio.app.dongle.update

import android.app.Activity
import android.os.Environment
import android.widget.Button
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.aufn.carplay.R
import com.calbelio.app.activity.MainFragmentActivity
import com.calbelio.app.activity.SettingsActivity
import com.calbelio.app.fragments.SettingsFragment
import com.calbelio.app.utils.ByteUtils
import com.calbelio.usb.UsbTransport
import com.calbelio.usb.UsbUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.HostLooper.settle
import stubs.HostLooper.waitFor
import stubs.dongle.DongleFirmwareStandIn
import stubs.dongle.DongleStandIn
import stubs.server.VendorServerStandIn

/**
 * With a connected dongle stand-in and the vendor server stand-in: the activation packet's
 * checksum and auth block (and the server's refusal), the dongle date rule, and the firmware
 * update screen with its md5 gate.
 */
@RunWith(RobolectricTestRunner::class)
class DongleChecksTest {
    private lateinit var activity: Activity
    private lateinit var dongle: DongleStandIn
    private val vendor = VendorServerStandIn()

    @Before
    fun setUp() {
        runCatching { UsbUtils.getInstance().release() }
        UsbUtils.getInstance().setup(true)
        activity = Robolectric.buildActivity(MainFragmentActivity::class.java).setup().get()
        dongle = DongleStandIn(activity.applicationContext).connect(5000)
    }

    @After
    fun tearDown() {
        dongle.unplug()
        waitFor(5000) { !UsbTransport.getInstance().isConnected }
    }

    @Test
    fun authPacketIsCheckedSentAsBlockAndRefused() {
        val packet = ByteArray(16) { (0x40 + it).toByte() }
        // The CRC16 covers bytes 0 to 13 and is stored little-endian in bytes 14 and 15; here the
        // low byte is off by one.
        val sum = ByteUtils.crc16(packet, 0, 14).toInt()
        packet[14] = (sum + 1).toByte()
        packet[15] = (sum shr 8).toByte()
        dongle.sendReply(104, packet)
        // After this wait, no request may have reached the server.
        Thread.sleep(3100)
        assertTrue("a bad checksum sends nothing", vendor.authRequests.isEmpty())

        // Now the low byte matches, so the packet passes the check.
        packet[14] = sum.toByte()
        val before = System.currentTimeMillis()
        dongle.sendReply(104, packet)
        waitFor(5000) { ShadowToast.getTextOfLatestToast() != null && !UsbTransport.getInstance().isConnected }
        val block = ByteUtils.fromHex(vendor.authRequests.single())
        val le = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes 0 to 7 hold the send time in milliseconds, little-endian, taken between before and
        // this assertion.
        assertTrue(le.getLong(0) in before..System.currentTimeMillis())
        // Bytes 8 to 18 hold packet bytes 5 to 10 and 12 to 13, then 0, 2 and 35; packet byte 11
        // is left out.
        assertArrayEquals(packet.copyOfRange(5, 11) + packet.copyOfRange(12, 14) + byteArrayOf(0, 2, 35), block.copyOfRange(8, 19))
        // Bytes 19 to 22 hold a fixed little-endian int, and bytes 23 to 31 are zero.
        assertEquals(20241210, le.getInt(19))
        assertArrayEquals(ByteArray(9), block.copyOfRange(23, 32))
        assertEquals(activity.getString(R.string.notice_activation), ShadowToast.getTextOfLatestToast())
        assertFalse("refused: the dongle is disconnected", UsbTransport.getInstance().isConnected)
    }

    @Test
    fun aDongleNewerThanTheAppIsIncompatible() {
        // The first string is accepted, and the connection stays.
        dongle.sendReply(0, "20241221".toByteArray())
        settle()
        assertTrue(UsbTransport.getInstance().isConnected)
        dongle.sendReply(0, "20241222".toByteArray())
        // The second string, one higher in its last digit, is refused: the transport disconnects
        // and a toast shows.
        waitFor(5000) { !UsbTransport.getInstance().isConnected && ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.incompatible), ShadowToast.getTextOfLatestToast())
        assertFalse(UsbTransport.getInstance().isConnected)
        // USB is still followed: the dongle plugged in again is set up again
        dongle.unplug()
        dongle = DongleStandIn(activity.applicationContext).connect(5000)
        // start_work among the commands shows that the receiver still handles attaches.
        assertTrue("start_work" in dongle.commands)
    }

    @Test
    fun firmwareIsDownloadedCheckedAndSentOnlyWhenItsMd5Matches() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The external storage reads as mounted, and its StatFs shows 100000 blocks free, for code
        // that checks either.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000)
        val firmware = DongleFirmwareStandIn(dongle)
        val image = ByteArray(9000) { (it * 5).toByte() }
        val md5 = DongleFirmwareStandIn.md5(image)
        vendor.publish("fw/a.img", image)
        vendor.publish("fw/b.img", image)
        // b.img has 32 zeros where a.img has the image's md5 in its second field, so only b.img
        // fails the check.
        firmware.offered = listOf(
            DongleFirmwareStandIn.Firmware("a.img", md5, md5, "fw/a.img"),
            DongleFirmwareStandIn.Firmware("b.img", "0".repeat(32), md5, "fw/b.img")
        )
        activity.findViewById<android.view.View>(R.id.settingButton).performClick()
        // Each screen is built from the intent its predecessor started: launcher, settings, then
        // the update list.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        (settings.supportFragmentManager.findFragmentById(R.id.setting_frame) as SettingsFragment)
            .findPreference<Preference>("dongleUpdate")!!.performClick()
        val screen = Robolectric.buildActivity(DongleUpdateActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as UpdateAdapter
        waitFor(5000) { list.childCount == 2 }
        assertEquals(listOf("a.img", "b.img"), adapter.items.map { it.updateItem.name })

        button(list, 0).performClick()
        waitFor(5000) { adapter.items[0].state == DownloadState.SUCCESS }
        assertEquals(DownloadState.SUCCESS, adapter.items[0].state)
        // The firmware the dongle received equals the published image.
        assertArrayEquals(image, firmware.received)

        // Counts the update_ commands before the second click, so the check below sees only what
        // that click added.
        val sent = dongle.commands.count { it.startsWith("update_") }
        button(list, 1).performClick()
        waitFor(5000) { adapter.items[1].state == DownloadState.FAILED }
        settle()
        assertEquals(DownloadState.FAILED, adapter.items[1].state)
        assertEquals("nothing sent after a failed md5 check", sent, dongle.commands.count { it.startsWith("update_") })
    }

    /**
     * findViewHolderForAdapterPosition is non-null only for laid-out rows, hence the wait for two
     * children above.
     */
    private fun button(list: RecyclerView, position: Int): Button =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.btn_update)
}
