// Stand-in wiring for the USB CarPlay dongle: Robolectric's USB connection shadow writes every
// bulk transfer to one pipe; this one hands OUT transfers to the plugged-in DongleStandIn and
// answers IN transfers from it. Registered in src/test/resources/robolectric.properties.
package stubs.dongle

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowDongleConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val dongle = DongleStandIn.current
        if (dongle == null) {
            // With no dongle current, every transfer fails with -1. The 50 ms pause keeps a
            // polling read loop from spinning.
            Thread.sleep(50)
            return -1
        }
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) return dongle.write(buffer, offset, length)
        val tmp = ByteArray(length)
        val n = dongle.read(tmp, length, timeout)
        if (n > 0) System.arraycopy(tmp, 0, buffer, offset, n)
        return n
    }
}
