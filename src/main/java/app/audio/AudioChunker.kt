package app.audio

class AudioChunker (private var chunkSize:Int, private var callback:(output:ByteArray) -> Unit) {

    private val buffer:ByteArray = ByteArray(chunkSize)
    private var filled = 0
    private var stopped = false

    // Collects input into chunkSize blocks and hands each full block to the callback.
    @Synchronized
    private fun writeChunks(input:ByteArray, len:Int, offset:Int) {
        // Before stop(), with nothing buffered and offset 0, a chunk-sized input goes to the
        // callback directly, without a copy.
        if (!stopped && filled == 0 && len - offset == chunkSize) {
            if(offset == 0)
                callback(input)
            else{
                System.arraycopy(input, offset, buffer, 0, len)
                callback(buffer)
            }
        } else {
            // The callback gets the shared buffer, which the next chunk overwrites, so it must use
            // or copy the data before returning.
            var pos = offset
            // After stop() no further chunks are emitted, and leftover bytes stay in buffer.
            while (!stopped) {
                val need = chunkSize - filled
                val avail = len - pos
                if (avail < need) {
                    System.arraycopy(input, pos, buffer, filled, avail)
                    filled += avail
                    break
                }
                System.arraycopy(input, pos, buffer, filled, need)
                if (!stopped)
                    callback(buffer)
                pos += need
                filled = 0
                if (pos >= len)
                    break
            }
        }
    }

    fun write(data: ByteArray, len:Int) {
        writeChunks(data, len, 0)
    }

    fun stop(){
        stopped = true
    }

}
