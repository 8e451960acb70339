// Stand-in for the vendor server (vendor.example), reached through LocalServers: POST /auth is the
// dongle activation check and always refuses ({"code":1,"msg":"not activated"}), keeping the `s`
// of each request; GET /<fid> sends the firmware file published under that fid, 404 otherwise.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import stubs.server.LocalServers.send

class VendorServerStandIn {
    /** The `s` parameter of each auth request, in order. */
    val authRequests = CopyOnWriteArrayList<String>()
    private val files = ConcurrentHashMap<String, ByteArray>()

    init {
        LocalServers.register("vendor.example") { handle(it) }
    }

    fun publish(fid: String, bytes: ByteArray) {
        files[fid] = bytes
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        if (ex.requestMethod == "POST" && path == "auth") {
            val form = String(ex.requestBody.readBytes())
            val s = form.split('&').firstOrNull { it.startsWith("s=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8") }
            authRequests.add(s ?: "")
            println("[auth] s=$s -> refused")
            send(ex, 200, "{\"code\":1,\"msg\":\"not activated\"}".toByteArray())
            return
        }
        val file = files[path]
        if (file == null) send(ex, 404, ByteArray(0)) else send(ex, 200, file)
    }
}
