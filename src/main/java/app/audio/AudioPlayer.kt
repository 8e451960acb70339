/*
 * Keeps one AudioTrack playing the PCM payloads of dongle audio messages. The synchronized play
 * method and the focus listener share the track's format fields and the focused flag. play asks
 * for focus when it is not held, reopens the track when the message's channels, rate or bits
 * differ from the stored ones, and then writes the payload. The listener reports each focus change
 * back to the dongle through UsbTransport.
 */
package app.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import app.util.Logger
import com.calbelio.b.BaseApplication
import com.calbelio.usb.UsbTransport
import dongle.DongleMessage

/**
 * Plays the phone's audio that the dongle sends as AUDIO messages. The track is made for the
 * channels, rate and bits in the message header and made again when they change. The first
 * message takes the head unit's audio focus; losing or regaining it is told to the dongle
 * (release_audio_focus / get_audio_focus), and releaseAudioFocus gives it back.
 */
class AudioPlayer private constructor() {
    private var track: AudioTrack? = null
    private var channels = 0
    private var rate = 0
    private var bits = 0
    private var focused = false

    companion object {
        private val INSTANCE = AudioPlayer()

        fun getInstance(): AudioPlayer {
            return INSTANCE
        }
    }

    /**
     * Every change other than AUDIOFOCUS_GAIN sends a release message, transient losses included.
     * Only a permanent loss clears focused, so that the next play asks for focus again.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        Logger.debug("audio focus $change")
        val msg = DongleMessage()
        if (change == AudioManager.AUDIOFOCUS_GAIN) msg.getAudioFocus() else msg.releaseAudioFocus()
        if (change == AudioManager.AUDIOFOCUS_LOSS) focused = false
        UsbTransport.getInstance().send(msg)
    }

    private fun audioManager(): AudioManager =
        BaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Releases any previous track before building one for the message's format. Only 1 channel
     * selects mono and only 8 bits selects 8-bit PCM, so a header of 2 ch, 44100 Hz, 24 bit opens
     * as stereo 16-bit. The buffer is the platform minimum for that format, and the track is
     * already playing when the first write arrives.
     */
    private fun open(msg: DongleMessage) {
        track?.release()
        channels = msg.messageChannels
        rate = msg.messageRate
        bits = msg.messageBitPerSample
        val channelMask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val encoding = if (bits == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
        val size = AudioTrack.getMinBufferSize(rate, channelMask, encoding)
        Logger.debug("audio track $rate Hz, $channels ch, $bits bit")
        track = AudioTrack(AudioManager.STREAM_MUSIC, rate, channelMask, encoding, size, AudioTrack.MODE_STREAM)
        track!!.play()
    }

    @Synchronized
    fun play(msg: DongleMessage) {
        // A message without a payload is ignored before focus or the track are touched.
        val data = msg.payloadData ?: return
        if (!focused) {
            @Suppress("DEPRECATION")
            focused = audioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
        // A change in any one header value rebuilds the track, e.g. 48000 to 44100 Hz. The stored
        // fields change only inside open, so they always describe the current track.
        if (track == null || msg.messageChannels != channels || msg.messageRate != rate
            || msg.messageBitPerSample != bits) open(msg)
        // Writes payloadLength bytes from the start of the payload into the streaming track.
        track!!.write(data, 0, msg.payloadLength)
    }

    @Synchronized
    fun releaseAudioFocus() {
        // Does nothing when focus was never granted or was already lost.
        if (!focused) return
        @Suppress("DEPRECATION")
        audioManager().abandonAudioFocus(focusListener)
        focused = false
    }
}
