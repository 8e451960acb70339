/*
 * Checks that two commands issued one after the other on the same DongleMessage each leave exactly
 * their own bytes in payloadData up to payloadLength, read as ISO-8859-1 so that each byte becomes
 * one char.
 */
package dongle

import org.junit.Assert.assertEquals
import org.junit.Test

class DongleMessageTest {
    private fun payload(msg: DongleMessage) = String(msg.payloadData!!, 0, msg.payloadLength, Charsets.ISO_8859_1)

    @Test
    fun commandsOnAReusedMessageCarryExactlyTheirPayload() {
        val msg = DongleMessage()
        msg.hideScreen()
        assertEquals("hide_screen", payload(msg))
        // the message holds the 64-byte buffer of the command before
        msg.sendRawData("touch", ByteArray(60) { 1 })
        assertEquals("touch" + "\u0001".repeat(60), payload(msg))
    }
}
