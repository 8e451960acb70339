/*
 * Robolectric tests of the audio paths. They cover dongle AUDIO messages through AudioPlayer to an
 * AudioTrack with the focus handling, and the microphone path from a shadowed AudioRecord through
 * MicRecorder to a DataSource. They also check the Resampler's output rate, AudioProcessor's gain
 * and fallbacks, and AudioUtils.expandChannels. Shadow listeners capture the bytes each test
 * checks. tearDown clears the shadows' static state, so one test's source or listener does not
 * reach the next.
 */
package app.audio

import android.media.AudioManager
import android.media.AudioTrack
import app.callbacks.DataSource
import com.calbelio.app.Controller
import com.calbelio.usb.UsbUtils
import com.ecarx.sdk.mediacenter.MediaCenterAPI
import dongle.DongleMessage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.dongle.DongleStandIn
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioChainTest {

    /** 16-bit little-endian mono sine of [hz] at [rate]. */
    private fun tone(hz: Int, rate: Int, samples: Int, amplitude: Int): ByteArray {
        // Each sample is amplitude times sin(2π·hz·i/rate), rounded; 441 samples of 440 Hz at
        // 44100 Hz hold 4.4 cycles.
        val s = ShortArray(samples) { (amplitude * sin(2 * Math.PI * hz * it / rate)).roundToInt().toShort() }
        return AudioUtils.toBytes(s, samples)
    }

    /**
     * Counts sign changes between neighbours; zero counts as positive.
     */
    private fun crossings(s: ShortArray) = (1 until s.size).count { (s[it - 1] < 0) != (s[it] < 0) }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.resetTest()
    }

    @Test
    fun playsInboundAudioMessages() {
        val written = ArrayList<Byte>()
        var rate = 0
        // Collects every byte written to any AudioTrack, and the sample rate of the last write.
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, data: ByteArray, format ->
            written.addAll(data.toList()); rate = format.sampleRate
        }
        val pcm = tone(440, 44100, 441, 8000)
        val msg = monoMessage(pcm)
        AudioPlayer.getInstance().play(msg)
        // after a permanent focus loss the next message asks for the focus again
        val request = audio().lastAudioFocusRequest
        // The permanent loss is delivered through the listener of the request AudioPlayer made.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        AudioPlayer.getInstance().play(msg)
        assertNotSame(request, audio().lastAudioFocusRequest)
        AudioPlayer.getInstance().releaseAudioFocus()
        // Both messages reach the track byte for byte, the one before the loss and the one after
        // it.
        assertArrayEquals(pcm + pcm, written.toByteArray())
        assertEquals(44100, rate)
    }

    @Test
    fun unplugStopsTheMicrophoneAndGivesBackTheFocus() {
        // Releases whatever an earlier test set up, ignoring any exception, before setup(true).
        runCatching { UsbUtils.getInstance().release() }
        UsbUtils.getInstance().setup(true)
        val dongle = DongleStandIn(RuntimeEnvironment.getApplication()).connect()
        AudioPlayer.getInstance().play(monoMessage(ByteArray(4)))
        MicRecorder.getInstance().setSpeech(1)
        Controller.getInstance().setMainAudio(true)
        dongle.unplug()
        // No thread named mic may be left after the unplug.
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "mic" })
        // The focus is abandoned with the same listener the last request used.
        assertSame(audio().lastAudioFocusRequest.listener, audio().lastAbandonedAudioFocusListener)
        // the media center is told of the pause, and a later play pushes the source type it announces
        val center = MediaCenterAPI.get(RuntimeEnvironment.getApplication())
        assertEquals("source 6: status 0, source 6", center.shown())
        // Turning main audio on again changes the reported status from 0 to 1.
        Controller.getInstance().setMainAudio(true)
        assertEquals("source 6: status 1, source 6", center.shown())
    }

    /** An AUDIO message from the dongle: 44.1 kHz mono 16-bit [pcm]. */
    private fun monoMessage(pcm: ByteArray): DongleMessage {
        val msg = DongleMessage()
        msg.messageChannels = 1
        msg.messageRate = 44100
        msg.messageBitPerSample = 16
        msg.setPayload(pcm, pcm.size)
        return msg
    }

    private fun audio() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))

    @Test
    fun sendsMicrophoneChunksWhileSpeechIsOn() {
        // One second of tone at the dongle rate, which the source below replays in a loop.
        val source = tone(500, MicRecorder.DONGLE_RATE, MicRecorder.DONGLE_RATE, 3000)
        var pos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // Each read hands over at most 100 bytes, so a 320-byte payload spans several
                    // reads; pos runs on across reads.
                    val n = minOf(size, 100)
                    for (i in 0 until n) audioData[offset + i] = source[pos++ % source.size]
                    return n
                }
            }
        }
        val sent = java.util.concurrent.LinkedBlockingQueue<DongleMessage>()
        val mic = MicRecorder(object : DataSource {
            override fun sendHeartbeat() = 0
            override fun send(dongleMessage: DongleMessage) { sent.add(dongleMessage) }
        })
        mic.setSpeech(1)
        // Waits up to 5 s for the first message; if none comes, the !! fails the test.
        val first = sent.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!
        mic.setSpeech(0)
        assertEquals(DongleMessage.MESSAGE_TYPE_AUDIO, first.messageType)
        // 320 bytes are 160 16-bit samples.
        assertEquals(320, first.payloadLength)
        // 10 ms of a 500 Hz tone holds 10 zero crossings, whatever gain was applied.
        assertTrue(abs(crossings(AudioUtils.toShorts(first.payloadData!!, 320)) - 10) <= 1)
    }

    @Test
    fun resamplesToTheOutputRate() {
        val resampler = Resampler()
        val out = java.io.ByteArrayOutputStream()
        // 48 kHz mono goes in and 16 kHz mono comes out. The lambda gathers every converted block,
        // and init must return 1.
        assertEquals(1, resampler.init(48000, 1, 16000, 1, 0, 0) { data, len -> out.write(data, 0, len) })
        val input = tone(1000, 48000, 48000, 10000)
        // Writes 10 ms slices of 960 bytes: 100 writes for the 96000 input bytes.
        for (i in input.indices step 960) resampler.write(input.copyOfRange(i, i + 960), 960)
        resampler.release()
        // Whole 1024-byte blocks are converted: 93 of them, 47616 samples, a third of them out.
        val samples = AudioUtils.toShorts(out.toByteArray(), out.size())
        // 15872 samples at 16 kHz last 0.992 s, which is 992 cycles of 1000 Hz at two crossings
        // each.
        assertEquals(15872, samples.size)
        // 1000 Hz over 15872 samples at 16 kHz is about 1984 zero crossings.
        assertTrue(abs(crossings(samples) - 1984) <= 2)
    }

    @Test
    fun processingGainsVoiceAndLeavesSilence() {
        val processor = AudioProcessor()
        // The six arguments are passed as they stand; the flags set differ between the tests
        // below.
        processor.configure(false, true, true, false, 16000, 1)
        val voice = tone(1000, 16000, 160, 1000)
        val out = AudioUtils.toShorts(processor.process(null, voice), 320)
        // A tone of amplitude 1000 must come out with a peak above 5000.
        assertTrue(out.maxOf { abs(it.toInt()) } > 5000)
        val quiet = tone(1000, 16000, 160, 5)
        // A tone of amplitude 5 comes back as the very same array, not as a processed copy.
        assertSame(quiet, processor.process(null, quiet))
    }

    @Test
    fun failedEnginesLeaveAudioUnchanged() {
        val processor = AudioProcessor()
        // No engine takes 44.1 kHz, so each constructor fails and process skips them all.
        processor.configure(true, true, true, true, 44100, 1)
        val voice = tone(1000, 44100, 441, 1000)
        assertArrayEquals(voice, processor.process(null, voice))
        val unconfigured = AudioProcessor()
        // An AudioProcessor that was never configured returns its input array itself.
        assertSame(voice, unconfigured.process(null, voice))
    }

    @Test
    fun echoCancellationStaysOffAfterAFailedCall() {
        val processor = AudioProcessor()
        processor.configure(false, false, false, true, 16000, 1)
        val voice = tone(1000, 16000, 160, 1000)
        // A 20 ms far end does not fit the 10 ms frame: cancellation fails once and is turned off.
        processor.process(tone(1000, 16000, 320, 1000), voice)
        // After the failure, even a far end of matching length leaves the voice unchanged.
        assertArrayEquals(voice, processor.process(voice, voice))
    }

    @Test
    fun expandChannelsWithFlipTakesFramesInPairs() {
        val pcm = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        // Eight bytes are four 16-bit samples; each is written twice, so the 8 bytes become 16.
        assertArrayEquals(byteArrayOf(1, 2, 1, 2, 3, 4, 3, 4, 5, 6, 5, 6, 7, 8, 7, 8),
            AudioUtils.expandChannels(pcm, 2, true))
    }
}
