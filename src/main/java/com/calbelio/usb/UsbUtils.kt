/*
 * Tracks the dongle over USB through one registered receiver and a live probe of the attached
 * devices. setup registers the receiver once and starts any dongle already plugged in. Attach
 * broadcasts and granted permissions go to App.sendUsbMessage. startUsb records the device in
 * AppState, then either requests permission, whose answer comes back to the same receiver, or
 * opens AufnDongle. release closes AufnDongle and unregisters, and the registered flag keeps the
 * two in step, so setup and release may be called repeatedly.
 */
package com.calbelio.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import app.state.AppState
import app.util.Logger
import app.util.SystemUtils
import com.calbelio.app.App
import com.calbelio.app.AppHandler
import com.calbelio.app.presenter.MainPresenter
import com.calbelio.b.BaseApplication

/**
 * Finds the dongle on USB: the receiver follows attach, detach and the permission answer; a
 * dongle with permission is handed to AufnDongle. Devices of another vendor are ignored; the
 * vendor's other products are reported as not matching (275 "insert").
 */
class UsbUtils private constructor() {

    companion object {
        /**
         * Action of the permission-answer broadcast: the PendingIntent built in startUsb carries
         * it, and the receiver's filter listens for it.
         */
        const val ACTION_USB_PERMISSION = "com.aufn.carplay.USB_PERMISSION"
        private val INSTANCE = UsbUtils()

        fun getInstance(): UsbUtils = INSTANCE
    }

    /**
     * True while the receiver is registered. It keeps setup from registering twice and release
     * from unregistering a receiver that is not registered, which Context.unregisterReceiver
     * rejects with an exception.
     */
    private var registered = false

    /**
     * Looked up on every use rather than kept.
     */
    private val usbManager: UsbManager
        get() = BaseApplication.getInstance().getSystemService(Context.USB_SERVICE) as UsbManager

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that carry no device are dropped.
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            Logger.debug("usb ${intent.action} ${device.vendorId} ${device.productId}")
            if (device.vendorId != AppState.instance.vendorId) return
            // A device of the right vendor that is not the dongle only raises 275 "insert" on
            // attach; its detach and permission broadcasts change nothing.
            if (!SystemUtils.isTargetUsbDevice(device)) {
                if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) MainPresenter.getInstance().sendEvent(275, "insert")
                return
            }
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> App.requireInstance().sendUsbMessage(device, 0)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // The dongle is closed before the device is cleared from AppState and the
                    // event is sent.
                    AufnDongle.getInstance().close()
                    AppState.instance.setUsbDevice(null)
                    MainPresenter.getInstance().sendEvent(275, "remove")
                }
                ACTION_USB_PERMISSION -> {
                    // A missing extra counts as refused.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        App.requireInstance().sendUsbMessage(device, 0)
                    } else {
                        AppHandler.requireInstance().sendEmptyMessage(276)
                    }
                }
            }
        }
    }

    /**
     * With registerReceiver the USB broadcasts are followed; a dongle already plugged in is
     * started.
     */
    fun setup(registerReceiver: Boolean) {
        if (registerReceiver && !registered) {
            val filter = IntentFilter()
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            filter.addAction(ACTION_USB_PERMISSION)
            // From API 33 registerReceiver takes an export flag; the filtered broadcasts come from
            // the system, so the receiver is registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BaseApplication.getInstance().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                BaseApplication.getInstance().registerReceiver(receiver, filter)
            }
            registered = true
        }
        // Runs even when registerReceiver is false, so a dongle attached before any broadcast was
        // followed is still picked up.
        val device = findDongle() ?: return
        App.requireInstance().sendUsbMessage(device, 0)
    }

    /** The dongle among the plugged-in USB devices, or null. */
    fun findDongle(): UsbDevice? = usbManager.deviceList.values.firstOrNull { SystemUtils.isTargetUsbDevice(it) }

    /** Asks for permission first (281); with it, the dongle is connected. */
    fun startUsb(device: UsbDevice) {
        // The device and mode are stored before the permission check, so they are already in
        // AppState while the answer is pending.
        AppState.instance.setUsbDevice(device)
        AppState.instance.setCurrentMode(1)
        if (!usbManager.hasPermission(device)) {
            MainPresenter.getInstance().sendEvent(281, "")
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(BaseApplication.getInstance().packageName)
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // broadcast, and the receiver reads both; setPackage keeps the broadcast inside this
            // app.
            val pi = PendingIntent.getBroadcast(BaseApplication.getInstance(), 0, intent, PendingIntent.FLAG_MUTABLE)
            usbManager.requestPermission(device, pi)
            return
        }
        AufnDongle.getInstance().open(usbManager, device)
    }

    /**
     * The dongle is closed first. Unregistering happens only once, and registered is cleared
     * before the call.
     */
    fun release() {
        AufnDongle.getInstance().close()
        if (registered) {
            registered = false
            BaseApplication.getInstance().unregisterReceiver(receiver)
        }
    }

    /**
     * Probes the live device list, so it is true as soon as no attached device passes
     * isTargetUsbDevice, whether or not a detach broadcast was handled.
     */
    fun isBoxRemoved(): Boolean = findDongle() == null
}
