/*
 * Checks that AudioChunker gathers written bytes across writes into fixed chunks and emits each
 * chunk when it is full. Once stopped, it emits nothing: neither the kept remainder nor a later
 * whole chunk.
 */
package app.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioChunkerTest {

    @Test
    fun chunksAcrossWritesAndKeepsTheRest() {
        val chunks = ArrayList<ByteArray>()
        val chunker = AudioChunker(4) { chunks.add(it.copyOf()) }
        chunker.write(byteArrayOf(1, 2, 3), 3)
        // Only the first 7 bytes count; the two trailing zeros are ignored.
        chunker.write(byteArrayOf(4, 5, 6, 7, 8, 9, 10, 0, 0), 7)
        assertEquals(2, chunks.size)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), chunks[0])
        assertArrayEquals(byteArrayOf(5, 6, 7, 8), chunks[1])
        // 9 and 10 wait for the next write; after stop() they are never emitted.
        chunker.stop()
        chunker.write(byteArrayOf(11, 12), 2)
        assertEquals(2, chunks.size)
    }

    @Test
    fun aWholeChunkAfterStopIsNotEmitted() {
        val chunks = ArrayList<ByteArray>()
        val chunker = AudioChunker(4) { chunks.add(it) }
        chunker.stop()
        chunker.write(byteArrayOf(1, 2, 3, 4), 4)
        assertEquals(0, chunks.size)
    }
}
