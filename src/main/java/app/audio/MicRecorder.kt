/*
 * Runs a background capture thread whose lifetime follows the phone's speech state. setSpeech
 * starts the thread on a nonzero value; on zero it clears the volatile running flag and joins the
 * thread. The thread reads 16-bit mono microphone audio in 10 ms blocks and passes each block
 * through the chunker and the processor, and through the resampler at the fallback rate. send
 * wraps each resulting block in a message headed 1 ch, 16000 Hz, 16 bit and hands it to the
 * transport.
 */
package app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import app.callbacks.DataSource
import app.util.Logger
import com.calbelio.usb.UsbTransport
import dongle.DongleMessage

/**
 * Records the head unit's microphone while the phone asks for it (speech) and sends it to the
 * dongle as "record value" messages: AudioRecord → AudioChunker (10 ms blocks) → AudioProcessor
 * → Resampler when the recorder cannot run at the dongle's rate → DongleMessage.setPayload.
 */
class MicRecorder(private val sender: DataSource) {
    private var thread: Thread? = null
    @Volatile
    private var running = false

    companion object {
        /** The dongle takes 16 kHz mono 16-bit; 48 kHz is recorded and resampled where 16 kHz is not offered. */
        const val DONGLE_RATE = 16000
        private const val FALLBACK_RATE = 48000

        private val INSTANCE = MicRecorder(UsbTransport.getInstance())

        fun getInstance(): MicRecorder {
            return INSTANCE
        }
    }

    /** Recording runs while the phone's speech state is nonzero. */
    @Synchronized
    fun setSpeech(speech: Int) {
        // A repeated nonzero value while running starts no second thread, and a repeated zero
        // while stopped does nothing.
        if (speech != 0 && !running) {
            running = true
            thread = Thread({ record() }, "mic").apply { start() }
        } else if (speech == 0 && running) {
            running = false
            // Joining waits until the loop sees running false and finishes releasing the recorder,
            // so the next start does not overlap an old capture.
            thread?.join()
            thread = null
        }
    }

    private fun send(data: ByteArray, len: Int) {
        val msg = DongleMessage()
        msg.messageChannels = 1
        msg.messageRate = DONGLE_RATE
        msg.messageBitPerSample = 16
        // The payload is a fresh copy of the first len bytes, so the caller's buffer can be reused
        // once send returns.
        msg.setPayload(data.copyOf(len), len)
        sender.send(msg)
    }

    private fun record() {
        // Uses the dongle rate unless AudioUtils reports it unsupported for mono 16-bit; otherwise
        // records at 48000 Hz.
        val rate = if (AudioUtils.isUnsupported(DONGLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
            FALLBACK_RATE else DONGLE_RATE
        // Bytes in 10 ms of mono 16-bit audio: 16000 / 100 * 2 = 320, or 48000 / 100 * 2 = 960 at
        // the fallback rate.
        val chunkSize = rate / 100 * 2
        val processor = AudioProcessor()
        processor.configure(false, true, true, false, rate, 1)
        var resampler: Resampler? = null
        if (rate != DONGLE_RATE) {
            resampler = Resampler()
            // A resampler whose init does not return 1 is dropped. The lambda passed to init sends
            // each converted block.
            if (resampler.init(rate, 1, DONGLE_RATE, 1, 0, 0) { out, len -> send(out, len) } != 1) resampler = null
        }
        val chunker = AudioChunker(chunkSize) { chunk ->
            val out = processor.process(null, chunk)
            // At the fallback rate with no resampler, neither branch runs and processed blocks are
            // not sent.
            if (resampler != null) resampler.write(out, out.size) else if (rate == DONGLE_RATE) send(out, out.size)
        }
        // The recorder buffer holds at least four chunks: at 16000 Hz that is 4 × 320 = 1280
        // bytes, unless the platform minimum is larger.
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT), chunkSize * 4)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        Logger.debug("mic start $rate Hz")
        recorder.startRecording()
        val buffer = ByteArray(chunkSize)
        while (running) {
            // A negative result is an error code and ends the capture. Otherwise the bytes read,
            // which may be fewer than a chunk, go to the chunker.
            val read = recorder.read(buffer, 0, buffer.size)
            if (read < 0) {
                Logger.error("mic read failed $read")
                break
            }
            chunker.write(buffer, read)
        }
        // Runs on both exits from the loop. The chunker is stopped before the processor and
        // resampler it feeds are released.
        chunker.stop()
        recorder.stop()
        recorder.release()
        processor.release()
        resampler?.release()
        Logger.debug("mic stop")
    }
}
