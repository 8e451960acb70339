/*
 * Builds and parses the frames exchanged with the dongle: a 28-byte little-endian header followed
 * by payloadLength payload bytes. To send, a builder method writes an ASCII command name and any
 * little-endian parameters into the reused payloadData buffer from index 0, sets payloadLength and
 * messageType, then calls encodeHeader so headerData matches. To receive, the caller copies the 28
 * header bytes into headerData and calls decodeHeader, which fills the fields and allocates
 * payloadData of the decoded length for the payload bytes. One instance holds one frame at a time,
 * so each build or decode overwrites the previous frame's state.
 */
package dongle

import app.util.Logger

/**
 * Holds no locks, and every builder and decodeHeader rewrites the same fields and buffers, so the
 * frame it holds is whichever call ran last.
 */
class DongleMessage {
    /**
     * Written into header bytes 0–3 by encodeHeader and read back by decodeHeader; compared
     * against the MESSAGE_TYPE constants to choose whether bytes 4–23 are used.
     */
    var messageType = 0
    /**
     * Count of meaningful bytes in payloadData, stored in header bytes 24–27; the array may be
     * longer, since builders reuse a buffer of 64 or more bytes.
     */
    var payloadLength = 0
        private set
    /**
     * Reused across builders: each method writes from index 0 and only replaces the array when it
     * is null or, in a few methods, too small, so bytes past payloadLength can keep leftovers from
     * earlier commands.
     */
    var payloadData: ByteArray? = null
        private set
    /**
     * messageChannels through messageExtra occupy header bytes 4–23 in that order, four bytes
     * each; they are only encoded for AUDIO frames and only decoded for AUDIO and VIDEO frames.
     */
    var messageChannels = 0
    var messageRate = 0
    var messageBitPerSample = 0
    private var messagePid = 0
    var messageExtra = 0
    /**
     * Filled by encodeHeader before sending, or by the caller with received bytes before
     * decodeHeader; headLength states its size.
     */
    val headerData = ByteArray(28)
    val headLength = 28
    /**
     * Only read by toString, to show which command built the frame.
     */
    private var cmdDesc: String? = null

    companion object {
        const val MESSAGE_TYPE_CMD: Int = -1437226411
        const val MESSAGE_TYPE_AUDIO: Int = -1437226407
        const val MESSAGE_TYPE_HEARTBEAT: Int = -1437226406

        // What the dongle sends comes in the same framing: the 28-byte header, then payloadLength
        // bytes. A CMD payload is the reply code (little-endian int) and its data; VIDEO carries
        // H.264, STATUS the status packet's little-endian ints, STATE the Galdera state payload.
        const val MESSAGE_TYPE_VIDEO: Int = -1437226410
        const val MESSAGE_TYPE_STATUS: Int = -1437226409
        const val MESSAGE_TYPE_STATE: Int = -1437226408
    }

