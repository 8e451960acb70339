// Stand-in for Android's USB permission dialog: UsbManager.requestPermission is kept (with the
// app's PendingIntent) until the user's answer is given with answer(); the answer grants or
// refuses the permission and sends the app's PendingIntent as the system does.
// Registered in src/test/resources/robolectric.properties.
package stubs.dongle

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.Shadows
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowUsbPermission : ShadowUsbManager() {

    companion object {
        @Volatile
        private var request: Pair<UsbDevice, PendingIntent>? = null

        fun isAsked(): Boolean = request != null

        fun answer(context: Context, granted: Boolean) {
            val (device, intent) = request ?: return
            request = null
            println("usb permission dialog: ${if (granted) "granted" else "refused"}")
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            if (granted) Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
            intent.send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        }
    }

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        println("usb permission dialog: asked for ${device.deviceName}")
        // Only the latest request is kept. A second request before answer replaces the first,
        // whose PendingIntent is then never sent.
        request = device to pi
    }
}
