// Stand-in for the head unit's hardware H.264 decoder behind MediaCodec: Robolectric's MediaCodec
// has no codec of its own, so this one, installed for video/avc, passes each access unit through
// to its output and counts it; there is no hardware here to decode with.
package stubs.display

import android.media.MediaFormat
import org.robolectric.shadows.ShadowMediaCodec

object HeadUnitVideoDecoder {
    /** The access units that went through since the last install or reset. */
    @Volatile
    var accessUnits = 0

    /** Installs the decoder; a run calls it before the app creates its MediaCodec. */
    fun install() {
        accessUnits = 0
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 18, 1 shl 18) { input, output ->
            accessUnits++
            output.put(input)
        })
    }
}
