package app.codec;

/**
 * Big-endian conversions between numbers and bytes, for the temp files the MV recorder writes and
 * the player and composer read back.
 */
public class ByteUtils {

    public static byte[] intToBytes(int value) {
        return new byte[] {
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        };
    }

    /**
     * Reads the first 4 bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24)
                | ((bytes[1] & 0xff) << 16)
                | ((bytes[2] & 0xff) << 8)
                | (bytes[3] & 0xff);
    }

    public static int toInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    /**
     * Writes the 8 bytes of value into the first 8 bytes of out.
     */
    public static void longToBytes(long value, byte[] out) {
        for (int i = 7; i >= 0; i--) {
            out[i] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * Reads the first 8 bytes.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }
}
