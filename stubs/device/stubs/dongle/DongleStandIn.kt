// Stand-in for the USB CarPlay dongle (a device): it is plugged into Robolectric's UsbManager and
// speaks DongleMessage's framing over the USB connection (ShadowDongleConnection). It logs each
// command the app sends, answers the version and Bluetooth-name queries with its own identity,
// and sends what a test or scenario tells it to: status packets, insert/remove codes, messages.
package stubs.dongle

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import dongle.DongleMessage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import stubs.HostLooper

class DongleStandIn(
    private val context: Context,
    val btName: String = "CarPlay-5A3C",
    val swVersion: String = "V2.1.0 Dec 10 2024",
    private val vendorId: Int = 0x0525,
    private val productId: Int = 0xA4A5
) {
    companion object {
        /** The dongle on the bus; the connection shadow talks to it. */
        @Volatile
        var current: DongleStandIn? = null
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var device: UsbDevice? = null
    private val toApp = LinkedBlockingQueue<ByteArray>()
    private var chunk: ByteArray? = null
    private var chunkOffset = 0
    private var incoming: DongleMessage? = null
    private var incomingRead = 0
    private val status = IntArray(7)

    /** The commands the app sent, in order. */
    val fromApp: MutableList<DongleMessage> = java.util.Collections.synchronizedList(ArrayList())

    /** The microphone audio ("record value" messages) the app sent, in order. */
    val micFromApp: MutableList<DongleMessage> = java.util.Collections.synchronizedList(ArrayList())

    /** Called with each command the app sends (its name and message), e.g. by DongleFirmwareStandIn. */
    var onCommand: ((String, DongleMessage) -> Unit)? = null

    /** The name of each command the app sent, in order. */
    val commands: List<String>
        get() = synchronized(fromApp) { fromApp.map { commandName(it) } }

    /** Attaches the dongle to the UsbManager and sends the system's attach broadcast. */
    fun plugIn(): UsbDevice {
        val endpoints = arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        )
        val usbInterface = UsbInterface(0, 0, "dongle", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        usbInterface.setEndpoints(endpoints)
        val configuration = UsbConfiguration(1, "dongle", 0x80, 250)
        configuration.setInterfaces(arrayOf(usbInterface))
        val dev = UsbDevice.Builder(
            "/dev/bus/usb/001/002", vendorId, productId, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
            "stand-in", "CarPlay dongle", "1.0", arrayOf(configuration), "0001",
            false, false, false, false, false
        ).build(object : IUsbSerialReader.Default() {
            override fun getSerial(packageName: String?): String = "0001"
        })
        device = dev
        // Only one dongle can be current. A second plugIn replaces the first, and every
        // connection's transfers then reach the new one.
        current = this
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(dev, false)
        println("dongle: plugged in ${dev.deviceName} vendor 0x${Integer.toHexString(vendorId)} product 0x${Integer.toHexString(productId)}")
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev))
        return dev
    }

    /**
     * Plugs the dongle in, grants the USB permission the app asks for and waits until the app has
     * set the dongle up (its "start_work" command); each wait as HostLooper.waitFor's.
     */
    fun connect(timeoutMs: Long = 3000, advance: Boolean = true): DongleStandIn {
        plugIn()
        HostLooper.waitFor(timeoutMs, advance) { ShadowUsbPermission.isAsked() }
        ShadowUsbPermission.answer(context, true)
        HostLooper.waitFor(timeoutMs, advance) { "start_work" in commands }
        return this
    }

    /** The phone on the dongle (status field 2) projects: state 4, then 3. */
    fun startProjection() {
        sendStatus(intArrayOf(0, 1, 0, 0, 0, 0, 4))
        sendStatus(intArrayOf(0, 1, 0, 0, 0, 0, 3))
    }

    /** Detaches the dongle: reads fail from now on and the detach broadcast is delivered. */
    fun unplug() {
        val dev = device ?: return
        Shadows.shadowOf(usbManager).removeUsbDevice(dev)
        current = null
        device = null
        println("dongle: unplugged")
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev))
        // The system delivers the detach at once; a dongle left open would fail its heartbeats.
        ShadowLooper.idleMainLooper()
    }

    /** One message from the dongle: header, then payload. */
    fun sendToApp(type: Int, payload: ByteArray) {
        val msg = DongleMessage()
        msg.setMessage(type, payload)
        enqueue(msg)
    }

    /** An AUDIO message: PCM with its channels, rate and bits in the header. */
    fun sendAudio(channels: Int, rate: Int, bits: Int, pcm: ByteArray) {
        val msg = DongleMessage()
        msg.messageChannels = channels
        msg.messageRate = rate
        msg.messageBitPerSample = bits
        msg.setMessage(DongleMessage.MESSAGE_TYPE_AUDIO, pcm)
        enqueue(msg)
    }

    /** A reply (CMD) with its code, e.g. 101 with the version. */
    fun sendReply(code: Int, data: ByteArray) {
        val msg = DongleMessage()
        msg.setReply(code, data)
        println("dongle -> reply $code ${String(data)}")
        enqueue(msg)
    }

    /** A status packet of up to seven little-endian ints; the seventh is the state code. */
    fun sendStatus(fields: IntArray) {
        val data = ByteArray(fields.size * 4)
        for (i in fields.indices) for (b in 0 until 4) data[i * 4 + b] = (fields[i] shr (8 * b) and 0xFF).toByte()
        println("dongle -> status ${fields.joinToString(",")}")
        sendToApp(DongleMessage.MESSAGE_TYPE_STATUS, data)
    }

    /** State code in the status packet: 7 phone on USB, 64 phone over Bluetooth, 8 phone removed. */
    fun sendState(code: Int) {
        status[6] = code
        sendStatus(status.copyOf())
    }

    private fun enqueue(msg: DongleMessage) {
        toApp.put(msg.headerData.copyOf())
        if (msg.payloadLength > 0) toApp.put(msg.payloadData!!.copyOf(msg.payloadLength))
    }

    /** Bulk IN: the next bytes for the app, or -1 when nothing came within the timeout. */
    fun read(buffer: ByteArray, length: Int, timeout: Int): Int {
        var c = chunk
        if (c == null) {
            // A timeout of 0 polls for one second and then returns -1. Android's bulkTransfer
            // treats 0 as waiting without limit.
            c = if (timeout > 0) toApp.poll(timeout.toLong(), TimeUnit.MILLISECONDS) else toApp.poll(1, TimeUnit.SECONDS)
            if (c == null) return -1
            chunk = c
            chunkOffset = 0
        }
        val n = minOf(length, c.size - chunkOffset)
        System.arraycopy(c, chunkOffset, buffer, 0, n)
        chunkOffset += n
        if (chunkOffset == c.size) chunk = null
        return n
    }

    /** Bulk OUT: a header, then its payload. */
    @Synchronized
    fun write(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val msg = incoming
        if (msg == null) {
            val m = DongleMessage()
            System.arraycopy(buffer, offset, m.headerData, 0, m.headLength)
            m.decodeHeader()
            if (m.payloadLength == 0) received(m) else {
                incoming = m
                incomingRead = 0
            }
        } else {
            System.arraycopy(buffer, offset, msg.payloadData!!, incomingRead, length)
            incomingRead += length
            if (incomingRead >= msg.payloadLength) {
                incoming = null
                received(msg)
            }
        }
        return length
    }

    private fun received(msg: DongleMessage) {
        if (msg.messageType == DongleMessage.MESSAGE_TYPE_AUDIO) {
            micFromApp.add(msg)
            println("dongle <- record value ${msg.payloadLength} bytes, ${msg.messageRate} Hz")
        }
        if (msg.messageType != DongleMessage.MESSAGE_TYPE_CMD) return
        fromApp.add(msg)
        val name = commandName(msg)
        println("dongle <- $name")
        when (name) {
            "get_sw_ver" -> sendReply(101, swVersion.toByteArray())
            "get_bt_name" -> sendReply(100, btName.toByteArray())
        }
        onCommand?.invoke(name, msg)
    }

    /** The command's name: its leading letters and underscores. */
    fun commandName(msg: DongleMessage): String {
        val data = msg.payloadData ?: return ""
        val sb = StringBuilder()
        for (i in 0 until msg.payloadLength) {
            val c = data[i].toInt().toChar()
            if (c !in 'a'..'z' && c != '_') break
            sb.append(c)
        }
        return sb.toString()
    }
}
