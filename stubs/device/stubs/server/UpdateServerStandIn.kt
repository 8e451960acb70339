// Stand-in for the app update server (app.vendor.example): GET /version/<appKey> answers the
// version JSON of the release published for that app key ({"code":0,"data":{versionCode,
// versionName,updateMessage}}, or code 1 when none is published); GET /download/<appKey> sends that
// release's APK bytes.
package stubs.server

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import stubs.server.LocalServers.send

class UpdateServerStandIn {
    class Release(val versionCode: Int, val versionName: String, val updateMessage: String, val apk: ByteArray)

    private val releases = ConcurrentHashMap<String, Release>()

    init {
        LocalServers.register("app.vendor.example") { handle(it) }
    }

    fun publish(appKey: String, release: Release) {
        releases[appKey] = release
    }

    private fun handle(ex: HttpExchange) {
        val parts = ex.requestURI.path.trim('/').split('/')
        val release = if (parts.size == 2) releases[parts[1]] else null
        when {
            parts[0] == "version" -> {
                val json = JsonObject()
                json.addProperty("code", if (release == null) 1 else 0)
                if (release != null) {
                    val data = JsonObject()
                    data.addProperty("versionCode", release.versionCode)
                    data.addProperty("versionName", release.versionName)
                    data.addProperty("updateMessage", release.updateMessage)
                    json.add("data", data)
                }
                send(ex, 200, json.toString().toByteArray())
            }
            parts[0] == "download" && release != null -> send(ex, 200, release.apk)
            else -> send(ex, 404, ByteArray(0))
        }
    }
}
