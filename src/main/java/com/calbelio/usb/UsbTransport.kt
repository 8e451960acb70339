/*
 * Holds one process-wide USB bulk link to a dongle and moves DongleMessage frames over it as a
 * header transfer followed by a payload transfer. connect opens the device and then takes one of
 * two paths. It either sends a mode-switch control request and closes the device, or it claims an
 * interface that has both an IN and an OUT endpoint. disconnect releases and clears that link.
 * Sends go through sendMessage, which needs the connected flag and all four link fields; a lock
 * keeps writes from overlapping, and heartbeats only try that lock. Failed transfers feed
 * errorCount, which successes reset and which can restart the app.
 */
package com.calbelio.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import app.callbacks.DataSource
import util.DeviceHelper
import app.util.Logger
import com.calbelio.b.BaseApplication
import dongle.DongleMessage
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class UsbTransport private constructor() : DataSource {
    /**
     * Set by connect on a claimed interface or by setConnected; sendMessage refuses to write while
     * it is false, but receive checks only isReady.
     */
    private var connected = false
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null
    /**
     * Set by sendHeartbeat; while it is true, each data send first resends the heartbeat.
     */
    private var lastSendFailed = false
    /**
     * Set by writeHeartbeat after a successful write and cleared by sendHeartbeat, which then
     * returns 0.
     */
    private var ackPending = false
    /**
     * Consecutive failure count; any successful send or receive sets it back to 0.
     */
    private var errorCount: Int = 0
    /**
     * Chunk buffer for payload reads; it grows to the largest chunk requested and never shrinks.
     */
    private var readBuffer = ByteArray(0x4000)

    private var heartbeatMsg: DongleMessage = DongleMessage()
    private val lock: Lock = ReentrantLock()

    /**
     * 单例模式创建单例对象
     */
    companion object {
        private var instance: UsbTransport? = null
        // Built when the companion is initialised; createInstance is synchronized and reuses
        // instance, so getInstance always returns this one object.
        private val INSTANCE: UsbTransport = createInstance()!!

        fun getInstance(): UsbTransport {
            return INSTANCE
        }

        @Synchronized
        private fun createInstance(): UsbTransport? {
            if (instance == null) {
                instance = UsbTransport()
            }
            return instance
        }
    }

    init {
        // heartbeatMsg is set up once. sendHeartbeat resends it and sendMessage may resend it
        // after a failure.
        heartbeatMsg.heartbeat()
    }

    /**
     * Errors 1 to 9 do nothing. From the 10th on, each error checks whether the box was removed
     * and restarts the app if so. The 1000th error is logged and resets the count to 0, and the
     * cycle starts again.
     */
    private fun countError() {
        errorCount++
        if (errorCount < 10) return

        if (UsbUtils.getInstance().isBoxRemoved()) {
            Logger.error("usb err,box removed but not received")
            BaseApplication.getInstance()
                .restartApp("use err,box removed but not received")
            return
        }

        if (errorCount < 1000) {
            return
        }

        Logger.warn("usb maybe can not communication,err times:1000")
        errorCount = 0
    }

    /**
     * The loop bound allows a single attempt with a 300 ms timeout, which returns the byte count
     * or a negative value; a null connection makes the !! throw, and callers catch that.
     */
    private fun bulkWrite(buf: ByteArray, size: Int): Int {
        var index = 0
        var ret = -1
        while (index < 0x01 && ret < 0) {
            ret = connection?.bulkTransfer(outEndpoint, buf, size, 300)!!
            index++
        }

        if (ret < 0) Logger.warn("send failed!")
        return ret
    }

    /**
     * A failure in either part counts an error and returns early, leaving ackPending as it was.
     */
    private fun writeHeartbeat(): Int {
        var ret = -1

        try {
            ret = bulkWrite(heartbeatMsg.headerData, heartbeatMsg.headLength)
            if (ret < 0) {
                countError()
                return ret
            }

            ret = bulkWrite(heartbeatMsg.payloadData!!, heartbeatMsg.payloadLength)
            if (ret < 0) {
                countError()
                return ret
            }

            errorCount = 0
        } catch (e: java.lang.Exception) {
            Logger.logException(e)
            countError()
        }
        // A successful send marks an ack as pending, which sendHeartbeat reports as 0.
        ackPending = ret >= 0
        return ret
    }

    /**
     * Returns the last bulk write result, or -1 for a null message, a disconnected link, a
     * heartbeat that finds the lock held, or a link that is not ready.
     */
    private fun sendMessage(msg: DongleMessage?): Int {
        var ret = -1
        if (msg == null) {
            Logger.error("sendUsbData msg is null")
            return -1
        } else if (!connected) {
            Logger.error("sendUsbData usb not connected!!")
            return -1
        } else if (msg.messageType == DongleMessage.MESSAGE_TYPE_HEARTBEAT) { // heartbeats are only sent when the lock is free
            // If a data send holds the lock, the heartbeat is skipped and -1 comes back instead of
            // waiting; this path does not check isReady.
            if (lock.tryLock()) {
                ret = writeHeartbeat()
                lock.unlock()
            }
            return ret
        }

        // Data sends wait for the lock, so one frame's header and payload writes never interleave
        // with another's.
        lock.lock()
        try {
            if (isReady) {
                if (lastSendFailed) {
                    // The header write below overwrites this result, and lastSendFailed stays set
                    // until the next sendHeartbeat.
                    ret = writeHeartbeat()
                }

                try {
                    ret = bulkWrite(msg.headerData, msg.headLength)
                    // The payload is written only after the header succeeded; a negative result
                    // here is returned without counting an error, while an exception does count
                    // one.
                    if (ret >= 0) ret = bulkWrite(msg.payloadData!!, msg.payloadLength)
                    if (ret >= 0) errorCount = 0
                } catch (e: java.lang.Exception) {
                    Logger.logException(e)
                    countError()
                }
                return ret
            }

            Logger.error("AUM_SUD usb not ready")
        } finally {
            lock.unlock()
        }
        return ret
    }

    /**
     * True only when the connection, the interface and both endpoints are set; it does not look at
     * connected.
     */
    private val isReady: Boolean
        get() = when {
            connection == null || usbInterface == null
                    || inEndpoint == null || outEndpoint == null -> false

            else -> true
        }

    /**
     * Returns 0 whenever ackPending is set, otherwise the send result; ackPending can also come
     * from the heartbeat that sendMessage resent before a data send.
     */
    override fun sendHeartbeat(): Int {
        val ret = sendMessage(heartbeatMsg)
        // Recorded before the ack check, so a failed heartbeat makes the next data send resend one
        // first.
        lastSendFailed = ret < 0

        if (ackPending) {
            ackPending = false
            return 0
        }
        return ret
    }

    /**
     * The write result is not returned; sendMessage checks readiness again under the lock.
     */
    override fun send(msg: DongleMessage?) {
        if (isReady) sendMessage(msg)
    }

    val isConnected: Boolean get() = connected

    /**
     * payloadData must have room for payloadLength bytes. The result is the last transfer's byte
     * count (the header's when the payload is empty), -1 when not ready or the header read fails,
     * and -2 when a payload read fails.
     */
    fun receive(receiveMsg: DongleMessage): Int {
        var ret = -1
        if (!isReady) return ret

        try {
            ret = connection!!.bulkTransfer(inEndpoint, receiveMsg.headerData, receiveMsg.headLength, 300)

            if (ret >= 0) {
                receiveMsg.decodeHeader()

                var read = receiveMsg.payloadLength
                var copyIndex = 0

                while (read > 0) {
                    // Reads are split into 16 KiB chunks unless large reads are supported
                    var tmpLen = 0x4000
                    // For a 40,000-byte payload without large-read support, full transfers would
                    // be 16,384, 16,384 and 7,232 bytes; with support on API 28 or later all
                    // 40,000 are requested at once.
                    if (read <= 0x4000 || DeviceHelper.supportsLargeBulkRead() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        tmpLen = read
                    }

                    if (readBuffer.size < tmpLen) readBuffer = ByteArray(tmpLen)
                    // A timeout of 0 waits without limit; a short read leaves the rest for the
                    // next pass, since read shrinks by the bytes actually received.
                    ret = connection!!.bulkTransfer(inEndpoint, readBuffer, tmpLen, 0)
                    if (ret < 0) {
                        Logger.error("read " + (receiveMsg.messageType - DongleMessage.MESSAGE_TYPE_CMD)
                                + " error,need:" + tmpLen + " ,ret: " + ret)
                        countError()
                        // -2 sets a payload failure apart from a header failure; the part of the
                        // payload copied so far stays in payloadData.
                        ret = -2
                        break
                    }

                    System.arraycopy(readBuffer, 0, receiveMsg.payloadData!!, copyIndex, ret)
                    read -= ret
                    copyIndex += ret
                }

                if (ret >= 0) errorCount = 0
                return ret
            }
        } catch (e: Exception) {
            Logger.logException(e)
            countError()
        }
        return ret
    }

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    /**
     * Synchronized so that two connects cannot race on the shared connection and endpoint fields.
     */
    @Synchronized
    fun connect(usbManager: UsbManager, device: UsbDevice): Boolean {
        connection = usbManager.openDevice(device)
        if (connection == null) {
            BaseApplication.getInstance().showMessage("open usb failed!")
            Logger.error("open usb device failed")
            DeviceHelper.handleOpenFailure(BaseApplication.getInstance())
            return false
        }

        // The control request is tried up to 3 times, 1 s apart. The connection is then closed and
        // true is returned whether or not the request succeeded, without setting connected.
        if (DeviceHelper.needsModeSwitch(device.deviceClass)) {
            try {
                var ret = 0
                var i = 0
                while (i < 3) {
                    // The overload with a buffer offset exists only from API 18, so older versions
                    // use the one without it.
                    ret = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        connection?.controlTransfer(0x40, 0xa7, 0, 0, null, 0, 0, 1000)!!
                    } else {
                        connection?.controlTransfer(0x40, 0xa7, 0, 0, null, 0, 0)!!
                    }
                    if (ret >= 0) break
                    SystemClock.sleep(1000L)
                    i++
                }

                Logger.debug("Change to dongle " + (ret >= 0))
                connection?.close()
                return true
            } catch (e: java.lang.Exception) {
                Logger.logException(e)
            }
            return true
        }


        // Endpoints found on an earlier interface are not cleared, and within an interface the
        // last OUT and last IN endpoint seen are kept.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            this.usbInterface = usbInterface
            try {
                // 枚举usb设备节点
                for (j in 0 until usbInterface!!.endpointCount) {
                    val endpoint = this.usbInterface!!.getEndpoint(j)
                    if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint
                    } else if (UsbConstants.USB_DIR_IN == endpoint.direction) {
                        inEndpoint = endpoint
                    }
                }

                if (outEndpoint != null && inEndpoint != null) {
                    if (connection != null) {
                        // Claims with force=true first, which may detach a kernel driver, then
                        // tries again without force.
                        if (connection!!.claimInterface(usbInterface, true)) {
                            Logger.debug("usb init success 1")
                            connected = true
                            return true
                        }
                        if (connection!!.claimInterface(usbInterface, false)) {
                            Logger.debug("usb init success 2")
                            connected = true
                            return true
                        }
                        Logger.error("usb connect failed")
                    }
                }
            } catch (e: java.lang.Exception) {
                Logger.error("usb节点访问异常：${e.message}")
                // An exception on any interface ends the search at once.
                connection?.close()
                return false
            }
        }

        // Failure paths close the connection but leave the interface and endpoint fields set;
        // disconnect clears them.
        connection?.close()
        Logger.error("usb connect failed")
        return false
    }

    /**
     * Clears connected first so sendMessage stops writing, releases the interface before closing,
     * and nulls every link field so isReady turns false.
     */
    fun disconnect() {
        connected = false
        if (connection != null) {
            if (usbInterface != null) {
                connection!!.releaseInterface(usbInterface)
            }
            connection!!.close()
        }
        connection = null
        usbInterface = null
        inEndpoint = null
        outEndpoint = null
    }

}
