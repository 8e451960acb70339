/*
 * A short-lived entry activity with no screen of its own. It takes the USB device from the intent,
 * hands a matching dongle to App and opens the main screen, and it finishes in every case.
 */
package com.calbelio.app.activity

import android.app.Activity
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import app.util.Logger
import app.util.SystemUtils
import com.calbelio.app.App

/**
 * Opened by the system when the dongle is plugged in (USB_DEVICE_ATTACHED, device in
 * UsbManager.EXTRA_DEVICE) or by App.startUsbActivity ("device"): the dongle is started and the
 * main screen shown.
 */
class UsbActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<UsbDevice>("device")
            ?: intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        Logger.debug("usb activity ${device?.deviceName}")
        if (SystemUtils.isTargetUsbDevice(device)) {
            App.requireInstance().sendUsbMessage(device, 0)
            App.requireInstance().startMainActivity("usb attached", false)
        }
        finish()
    }
}