    /**
     * Writes every int little-endian, low byte first; for example, payloadLength 13 gives bytes
     * 24–27 = 13, 0, 0, 0.
     */
    private fun encodeHeader() {
        val header = headerData

        // MessageType
        header[0] = (messageType and 0xFF).toByte()
        header[1] = (messageType shr 8 and 0xFF).toByte()
        header[2] = (messageType shr 16 and 0xFF).toByte()
        header[3] = (messageType shr 24 and 0xFF).toByte()

        // Only AUDIO frames carry the format fields; for a CMD or HEARTBEAT header these 20 bytes
        // are not touched and keep whatever headerData held before.
        if (this.messageType == MESSAGE_TYPE_AUDIO) {
            header[4] = (messageChannels and 0xFF).toByte()
            header[5] = (messageChannels shr 8 and 0xFF).toByte()
            header[6] = (messageChannels shr 16 and 0xFF).toByte()
            header[7] = (messageChannels shr 24 and 0xFF).toByte()

            header[8] = (messageRate and 0xFF).toByte()
            header[9] = (messageRate shr 8 and 0xFF).toByte()
            header[10] = (messageRate shr 16 and 0xFF).toByte()
            header[11] = (messageRate shr 24 and 0xFF).toByte()

            header[12] = (messageBitPerSample and 0xFF).toByte()
            header[13] = (messageBitPerSample shr 8 and 0xFF).toByte()
            header[14] = (messageBitPerSample shr 16 and 0xFF).toByte()
            header[15] = (messageBitPerSample shr 24 and 0xFF).toByte()

            header[16] = (messagePid and 0xFF).toByte()
            header[17] = (messagePid shr 8 and 0xFF).toByte()
            header[18] = (messagePid shr 16 and 0xFF).toByte()
            header[19] = (messagePid shr 24 and 0xFF).toByte()

            header[20] = (messageExtra and 0xFF).toByte()
            header[21] = (messageExtra shr 8 and 0xFF).toByte()
            header[22] = (messageExtra shr 16 and 0xFF).toByte()
            header[23] = (messageExtra shr 24 and 0xFF).toByte()
        }

        // PayloadLength
        header[24] = (payloadLength and 0xFF).toByte()
        header[25] = (payloadLength shr 8 and 0xFF).toByte()
        header[26] = (payloadLength shr 16 and 0xFF).toByte()
        header[27] = (payloadLength shr 24 and 0xFF).toByte()
    }

    /**
     * Same pattern as every plain command: allocate a 64-byte buffer on first use, write the
     * name's chars as bytes, set payloadLength to the name length (23 here) and encode the header.
     * There are no parameters, so the payload is just the name.
     */
    fun checkWifiModuleIsOn() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "check_wifi_module_is_on"
        payloadLength = s.length

        messageType = MESSAGE_TYPE_CMD
        // Each char keeps only its low 8 bits through toByte, so names go out as single bytes with
        // no terminator; the length lives in the header instead.
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with a 15-byte payload and no parameters.
     */
    fun getAudioFocus() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "get_audio_focus"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with an 11-byte payload; the Unit? return type carries nothing, since it
     * always returns Unit.
     */
    fun getBtName(): Unit? {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "get_bt_name"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
        return Unit
    }

    /**
     * Plain command; the payload is the 6 bytes of the name.
     */
    fun getFv() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "get_fv"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command; the payload is the 7 bytes of the name.
     */
    fun getLog() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "get_log"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with a 10-byte payload; always returns Unit.
     */
    fun getSwVer(): Unit? {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "get_sw_ver"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
        return Unit
    }

