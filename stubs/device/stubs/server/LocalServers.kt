// Stand-in host for the app's vendor servers (update, log feedback): one plain HTTP server on
// 127.0.0.1 that the JVM's http proxy properties point at, so every plain-http request OkHttp makes
// (http://app.vendor.example/..., http://feedback.example/...) arrives here and goes to the
// stand-in registered for its host name. Unknown hosts get 502.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

object LocalServers {
    private var server: HttpServer? = null
    private val hosts = ConcurrentHashMap<String, HttpHandler>()

    @Synchronized
    fun register(host: String, handler: HttpHandler) {
        hosts[host] = handler
        val running = server
        // A later registration reuses the running server and only re-points the proxy, which also
        // undoes an earlier unreachable().
        if (running != null) {
            pointProxyAt(running.address.port)
            return
        }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            // A proxied request carries the absolute URL, so the host is in the request URI.
            val host = ex.requestURI.host ?: ex.requestHeaders.getFirst("Host")?.substringBefore(':')
            val h = hosts[host]
            println("[server] ${ex.requestMethod} ${ex.requestURI}")
            if (h == null) {
                ex.sendResponseHeaders(502, -1)
                ex.close()
            } else {
                h.handle(ex)
            }
        }
        s.start()
        server = s
        pointProxyAt(s.address.port)
    }

    /** Answers a stand-in's request: [code] with [body] (none when empty), then closes the exchange. */
    fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    /** Points the JVM's http proxy properties at the local server. */
    fun pointProxyAt(port: Int) {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    /** Points the http proxy at a port nothing listens on: every request fails to connect. */
    fun unreachable() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "1")
    }
}
