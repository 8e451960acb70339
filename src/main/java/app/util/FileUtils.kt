/*
 * Provides static file helpers: deleting a single plain file, hashing a file with MD5 into
 * uppercase hex, and reading a whole stream into a byte array while always closing it.
 */
package app.util

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

class FileUtils {

    companion object {
        fun deleteFile(file: File?): Boolean {
            // True when the file is absent or is a plain file that was deleted; null, a directory
            // or a failed delete give false.
            return file != null && (!file.exists() || file.isFile && file.delete())

            // Ignore directory even it is not empty
        }

        fun computeMd5(path: String?): String {
            // Compute MD5
            val digest = MessageDigest.getInstance("MD5")
            // Reads 1024 bytes at a time; open and read errors, including the one a null path
            // raises, propagate to the caller.
            FileInputStream(path).use { inputStream ->
                var read: Int
                val byteArray = ByteArray(1024)
                read = inputStream.read(byteArray)
                while (read != -1) {
                    digest.update(byteArray, 0, read)
                    read = inputStream.read(byteArray)
                }
            }

            val bytes = digest.digest()

            // Convert digested bytes to String
            val builder = StringBuilder()
            for (byte in bytes) {
                // Each byte becomes two uppercase hex digits, so an MD5 result is always 32
                // characters.
                builder.append(String.format("%02X", byte))
            }

            return builder.toString()
        }

        fun readStreamBytes(stream: InputStream): ByteArray? {
            var result: ByteArray? = null

            // Any IOException, FileNotFoundException included, makes this return null, and the
            // finally block closes the stream on both paths.
            try {
                result = stream.readBytes()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return null
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } finally {
                try {
                    stream.close()
                } catch (e: IOException) {
                    // close failures are ignored
                }

            }

            return result
        }
    }
}
