/*
 * Runs on real threads with advance = false and feeds generated sine tones in both directions,
 * reading them back through Robolectric's audio shadows. The one status array is resent whole each
 * time a field changes, so later sends keep the earlier fields. Both directions check their tone
 * by counting sign changes: two per cycle, divided by the duration in seconds.
 */
package com.calbelio.start

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import app.audio.AudioUtils
import dongle.DongleMessage
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.HostLooper.waitFor
import stubs.dongle.DongleStandIn

/**
 * Both audio directions through the dongle. The phone plugged into the dongle starts its main
 * audio and the dongle sends a 1 kHz tone as AUDIO messages, which the app plays through
 * AudioTrack (Robolectric's shadow reports what was written). Then the phone's speech starts:
 * the app records the microphone (Robolectric's AudioRecord source supplies a 500 Hz tone in real
 * time) and sends it to the dongle as "record value" messages until the dongle is unplugged, which
 * stops the microphone and gives the audio focus back.
 */
object AudioScenario {
    /**
     * 48000 / 50 gives 960 frames per message, so each AUDIO message holds 20 ms.
     */
    private const val PLAY_RATE = 48000

    fun run(activity: Activity) {
        val context = activity.applicationContext
        val dongle = DongleStandIn(context).connect(5000, advance = false)
        dongle.sendState(7)
        waitFor(5000, advance = false) { "carplay_start" in dongle.commands }
        println("[audio] dongle connected, phone plugged in")

        // Status fields: 3 = main audio (onMainAudioChanged), 4 and 5 = speech (onSpeechChanged), 7 = state code.
        val status = intArrayOf(0, 0, 1, 0, 0, 0, 7)
        dongle.sendStatus(status)

        val played = ByteArrayOutputStream()
        var format = ""
        // The listener runs on the audio thread, so played and format are only touched under
        // played's lock, and the waits below read them the same way.
        ShadowAudioTrack.addAudioDataListener { _, data, f ->
            synchronized(played) {
                played.write(data)
                format = "${f.sampleRate} Hz, ${f.channelCount} ch"
            }
        }
        // 10 messages of 20 ms, 16-bit stereo: a 1 kHz tone on both channels.
        val frames = PLAY_RATE / 50
        val sent = ByteArrayOutputStream()
        for (m in 0 until 10) {
            val pcm = ByteArray(frames * 4)
            for (i in 0 until frames) {
                // The phase counts frames across messages (m * frames + i), so the tone continues
                // with no jump between messages. The amplitude 8000 fits in 16 bits and is stored
                // low byte first.
                val s = (8000 * sin(2 * Math.PI * 1000 * (m * frames + i) / PLAY_RATE)).roundToInt()
                for (ch in 0 until 2) {
                    pcm[i * 4 + ch * 2] = s.toByte()
                    pcm[i * 4 + ch * 2 + 1] = (s shr 8).toByte()
                }
            }
            dongle.sendAudio(2, PLAY_RATE, 16, pcm)
            sent.write(pcm)
        }
        println("[audio] dongle sent ${sent.size()} bytes of a 1000 Hz tone, $PLAY_RATE Hz stereo 16-bit")
        waitFor(5000, advance = false) { synchronized(played) { played.size() >= sent.size() } }
        val bytes = synchronized(played) { played.toByteArray() }
        // Samples interleave left and right, and even indexes are the left channel. Example: 10
        // messages of 960 frames give 9600 left samples, and 1 kHz over 0.2 s gives about 400
        // crossings, so 400 / 2 * 48000 / 9600 = 1000 Hz.
        val left = AudioUtils.toShorts(bytes, bytes.size).filterIndexed { i, _ -> i % 2 == 0 }.toShortArray()
        println("[audio] AudioTrack got ${bytes.size} bytes ($format), tone " +
            "${crossings(left) / 2 * PLAY_RATE / left.size.coerceAtLeast(1)} Hz, same bytes as sent: ${bytes.contentEquals(sent.toByteArray())}")
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        println("[audio] app holds audio focus: " +
            (Shadows.shadowOf(audioManager).lastAudioFocusRequest?.durationHint == AudioManager.AUDIOFOCUS_GAIN))

        // The microphone: a 500 Hz tone from AudioRecord's source, paced like a real recorder.
        ShadowAudioRecord.setSourceProvider { record ->
            var n = 0
            // n lives outside the read, so the phase carries over from one read to the next. Each
            // read sleeps for the time its samples last, samples * 1000 / rate ms; for example,
            // 320 samples at a rate of 16000 take 20 ms.
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    val samples = size / 2
                    Thread.sleep(samples * 1000L / record.sampleRate)
                    for (i in 0 until samples) {
                        val s = (3000 * sin(2 * Math.PI * 500 * n++ / record.sampleRate)).roundToInt()
                        audioData[offset + i * 2] = s.toByte()
                        audioData[offset + i * 2 + 1] = (s shr 8).toByte()
                    }
                    return samples * 2
                }
            }
        }
        status[3] = 1
        status[4] = 1
        dongle.sendStatus(status)
        // At least 20 mic messages must arrive before the unplug, so the unplug happens while
        // recording is under way.
        waitFor(5000, advance = false) { dongle.micFromApp.size >= 20 }
        // the dongle is unplugged while the phone plays and talks
        dongle.unplug()
        // Copied under the list's own lock before iterating, the same lock the other readers of
        // micFromApp use.
        val mic = synchronized(dongle.micFromApp) { dongle.micFromApp.toList() }
        val pcm = ByteArrayOutputStream()
        mic.forEach { pcm.write(it.payloadData!!, 0, it.payloadLength) }
        val samples = AudioUtils.toShorts(pcm.toByteArray(), pcm.size())
        val rate = mic.firstOrNull()?.messageRate ?: 0
        println("[audio] dongle got ${mic.size} mic chunks, sizes ${mic.map { it.payloadLength }.toSet()}, " +
            "type AUDIO: ${mic.all { it.messageType == DongleMessage.MESSAGE_TYPE_AUDIO }}, $rate Hz, " +
            "tone ${if (samples.isEmpty()) 0 else crossings(samples) / 2 * rate / samples.size} Hz")
        // Recording counts as still running if any live thread is named mic.
        println("[audio] after the unplug: mic recording: ${Thread.getAllStackTraces().keys.any { it.name == "mic" }}, " +
            "audio focus given back: ${Shadows.shadowOf(audioManager).lastAbandonedAudioFocusListener != null}")
        ShadowAudioRecord.clearSource()
    }

    /**
     * Counts adjacent sample pairs whose sign differs; zero counts as non-negative.
     */
    private fun crossings(s: ShortArray) = (1 until s.size).count { (s[it - 1] < 0) != (s[it] < 0) }
}
