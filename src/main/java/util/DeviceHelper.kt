/*
 * Answers the transport's per-head-unit USB questions: one from a stored boolean setting, one from
 * the device's USB class, and one by posting message 276 to AppHandler after a failed open.
 */
package util

import android.content.Context
import android.hardware.usb.UsbConstants
import com.calbelio.app.AppHandler
import com.calbelio.b.BaseApplication

/**
 * Head-unit USB quirks the transport asks about.
 */
object DeviceHelper {

    /** Whether one bulk read may exceed 16 KiB on this head unit (the "largeUsbRead" setting). */
    fun supportsLargeBulkRead(): Boolean =
        BaseApplication.getInstance().getBooleanSetting("largeUsbRead", false)

    /**
     * A dongle that shows itself as mass storage has to be switched into its dongle mode first.
     */
    fun needsModeSwitch(deviceClass: Int): Boolean = deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE

    /** openDevice fails without permission: the permission is asked for again (message 276). */
    fun handleOpenFailure(context: Context) {
        AppHandler.requireInstance().sendEmptyMessage(276)
    }
}
