/*
 * Checks that readStreamBytes returns every byte of a GZIP stream. That stream's reads may return
 * fewer bytes than asked for, so only reading to the end yields all 5000.
 */
package app.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class FileUtilsTest {
    @Test
    fun readStreamBytesReadsACompressedStreamWhole() {
        val data = ByteArray(5000) { (it % 7).toByte() }
        // use closes the GZIPOutputStream, which writes its trailer, before the bytes are taken.
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(data) } }.toByteArray()
        assertArrayEquals(data, FileUtils.readStreamBytes(GZIPInputStream(ByteArrayInputStream(zipped))))
    }
}
