/*
 * Static helpers for 16-bit little-endian PCM: converting between byte and sample arrays, widening
 * frames into four output slots, checking whether the microphone accepts a recording
 * configuration, and asking for a new pcm file path. AudioProcessor uses the two converters around
 * its WebRtc stages.
 */
package app.audio

import android.media.AudioRecord
import android.media.MediaRecorder

import app.util.SystemUtils

class AudioUtils {
    companion object {
        /**
         * Reads the low byte first, so bytes 0x34, 0x12 give 0x1234. Masking with 0xFF stops a
         * negative byte from sign-extending into the high bits.
         */
        private fun readShortLE(bytes: ByteArray, offset: Int): Short {
            val low = bytes[offset].toInt() and 0xFF
            val high = bytes[offset + 1].toInt() and 0xFF
            return ((high shl 8) or low).toShort()
        }

        /**
         * This is the inverse of readShortLE. toByte keeps only the low eight bits, so 0x1234 is
         * stored as 0x34 followed by 0x12.
         */
        private fun writeShortLE(bytes: ByteArray, offset: Int, value: Short) {
            bytes[offset + 1] = (value.toInt() shr 8).toByte()
            bytes[offset] = value.toByte()
        }

        /**
         * Each byte pair from the start of data up to bytesRead becomes one sample, so 320 bytes
         * give 160 samples.
         */
        fun toShorts(data:ByteArray, bytesRead:Int) : ShortArray {
            return ShortArray(bytesRead / 2).also { shorts ->
                var byteIdx = 0
                var shortIdx = 0
                while (byteIdx < bytesRead) {
                    shorts[shortIdx++] = readShortLE(data, byteIdx)
                    byteIdx += 2
                }
            }
        }

        /**
         * Here sampleCount counts samples taken from data, and the result holds two bytes per
         * sample.
         */
        fun toBytes(data:ShortArray, sampleCount:Int) : ByteArray{
            return ByteArray(sampleCount * 2).also { bytes ->
                var byteIdx = 0
                var shortIdx = 0
                while (shortIdx < sampleCount) {
                    writeShortLE(bytes, byteIdx, data[shortIdx++])
                    byteIdx += 2
                }
            }
        }

        // Without flip every input frame fills four output slots; with flip each pair of frames a, b fills them as a, a, b, b.
        fun expandChannels(inputPcm:ByteArray, channelCount:Int, flip:Boolean) : ByteArray{
            // channelCount is used as a byte width per frame. With flip each step takes a pair of
            // frames. Integer division drops a trailing partial frame or pair.
            val times = inputPcm.size / channelCount / (if (flip) 2 else 1)
            // The output is four times the input size without flip and twice it with flip. For
            // example, with channelCount 2 and flip off, the input a0 a1 b0 b1 yields 16 bytes: a0
            // a1 four times, then b0 b1 four times.
            val outputPcm = ByteArray(if(flip) inputPcm.size * 2 else inputPcm.size * 4)
            for (i in 0 until times) {
                val index = i * channelCount * (if (flip) 2 else 1)
                // Each step fills four frame-sized slots, so step i starts at byte i * 4 *
                // channelCount whether or not flip is on.
                val insertPos = i * 4 * channelCount
                System.arraycopy(inputPcm, index, outputPcm, insertPos, channelCount)
                if (!flip) {
                    System.arraycopy(inputPcm, index, outputPcm, insertPos + channelCount, channelCount)
                    System.arraycopy(inputPcm, index, outputPcm, insertPos + channelCount * 2, channelCount)
                    System.arraycopy(inputPcm, index, outputPcm, insertPos + channelCount * 3, channelCount)
                } else {
                    System.arraycopy(inputPcm, index + channelCount, outputPcm, insertPos + channelCount * 2, channelCount)
                    System.arraycopy(inputPcm, index, outputPcm, insertPos + channelCount, channelCount)
                    System.arraycopy(inputPcm, index + channelCount, outputPcm, insertPos + channelCount * 3, channelCount)
                }
            }
            return outputPcm
        }

        private fun minBufferSize(sampleRate:Int, channels:Int, format:Int): Int {
            return AudioRecord.getMinBufferSize(sampleRate, channels, format)
        }

        /**
         * Returns true unless a microphone AudioRecord built at the minimum buffer size reaches
         * STATE_INITIALIZED. getMinBufferSize returns a negative error code for rejected
         * parameters, and that skips the check entirely. The record is released as soon as its
         * state is read, and a failing release is ignored.
         */
        fun isUnsupported(sampleRate:Int, channels:Int, format:Int): Boolean {
            var unsupported = true
            val min = minBufferSize(sampleRate, channels, format)
            if (min > 0) {
                val audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate, channels, format, min
                )
                val state = audioRecord.state
                try {
                    audioRecord.release()
                } catch (_: Exception) {
                }
                if (state == AudioRecord.STATE_INITIALIZED) {
                    unsupported = false
                }
            }
            return unsupported
        }

        fun newPcmFilePath() : String{
            return SystemUtils.getFilePath("pcm")
        }
    }
}
