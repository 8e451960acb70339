// Stand-in for the log feedback server (feedback.example/logFeedback): takes the app's multipart
// POST, keeps each uploaded file (field name, file name, bytes) and the form fields, and answers in
// plain text with what it received.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class LogFeedbackServerStandIn {
    class Upload(val field: String, val fileName: String, val bytes: ByteArray, val fields: Map<String, String>)

    val uploads = CopyOnWriteArrayList<Upload>()

    init {
        LocalServers.register("feedback.example") { handle(it) }
    }

    private fun handle(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (ex.requestMethod != "POST" || ex.requestURI.path != "/logFeedback" || boundary.isNullOrEmpty()) {
            reply(ex, 400, "expected a multipart POST to /logFeedback")
            return
        }
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the split unchanged.
        val body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        val fields = HashMap<String, String>()
        val files = ArrayList<Triple<String, String, ByteArray>>()
        for (part in body.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            // removeSuffix strips the CRLF that comes before the next boundary, so a file keeps
            // exactly the bytes that were sent.
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }
            if (disposition == null) {
                // The app's form fields travel as one url-encoded part without a disposition.
                for (pair in content.split('&').filter { it.contains('=') }) {
                    fields[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] =
                        URLDecoder.decode(pair.substringAfter('='), "UTF-8")
                }
                continue
            }
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (fileName == null) fields[name] = content
            else files.add(Triple(name, fileName, content.toByteArray(Charsets.ISO_8859_1)))
        }
        // Every upload shares one fields map, filled from the whole request, so form fields that
        // come after a file part still appear in its Upload.
        files.forEach { uploads.add(Upload(it.first, it.second, it.third, fields)) }
        if (files.isEmpty()) {
            reply(ex, 400, "no file received")
            return
        }
        reply(ex, 200, "received " + files.joinToString { "${it.second} (${it.third.size} bytes)" })
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        println("[feedback] $code $text")
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }
}
