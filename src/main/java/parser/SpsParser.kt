/*
 * Parses an H.264 SPS in two calls. setData strips the emulation prevention bytes into rbsp; build
 * then reads the fields bit by bit through bits, ue and se, which all advance the shared bitPos.
 * build resets bitPos itself, so it can be called again on the same data. Reading past the end of
 * rbsp throws ArrayIndexOutOfBoundsException.
 */
package parser

import app.event.Size

/**
 * Reads the picture width and height from an H.264 sequence parameter set (the NAL unit from its
 * header byte on, without the start code), as ITU-T H.264 section 7.3.2.1.1 lays it out.
 */
class SpsParser {
    /**
     * The unescaped SPS that bits reads from, and the next bit to read, counted from the most
     * significant bit of byte 0.
     */
    private var rbsp = ByteArray(0)
    private var bitPos = 0

    /**
     * Keeps the SPS with its emulation prevention bytes (the 03 in 00 00 03) taken out.
     */
    fun setData(data: ByteArray): SpsParser {
        val out = ArrayList<Byte>(data.size)
        var zeros = 0
        for (b in data) {
            // After two zero bytes a 03 is dropped and the zero count restarts, so 00 00 03 01
            // becomes 00 00 01.
            if (zeros >= 2 && b == 3.toByte()) {
                zeros = 0
                continue
            }
            zeros = if (b == 0.toByte()) zeros + 1 else 0
            out.add(b)
        }
        rbsp = out.toByteArray()
        bitPos = 0
        return this
    }

    /**
     * Walks the SPS fields up to the frame cropping and gives the displayed size: 16 pixels per
     * macroblock, map units doubled when frame_mbs_only_flag is 0, less the cropped edges.
     */
    fun build(): Size {
        // Skips the one-byte NAL header, so the first field read is profile_idc.
        bitPos = 8 // NAL header
        val profileIdc = bits(8)
        bits(16) // constraint flags, level_idc
        ue() // seq_parameter_set_id
        var chromaFormatIdc = 1
        var separateColourPlane = 0
        // Only these profiles carry chroma_format_idc and the fields after it. Every other profile
        // keeps 4:2:0 (value 1) and no separate colour planes.
        if (profileIdc in HIGH_PROFILES) {
            chromaFormatIdc = ue()
            if (chromaFormatIdc == 3) separateColourPlane = bits(1)
            ue() // bit_depth_luma_minus8
            ue() // bit_depth_chroma_minus8
            bits(1) // qpprime_y_zero_transform_bypass_flag
            if (bits(1) == 1) { // seq_scaling_matrix_present_flag
                // A present list is 4x4 (16 entries) for i below 6 and 8x8 (64 entries) from 6 on.
                for (i in 0 until if (chromaFormatIdc != 3) 8 else 12) {
                    if (bits(1) == 1) skipScalingList(if (i < 6) 16 else 64)
                }
            }
        }
        ue() // log2_max_frame_num_minus4
        // Type 2 has no further fields, so it has no branch.
        when (ue()) { // pic_order_cnt_type
            0 -> ue() // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                bits(1) // delta_pic_order_always_zero_flag
                se() // offset_for_non_ref_pic
                se() // offset_for_top_to_bottom_field
                repeat(ue()) { se() } // offset_for_ref_frame
            }
        }
        ue() // max_num_ref_frames
        bits(1) // gaps_in_frame_num_value_allowed_flag
        val widthInMbs = ue() + 1
        val heightInMapUnits = ue() + 1
        val frameMbsOnly = bits(1)
        if (frameMbsOnly == 0) bits(1) // mb_adaptive_frame_field_flag
        bits(1) // direct_8x8_inference_flag
        var cropLeft = 0
        var cropRight = 0
        var cropTop = 0
        var cropBottom = 0
        if (bits(1) == 1) { // frame_cropping_flag
            cropLeft = ue()
            cropRight = ue()
            cropTop = ue()
            cropBottom = ue()
        }
        // Crop units follow the chroma subsampling (4:2:0 halves both sides, 4:2:2 only the width).
        val chromaArrayType = if (separateColourPlane == 1) 0 else chromaFormatIdc
        val cropUnitX = if (chromaArrayType == 0 || chromaArrayType == 3) 1 else 2
        val cropUnitY = (2 - frameMbsOnly) * if (chromaArrayType == 1) 2 else 1
        // For 1920x1080 in 4:2:0 progressive, 120 macroblocks give 1920 and 68 map units give
        // 1088. A bottom crop of 4 times cropUnitY 2 takes off 8, leaving 1080.
        val width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight)
        // With frameMbsOnly 0, each map unit is a pair of fields, so the height is doubled, and
        // the vertical crop unit is doubled too.
        val height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom)
        return Size(width, height)
    }

    /**
     * Deltas are read only while next is nonzero, as the standard lays out, so the bit position
     * lands right after the list. Adding 256 before % 256 keeps the sum positive: last 8 and delta
     * -10 give 254.
     */
    private fun skipScalingList(size: Int) {
        var last = 8
        var next = 8
        for (j in 0 until size) {
            if (next != 0) next = (last + se() + 256) % 256
            if (next != 0) last = next
        }
    }

    /**
     * Reads n bits, most significant first, as one number; n of 0 reads nothing and gives 0.
     */
    private fun bits(n: Int): Int {
        var v = 0
        repeat(n) {
            val byte = rbsp[bitPos shr 3].toInt()
            v = (v shl 1) or ((byte shr (7 - (bitPos and 7))) and 1)
            bitPos++
        }
        return v
    }

    /** Unsigned exp-Golomb: n leading zero bits, a 1, then n bits. */
    private fun ue(): Int {
        var zeros = 0
        // For 00111, two zeros are counted, the 1 ends the loop, and bits(2) reads 3, so the
        // result is 3 + 3 = 6.
        while (bits(1) == 0) zeros++
        return (1 shl zeros) - 1 + bits(zeros)
    }

    /** Signed exp-Golomb: 1, 2, 3, 4... read as 1, -1, 2, -2... */
    private fun se(): Int {
        val k = ue()
        // A k of 6 is even and gives -3; a k of 5 is odd and gives 3.
        return if (k and 1 == 1) (k + 1) / 2 else -(k / 2)
    }

    companion object {
        /**
         * The profile_idc values whose SPS carries the chroma, bit depth and scaling matrix
         * fields.
         */
        private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)
    }
}