    /**
     * Header-only frame: type HEARTBEAT with payloadLength 0, so nothing is written into
     * payloadData even though the buffer is allocated; the name only goes to cmdDesc.
     */
    fun heartbeat() {
        if (payloadData == null) payloadData = ByteArray(64)

        val s = "heartbeat"
        payloadLength = 0

        messageType = MESSAGE_TYPE_HEARTBEAT

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with a 9-byte payload.
     */
    fun keyFrame() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "key_frame"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with a 19-byte payload.
     */
    fun releaseAudioFocus() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "release_audio_focus"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Payload is the 18-byte name followed by VID, PID and size as three 16-bit little-endian
     * values, 24 bytes in all; each value keeps only its low 16 bits, so a VID of 0x12345 is sent
     * as 0x45, 0x23.
     */
    fun reportHid(VID: Int, PID: Int, size: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "carplay_report_hid"

        // payloadLength starts at 0 and is advanced by the name length, so the parameter offsets
        // below begin right after the name, at index 18.
        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        payloadLength += s.length

        data[payloadLength] = (VID and 0xFF).toByte()
        data[payloadLength + 1] = (VID shr 8 and 0xFF).toByte()
        data[payloadLength + 2] = (PID and 0xFF).toByte()
        data[payloadLength + 3] = (PID shr 8 and 0xFF).toByte()
        data[payloadLength + 4] = (size and 0xFF).toByte()
        data[payloadLength + 5] = (size shr 8 and 0xFF).toByte()


        payloadLength += 6

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Precondition: headerData already holds the 28 received header bytes. Reads the fields back
     * little-endian and, for a positive length, replaces payloadData with a fresh array of exactly
     * that size for the caller to fill; for zero or a negative length (top bit set), payloadData
     * is left as it was.
     */
    fun decodeHeader() {
        val header = headerData

        // MessageType
        messageType = 0
        messageType = messageType or (header[0].toInt() and 0xFF)
        // toInt sign-extends each byte, so the mask after the shift drops the extra ones: byte
        // 0xAA at index 1 gives 0xFFFFFFAA shl 8 = 0xFFFFAA00, masked to 0x0000AA00. The top byte
        // needs no mask because shl 24 pushes the sign bits out.
        messageType = messageType or (header[1].toInt() shl 8 and 0xFFFF)
        messageType = messageType or (header[2].toInt() shl 16 and 0xFFFFFF)
        messageType = messageType or (header[3].toInt() shl 24)

        // VIDEO headers share the AUDIO layout of bytes 4–23, so their values land in the same
        // audio-named fields; for every other type these fields keep their previous values.
        if (messageType == MESSAGE_TYPE_AUDIO || messageType == MESSAGE_TYPE_VIDEO) {
            messageChannels = 0
            messageChannels = messageChannels or (header[4].toInt() and 0xFF)
            messageChannels = messageChannels or (header[5].toInt() shl 8 and 0xFFFF)
            messageChannels = messageChannels or (header[6].toInt() shl 16 and 0xFFFFFF)
            messageChannels = messageChannels or (header[7].toInt() shl 24)

            messageRate = 0
            messageRate = messageRate or (header[8].toInt() and 0xFF)
            messageRate = messageRate or (header[9].toInt() shl 8 and 0xFFFF)
            messageRate = messageRate or (header[10].toInt() shl 16 and 0xFFFFFF)
            messageRate = messageRate or (header[11].toInt() shl 24)

            messageBitPerSample = 0
            messageBitPerSample = messageBitPerSample or (header[12].toInt() and 0xFF)
            messageBitPerSample = messageBitPerSample or (header[13].toInt() shl 8 and 0xFFFF)
            messageBitPerSample = messageBitPerSample or (header[14].toInt() shl 16 and 0xFFFFFF)
            messageBitPerSample = messageBitPerSample or (header[15].toInt() shl 24)


            messagePid = 0
            messagePid = messagePid or (header[16].toInt() and 0xFF)
            messagePid = messagePid or (header[17].toInt() shl 8 and 0xFFFF)
            messagePid = messagePid or (header[18].toInt() shl 16 and 0xFFFFFF)
            messagePid = messagePid or (header[19].toInt() shl 24)

            messageExtra = 0
            messageExtra = messageExtra or (header[20].toInt() and 0xFF)
            messageExtra = messageExtra or (header[21].toInt() shl 8 and 0xFFFF)
            messageExtra = messageExtra or (header[22].toInt() shl 16 and 0xFFFFFF)
            messageExtra = messageExtra or (header[23].toInt() shl 24)
        }

        // PayloadLength
        payloadLength = 0
        payloadLength = payloadLength or (header[24].toInt() and 0xFF)
        payloadLength = payloadLength or (header[25].toInt() shl 8 and 0xFFFF)
        payloadLength = payloadLength or (header[26].toInt() shl 16 and 0xFFFFFF)
        payloadLength = payloadLength or (header[27].toInt() shl 24)

        val len = payloadLength
        if (len > 0) {
            // A very large decoded length can ask for more memory than the heap has; the error is
            // logged and payloadLength forced to 0 so the caller reads no payload, while
            // payloadData keeps its previous array.
            try {
                payloadData = ByteArray(len)
            } catch (e: OutOfMemoryError) {
                Logger.logException(e)
                payloadLength = 0
            }
        }
    }


    /**
     * Zeroes the numeric fields only; payloadData, headerData and cmdDesc stay, so the next
     * builder reuses the same buffer.
     */
    fun reset() {
        messageType = 0
        payloadLength = 0
        messageChannels = 0
        messageRate = 0
        messageBitPerSample = 0
        messagePid = 0
        messageExtra = 0
    }

    /**
     * Payload is "button" (6 bytes), then keyCode and the long-press flag as two 32-bit
     * little-endian ints, 14 bytes in all; for example, keyCode 5 with a long press gives the
     * name, then 05 00 00 00 01 00 00 00.
     */
    fun sendButton(keyCode: Int, isLongPress: Boolean) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "button"
        payloadLength = s.length

        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        data[payloadLength] = (keyCode and 0xFF).toByte()
        data[payloadLength + 1] = (keyCode shr 8 and 0xFF).toByte()
        data[payloadLength + 2] = (keyCode shr 16 and 0xFF).toByte()
        data[payloadLength + 3] = (keyCode shr 24 and 0xFF).toByte()

        val longPressInt = if (isLongPress) 1 else 0
        data[payloadLength + 4] = (longPressInt and 0xFF).toByte()
        data[payloadLength + 5] = (longPressInt shr 8 and 0xFF).toByte()
        data[payloadLength + 6] = (longPressInt shr 16 and 0xFF).toByte()
        data[payloadLength + 7] = (longPressInt shr 24 and 0xFF).toByte()
        payloadLength += 8

        encodeHeader()
        cmdDesc = s
    }


    /**
     * Plain command with a 12-byte payload.
     */
    fun carPlayStop() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "carplay_stop"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with a 21-byte payload; always returns Unit.
     */
    fun getAndroidLinkType(): Unit? {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "get_android_link_type"

        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        encodeHeader()
        cmdDesc = s
        return Unit
    }

    /**
     * Plain command with a 16-byte payload; always returns Unit.
     */
    fun getAndroidType(): Unit? {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "get_android_type"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
        return Unit
    }

    /**
     * Name (11 bytes), then mode as a 16-bit little-endian value, 13 bytes in all.
     */
    fun setUseIap(mode: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "set_use_iap"
        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        payloadLength += s.length

        data[payloadLength] = (mode and 0xFF).toByte()
        // No 0xFF mask here, but toByte keeps only the low 8 bits, giving the same byte as the
        // masked form used elsewhere.
        data[payloadLength + 1] = (mode shr 8).toByte()
        payloadLength += 2
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (9 bytes), then keyCode's low 16 bits little-endian, 11 bytes in all.
     */
    fun sendMediaKey(keyCode: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "media_key"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        data[payloadLength] = (keyCode and 0xFF).toByte()
        data[payloadLength + 1] = (keyCode shr 8 and 0xFF).toByte()
        payloadLength += 2

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with an 11-byte payload.
     */
    fun showScreen() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "show_screen"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with an 11-byte payload; starting at 0 and adding the name length gives the
     * same payloadLength as assigning it.
     */
    fun hideScreen() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "hide_screen"
        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        payloadLength += s.length
        encodeHeader()
        cmdDesc = s
    }

    /**
     * The name ends in '=' and is followed by the index as two raw little-endian bytes, not
     * digits: index 3 gives the name, then 03 00, 17 bytes in all.
     */
    fun setIconIndex(index: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "set_icon_index="
        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        payloadLength += s.length

        data[payloadLength] = ((index) and 0xFF).toByte()
        data[payloadLength + 1] = ((index) shr 8 and 0xFF).toByte()
        payloadLength += 2
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Unlike most builders, the parameter is text appended to the name, so the length varies; the
     * buffer is replaced by one of max(64, length) bytes when it is null or shorter than the
     * string. A null label becomes "HOME", giving 19 bytes.
     */
    fun setIconLabel(label: String?) {
        var s = "set_icon_label="
        s += label ?: "HOME"

        var data = payloadData
        if (data == null || data.size < s.length) data = ByteArray(maxOf(64, s.length))
        payloadData = data

        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        payloadLength += s.length

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Sends a caller-built payload as-is: the array itself becomes payloadData, not a copy, and
     * its full size becomes payloadLength, so later writes to that array, including by later
     * builders that reuse payloadData, change it.
     */
    fun setMessage(type: Int, payload: ByteArray) {
        this.payloadData = payload
        this.payloadLength = payload.size
        this.messageType = type
        encodeHeader()
        this.cmdDesc = "message $type"
    }

    /**
     * Frames a CMD reply: the code as a little-endian int in bytes 0–3, then data; for example,
     * code 1 with data [7] gives payload 01 00 00 00 07 and length 5. cmdDesc is set after
     * setMessage because setMessage writes its own description.
     */
    fun setReply(code: Int, data: ByteArray) {
        val payload = ByteArray(4 + data.size)
        payload[0] = (code and 0xFF).toByte()
        payload[1] = (code shr 8 and 0xFF).toByte()
        payload[2] = (code shr 16 and 0xFF).toByte()
        payload[3] = (code shr 24 and 0xFF).toByte()
        data.copyInto(payload, 4)
        setMessage(MESSAGE_TYPE_CMD, payload)
        this.cmdDesc = "reply $code"
    }

    /**
     * Reverse of setReply: decodes payload bytes 0–3 as a little-endian int with the same
     * sign-extension masking as decodeHeader. Needs payloadData to be non-null and at least 4
     * bytes long; otherwise the !! or the indexing throws.
     */
    val replyCode: Int
        get() {
            val data = payloadData!!
            return (data[0].toInt() and 0xFF) or (data[1].toInt() shl 8 and 0xFFFF) or
                    (data[2].toInt() shl 16 and 0xFFFFFF) or (data[3].toInt() shl 24)
        }

    /**
     * Frames audio data: only the first payloadLength bytes of the given array count, and the
     * array is kept, not copied. The type is AUDIO, so encodeHeader also writes the current
     * channel, rate, bits-per-sample, pid and extra values; those must be set before this call.
     */
    fun setPayload(payload: ByteArray, payloadLength: Int) {
        this.payloadData = payload
        this.payloadLength = payloadLength
        this.messageType = MESSAGE_TYPE_AUDIO
        encodeHeader()
        this.cmdDesc = "record value"
    }

    /**
     * Name (7 bytes), then dpi's low 16 bits little-endian, 9 bytes in all; for example, 160 gives
     * A0 00.
     */
    fun setDpi(dpi: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "set_dpi"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        data[payloadLength] = (dpi and 0xFF).toByte()
        data[payloadLength + 1] = (dpi shr 8 and 0xFF).toByte()
        payloadLength += 2

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Like setIconLabel, the text follows '='; a null name becomes "CarPlay", giving 17 + 7 = 24
     * bytes, and the buffer grows when the string would not fit.
     */
    fun setVehicleName(name: String?) {
        var s = "set_vehicle_name="
        s += name ?: "CarPlay"
        var data = payloadData
        if (data == null || data.size < s.length) data = ByteArray(maxOf(64, s.length))
        payloadData = data
        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        payloadLength += s.length
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (16 bytes), then mode's low 16 bits, 18 bytes in all.
     */
    fun setAndroidType(mode: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "set_android_type"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        data[payloadLength] = (mode and 0xFF).toByte()
        data[payloadLength + 1] = (mode shr 8 and 0xFF).toByte()
        payloadLength += 2

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (13 bytes), then delay's low 16 bits, 15 bytes in all.
     */
    fun setAecDelay(delay: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "set_aec_delay"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        data[payloadLength] = (delay and 0xFF).toByte()
        data[payloadLength + 1] = (delay shr 8 and 0xFF).toByte()
        payloadLength += 2

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (7 bytes), then the flag as a 16-bit 1 or 0, 9 bytes in all.
     */
    fun setLog(mode: Boolean) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "set_log"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        val mode_int = if (mode) 1 else 0
        data[payloadLength] = (mode_int and 0xFF).toByte()
        data[payloadLength + 1] = (mode_int shr 8).toByte()
        payloadLength += 2
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (21 bytes), then the full 32-bit value, 25 bytes in all, unlike setAndroidType's 16
     * bits.
     */
    fun setAndroidLinkType(mode_int: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "set_android_link_type"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        data[payloadLength] = (mode_int and 0xFF).toByte()
        data[payloadLength + 1] = (mode_int shr 8 and 0xFF).toByte()
        data[payloadLength + 2] = (mode_int shr 16 and 0xFF).toByte()
        data[payloadLength + 3] = (mode_int shr 24 and 0xFF).toByte()
        payloadLength += 4

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Prints the whole payloadData array, bytes past payloadLength included, so the dump can show
     * leftovers from earlier commands.
     */
    override fun toString(): String {
        return "DongleMessage(" +
                "messageType= $messageType, " +
                "payloadLength=$payloadLength, " +
                "payloadData=${payloadData?.contentToString()}, " +
                "messageChannels=$messageChannels, " +
                "messageRate=$messageRate, " +
                "messageBitPerSample=$messageBitPerSample, " +
                "messagePid=$messagePid, " +
                "messageExtra=$messageExtra, " +
                "headerData=${headerData.contentToString()}, " +
                "headLength=$headLength, " +
                "cmdDesc=$cmdDesc" +
                ")"
    }

    /**
     * Generic command: the name followed by arbitrary bytes. The buffer is kept if it can hold
     * both; otherwise it is replaced by one of at least 4096 bytes. For example, a 10-char name
     * with 100 data bytes gives payloadLength 110. cmdDesc records the name only.
     */
    fun sendRawData(cmd: String, data: ByteArray) {
        var dt = payloadData
        if (dt == null || dt.size < cmd.length + data.size) dt = ByteArray(maxOf(4 * 1024, cmd.length + data.size))
        payloadData = dt

        payloadLength = cmd.length
        messageType = MESSAGE_TYPE_CMD

        for (i in cmd.indices) dt[i] = cmd[i].code.toByte()

        // Copies data right after the name, using payloadLength as the offset, so it must still
        // equal the name length at this point.
        data.copyInto(dt, payloadLength)

        payloadLength += data.size
        encodeHeader()
        cmdDesc = "send raw Data :$cmd"
    }

    /**
     * Name (8 bytes), then mode's low 16 bits, 10 bytes in all.
     */
    fun sendSiriKey(mode: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        var s = "siri_key"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        data[payloadLength] = (mode and 0xFF).toByte()
        data[payloadLength + 1] = (mode shr 8 and 0xFF).toByte()
        payloadLength += 2
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (21 bytes), then the flag as a 16-bit 1 or 0, 23 bytes in all.
     */
    fun setRightHandDriver(righthand: Boolean) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        val righthandval = if (righthand) 1 else 0
        val s = "set_right_hand_driver"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        data[payloadLength] = (righthandval and 0xFF).toByte()
        data[payloadLength + 1] = (righthandval shr 8 and 0xFF).toByte()
        payloadLength += 2

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (13 bytes), then fps as two bytes, 15 in all; for example, 30 gives 1E 00. The unmasked
     * high byte works as in setUseIap.
     */
    fun setVideoFps(fps: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        var s = "set_video_fps"
        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        payloadLength += s.length
        data[payloadLength] = (fps and 0xFF).toByte()
        data[payloadLength + 1] = (fps shr 8).toByte()
        payloadLength += 2
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (9 bytes), then mode's low 16 bits, 11 bytes in all.
     */
    fun sendPhoneKey(mode: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        var s = "phone_key"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        data[payloadLength] = (mode and 0xFF).toByte()
        data[payloadLength + 1] = (mode shr 8 and 0xFF).toByte()
        payloadLength += 2
        encodeHeader()
        cmdDesc = s
    }

    /**
     * The only builder with a single parameter byte: "cpaudio" (7 bytes), then mode's low 8 bits,
     * 8 bytes in all, so a mode of 256 is sent as 0.
     */
    fun setCpAudio(mode: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        var s = "cpaudio"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        data[payloadLength] = (mode and 0xFF).toByte()
        payloadLength += 1

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (16 bytes), then mode's low 16 bits, 18 bytes in all.
     */
    fun useRemoteAudio(mode: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        var s = "use_remote_audio"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        data[payloadLength] = (mode and 0xFF).toByte()
        data[payloadLength + 1] = (mode shr 8 and 0xFF).toByte()
        payloadLength += 2
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (13 bytes), then mode as a full 32-bit little-endian int, 17 bytes in all.
     */
    fun startCarPlay(mode: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        var s = "carplay_start"
        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        payloadLength += s.length
        data[payloadLength] = (mode and 0xFF).toByte()
        data[payloadLength + 1] = (mode shr 8 and 0xFF).toByte()
        data[payloadLength + 2] = (mode shr 16 and 0xFF).toByte()
        data[payloadLength + 3] = (mode shr 24 and 0xFF).toByte()
        payloadLength += 4
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (25 bytes), then width and height as 16-bit little-endian values, 29 bytes in all; for
     * example, 800x480 gives 20 03 E0 01.
     */
    fun reportResolution(width: Int, height: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "carplay_report_resolution"
        payloadLength = 0
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        payloadLength += s.length

        data[payloadLength] = (width and 0xFF).toByte()
        data[payloadLength + 1] = (width shr 8).toByte()
        data[payloadLength + 2] = (height and 0xFF).toByte()
        data[payloadLength + 3] = (height shr 8).toByte()
        payloadLength += 4
        encodeHeader()
        cmdDesc = s
    }

    /**
     * Same layout as reportResolution, with a 28-byte name, giving 32 bytes in all.
     */
    fun reportPhysicalSize(width: Int, height: Int) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        var s = "carplay_report_physical_size"
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        data[payloadLength] = (width and 0xFF).toByte()
        data[payloadLength + 1] = (width shr 8).toByte()
        data[payloadLength + 2] = (height and 0xFF).toByte()
        data[payloadLength + 3] = (height shr 8).toByte()
        payloadLength += 4

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Plain command with a 10-byte payload.
     */
    fun startWork() {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data

        val s = "start_work"
        payloadLength = s.length

        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Name (14 bytes), then the flag as a 16-bit 1 or 0, 16 bytes in all.
     */
    fun setNightMode(night_mode: Boolean) {
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        val night_mode_int = if (night_mode) 1 else 0
        var s = "set_night_mode"
        payloadLength = s.length

        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()



        data[payloadLength] = (night_mode_int and 0xFF).toByte()
        data[payloadLength + 1] = (night_mode_int shr 8 and 0xFF).toByte()
        payloadLength += 2

        encodeHeader()
        cmdDesc = s
    }

    /**
     * Chooses between two parameterless commands rather than sending a flag: true sends the
     * 24-byte "carplay_start_nowplaying", false the 23-byte "carplay_stop_nowplaying".
     */
    fun setNowPlaying(mode: Boolean) {
        var s = ""
        if (mode) s = "carplay_start_nowplaying"
        else s = "carplay_stop_nowplaying"
        var data = payloadData
        if (data == null) data = ByteArray(64)
        payloadData = data
        payloadLength = s.length
        messageType = MESSAGE_TYPE_CMD
        for (i in s.indices) data[i] = s[i].code.toByte()
        encodeHeader()
        cmdDesc = s
    }
}
