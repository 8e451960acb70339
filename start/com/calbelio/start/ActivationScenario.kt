/*
 * Runs the activation flow in real time. A 16-byte auth packet gets its checksum from
 * ByteUtils.crc16 and is sent twice through the connected dongle. Each step prints the vendor's
 * recorded auth requests and the no-device status.
 */
package com.calbelio.start

import android.app.Activity
import com.calbelio.app.utils.ByteUtils
import com.calbelio.usb.UsbTransport
import org.robolectric.shadows.ShadowToast
import stubs.HostLooper
import stubs.server.VendorServerStandIn

/**
 * Dongle activation with the refusing vendor server stand-in: the dongle sends an auth packet
 * (reply 104) with a wrong checksum, which is dropped with no request; 3 s later one with a good
 * checksum: the no-device screen shows the activation notice (278), the auth request with `s`
 * reaches the server, the server refuses and the app shows the notice and disconnects the dongle.
 */
object ActivationScenario {
    fun run(activity: Activity) {
        val vendor = VendorServerStandIn()
        val dongle = FirmwareScenario.connect(activity)

        // Bytes 0-13 are filler. The crc16 over them goes into bytes 14 and 15, low byte first.
        val good = ByteArray(16) { (0x10 + it).toByte() }
        val sum = ByteUtils.crc16(good, 0, 14).toInt()
        good[14] = sum.toByte()
        good[15] = (sum shr 8).toByte()
        val bad = good.copyOf()
        // Flipping the lowest bit of the low checksum byte leaves every other byte equal, so only
        // the checksum fails.
        bad[14] = (bad[14].toInt() xor 1).toByte()

        val sentBad = System.currentTimeMillis()
        dongle.sendReply(104, bad)
        HostLooper.settle(1000)
        println("[auth packet, bad checksum] auth requests: ${vendor.authRequests.size}, status: ${CarPlayStart.statusText(activity)}")

        // Sleeps until 3.1 s after the bad packet was sent, so the 1 s settle already counts
        // toward it. maxOf keeps the sleep from going negative if that time has already passed.
        Thread.sleep(maxOf(0, sentBad + 3100 - System.currentTimeMillis()))
        dongle.sendReply(104, good)
        HostLooper.waitFor(5000) { vendor.authRequests.isNotEmpty() }
        println("[auth packet, good checksum] status: ${CarPlayStart.statusText(activity)}")
        val s = vendor.authRequests[0]
        val block = ByteUtils.fromHex(s)
        println("[auth request] s=$s (${block.size} bytes): bytes 8-15 ${ByteUtils.toHex(block, 8, 8)}, " +
                "16-18 ${ByteUtils.toHex(block, 16, 3)}, date code ${ByteUtils.toHex(block, 19, 4)}")
        HostLooper.waitFor(5000) { !UsbTransport.getInstance().isConnected && ShadowToast.getTextOfLatestToast() != null }
        println("[refused] toast: ${ShadowToast.getTextOfLatestToast()}, dongle link connected: ${UsbTransport.getInstance().isConnected}")
        HostLooper.settle(1000)
        println("[refused] status: ${CarPlayStart.statusText(activity)} / ${CarPlayStart.subText(activity)}")
    }
}
