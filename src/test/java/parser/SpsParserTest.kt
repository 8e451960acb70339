/*
 * Turns hex-encoded H.264 SPS NAL units into bytes, two hex digits per byte, and passes them to
 * SpsParser. It then checks that the x and y of the built result give the expected width and
 * height.
 */
package parser

import org.junit.Assert.assertEquals
import org.junit.Test

class SpsParserTest {
    private fun size(hex: String) = SpsParser().setData(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).build()

    @Test
    fun sizesFromSps() {
        // libx264 SPS: High profile (chroma fields, emulation prevention bytes, 1088 cropped to 1080),
        // Baseline (no chroma fields, no cropping), interlaced (frame_mbs_only_flag 0: map units are field pairs)
        size("67640028acd940780227e5c044000003000400000300f03c60c658").run { assertEquals(1920 to 1080, x to y) }
        size("6742c01fd900c83db0110000030001000003003c0f183248").run { assertEquals(800 to 480, x to y) }
        size("6764001eacd940b424d8088000000300800000190f8a14cb").run { assertEquals(720 to 576, x to y) }
    }
}
