/*
 * Gathers incoming PCM into a fixed-size input block and passes each full block to a
 * NativeConvertor set up by init, then hands the converted bytes to the callback. init must
 * succeed before write, because write dereferences the buffer and the convertor unchecked.
 */
package app.audio

import com.calbelio.app.decoder.convertor.NativeConvertor
import com.calbelio.b.BaseApplication

class Resampler {
    private var convertor: NativeConvertor? = null
    private var inBuffer:ByteArray? = null
    private var outBuffer:ByteArray? = null
    private var callback: ((outData: ByteArray, len: Int) -> Unit)? = null
    private var inOffset = 0

    /**
     * Allows 1024 bytes per input channel, doubled when flag is non-zero, so 2 channels with flag
     * 1 give 4096.
     */
    private fun calcBufferSize(flag:Int, channels:Int) : Int{
        var size = 1024 * channels
        if(flag != 0)
            size *= 2
        return size
    }

    fun release(){
        callback = null
        convertor?.let {
            if(it.isLoaded()){
                try{
                    it.reset()
                    it.release()
                }catch (e:Exception){e.printStackTrace()}
            }
        }
        convertor = null
    }

    fun write(audioData: ByteArray, audioDataSize: Int){
        var start = 0
        var len = audioDataSize
        while (len > 0) {
            // A chunk that exactly fills the remaining space takes the else branch, so a full
            // block is converted without waiting for the next write.
            if (len < inBuffer!!.size - inOffset) {
                System.arraycopy(audioData, start, inBuffer!!, inOffset, len)
                inOffset += len
                len = 0
            } else {
                System.arraycopy(audioData, start, inBuffer!!, inOffset, inBuffer!!.size - inOffset)
                convertor!!.apply {
                    decodeChunk(inBuffer!!, inBuffer!!.size)
                    val tempLen = getOutputLength()
                    if (tempLen > 0) {
                        if (outBuffer != null) {
                            if (outBuffer!!.size < tempLen)
                                // outBuffer only grows and is otherwise reused. The callback
                                // receives that shared array together with tempSize, and the next
                                // block overwrites it.
                                outBuffer = ByteArray(tempLen)
                        } else
                            outBuffer = ByteArray(tempLen)
                        val tempSize = decode(outBuffer!!)
                        if (tempSize > 0)
                            callback?.invoke(outBuffer!!, tempSize)
                    }
                }
                // This must run before inOffset is reset. For example, with a 2048-byte block
                // already holding 1500 bytes, a 1000-byte write copies 548, converts, and leaves
                // 452 for the next pass.
                start += inBuffer!!.size - inOffset
                len = audioDataSize - start
                inOffset = 0
            }
        }
    }

    fun init(inSampleRate:Int, inChannels:Int, outSampleRate:Int, outChannels:Int, quality:Int, flag:Int,
             callback: ((outData: ByteArray, len: Int) -> Unit)?) : Int{
        this.callback = callback
        convertor = NativeConvertor()
        if(!convertor!!.isLoaded()){
            BaseApplication.Companion.getInstance().showMessage("load resample failed")
            return -1
        }
        inBuffer = ByteArray(calcBufferSize(flag, inChannels))
        convertor!!.configure(inSampleRate, inChannels, outSampleRate, outChannels, quality, flag)
        return 1
    }
}
