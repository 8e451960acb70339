/*
 * Static byte helpers with no state except the read-only table crc16 uses. They cover hex encoding
 * and decoding, a table-driven 16-bit checksum, and writing a long as 8 bytes, least significant
 * first.
 */
package com.calbelio.app.utils;

public class ByteUtils {

    /**
     * Has 256 entries, indexed by one byte; each checksum step XORs the entry it picks into the
     * shifted register.
     */
    private static final int[] crcTable = {
            0, 17, 35, 50, 70, 87, 101, 116, 140, 157, 175, 190, 202, 219, 233, 248,
            16, 1, 51, 34, 86, 71, 117, 100, 156, 141, 191, 174, 218, 203, 249, 232,
            33, 48, 2, 19, 103, 118, 68, 85, 173, 188, 142, 159, 235, 250, 200, 217,
            49, 32, 18, 3, 119, 102, 84, 69, 189, 172, 158, 143, 251, 234, 216, 201,
            66, 83, 97, 112, 4, 21, 39, 54, 206, 223, 237, 252, 136, 153, 171, 186,
            82, 67, 113, 96, 20, 5, 55, 38, 222, 207, 253, 236, 152, 137, 187, 170,
            99, 114, 64, 81, 37, 52, 6, 23, 239, 254, 204, 221, 169, 184, 138, 155,
            115, 98, 80, 65, 53, 36, 22, 7, 255, 238, 220, 205, 185, 168, 154, 139,
            132, 149, 167, 182, 194, 211, 225, 240, 8, 25, 43, 58, 78, 95, 109, 124,
            148, 133, 183, 166, 210, 195, 241, 224, 24, 9, 59, 42, 94, 79, 125, 108,
            165, 180, 134, 151, 227, 242, 192, 209, 41, 56, 10, 27, 111, 126, 76, 93,
            181, 164, 150, 135, 243, 226, 208, 193, 57, 40, 26, 11, 127, 110, 92, 77,
            198, 215, 229, 244, 128, 145, 163, 178, 74, 91, 105, 120, 12, 29, 47, 62,
            214, 199, 245, 228, 144, 129, 179, 162, 90, 75, 121, 104, 28, 13, 63, 46,
            231, 246, 196, 213, 161, 176, 130, 147, 107, 122, 72, 89, 45, 60, 14, 31,
            247, 230, 212, 197, 177, 160, 146, 131, 123, 106, 88, 73, 61, 44, 30, 15,
    };

    /**
     * Returns null when data is null, offset is negative or the range runs past the end; a zero
     * length gives "". Each byte becomes two uppercase digits, so {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String toHex(byte[] data, int offset, int length) {
        if (data != null && offset >= 0 && (offset + length) <= data.length) {
            StringBuilder result = new StringBuilder();
            for (int idx = offset; idx < offset + length; idx++) {
                result.append(String.format("%02X", data[idx]));
            }
            return result.toString();
        }
        return null;
    }

    /**
     * Expects an even-length string in which each pair of digits forms one byte, so "0AFF" gives
     * {0x0A, (byte)0xFF}. With an odd length, charAt throws on the last single digit.
     */
    public static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static short crc16(byte[] data, int offset, int length) {
        int crc = 0xffff;
        for (int index = offset; index < offset + length; index++) {
            // The register is never masked after shifting, so bits above 16 build up. This is
            // harmless: >>> 8 and & 0xff take only bits 8 to 15, and the mask also drops the sign
            // extension of the data byte.
            int idx = (data[index] ^ (crc >>> (16 - 8))) & 0xff;
            crc = (crc << 8) ^ crcTable[idx];
        }
        // Inverts the register and keeps its low 16 bits.
        return (short) ~crc;
    }

    /**
     * Writes into bytes[0..7], so bytes needs at least 8 elements. For example, 0x0102L gives 02
     * 01 00 00 00 00 00 00.
     */
    public static void longToBytes(long value, byte[] bytes) {
        for (int index = 0; index < 8; ++index) {
            bytes[index] = (byte) (value & 0xffL);
            value >>= 8;
        }
    }
}
