/*
 * Runs ffmpeg to encode a test pattern as an Annex-B H.264 stream, splits that stream into NAL
 * units, and groups them into access units, putting a 4-byte start code before each NAL unit.
 */
package stubs.dongle

/**
 * Stand-in for the phone's screen stream the dongle passes on: a small real H.264 clip made with
 * Debian's ffmpeg (libx264 baseline, SPS and PPS before every IDR, one IDR each `gop` frames), cut
 * into access units, one a video message as the dongle sends them, each NAL unit after a 4-byte
 * start code.
 */
object H264Clip {
    fun make(width: Int, height: Int, frames: Int, gop: Int): List<ByteArray> {
        val proc = ProcessBuilder(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=${width}x$height:rate=30",
            "-frames:v", "$frames", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-profile:v", "baseline",
            "-tune", "zerolatency", "-x264-params", "keyint=$gop:min-keyint=$gop:scenecut=0:repeat-headers=1",
            "-f", "h264", "pipe:1"
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val stream = proc.inputStream.readBytes()
        // This needs ffmpeg with libx264 on the PATH. Without it, start() throws an IOException
        // before this check is reached.
        check(proc.waitFor() == 0) { "ffmpeg failed" }
        val units = ArrayList<ByteArray>()
        var unit = java.io.ByteArrayOutputStream()
        var hasSlice = false
        for (nal in nalUnits(stream)) {
            val type = nal[0].toInt() and 0x1F
            // after a slice, the next picture's first slice (first_mb_in_slice 0, a leading 1 bit) or
            // what comes before one (SEI, SPS, PPS, AUD) opens the next unit
            val firstSlice = (type == 1 || type == 5) && nal[1].toInt() and 0x80 != 0
            if (hasSlice && (firstSlice || type in 6..9)) {
                units.add(unit.toByteArray())
                unit = java.io.ByteArrayOutputStream()
                hasSlice = false
            }
            unit.write(byteArrayOf(0, 0, 0, 1))
            unit.write(nal)
            hasSlice = hasSlice || type == 1 || type == 5
        }
        if (unit.size() > 0) units.add(unit.toByteArray())
        return units
    }

    /** The NAL units of an Annex-B stream, without their 3- or 4-byte start codes. */
    private fun nalUnits(s: ByteArray): List<ByteArray> {
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 2 < s.size) {
            if (s[i].toInt() == 0 && s[i + 1].toInt() == 0 && s[i + 2].toInt() == 1) {
                starts.add(i + 3)
                i += 3
            } else i++
        }
        return starts.mapIndexed { n, start ->
            var end = if (n + 1 < starts.size) starts[n + 1] - 3 else s.size
            if (n + 1 < starts.size && s[end - 1].toInt() == 0) end-- // 4-byte start code
            s.copyOfRange(start, end)
        }
    }
}
