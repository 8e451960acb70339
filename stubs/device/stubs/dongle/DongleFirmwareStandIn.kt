// Stand-in for the USB CarPlay dongle's firmware side, riding on DongleStandIn: it answers the
// app's "get_fv" with reply 105 (12 header bytes, zero here, then the JSON list of the firmware
// files it offers), collects the file the app sends ("update_data=" messages, then "update_end="
// with the checksum), checks the bytes' MD5 against that checksum and answers reply 107 with
// "success" or "failed".
package stubs.dongle

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

class DongleFirmwareStandIn(private val dongle: DongleStandIn) {
    class Firmware(val name: String, val md5: String, val md5Checksum: String, val fid: String)

    /** The firmware files offered in the answer to get_fv. */
    @Volatile
    var offered: List<Firmware> = emptyList()

    private val file = ByteArrayOutputStream()

    /** The last complete file the app sent, or null. */
    @Volatile
    var received: ByteArray? = null

    init {
        // This takes over DongleStandIn's single onCommand slot, so any handler set there before
        // this object is built stops running.
        dongle.onCommand = { name, msg -> onCommand(name, msg.payloadData!!.copyOf(msg.payloadLength)) }
    }

    private fun onCommand(name: String, payload: ByteArray) {
        when (name) {
            "get_fv" -> dongle.sendReply(105, ByteArray(12) + Gson().toJson(offered).toByteArray())
            "update_data" -> file.write(payload, "update_data=".length, payload.size - "update_data=".length)
            "update_end" -> {
                val bytes = file.toByteArray()
                file.reset()
                received = bytes
                val checksum = String(payload, "update_end=".length, payload.size - "update_end=".length)
                // The checksum is compared without regard to case, so lowercase hex from the app
                // matches the uppercase digest that md5 gives.
                val ok = md5(bytes).equals(checksum, true)
                println("dongle: firmware received, ${bytes.size} bytes, checksum ${if (ok) "matches" else "differs"}")
                dongle.sendReply(107, (if (ok) "success" else "failed").toByteArray())
            }
        }
    }

    companion object {
        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
    }
}
