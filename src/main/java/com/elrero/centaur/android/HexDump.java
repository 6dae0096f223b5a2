package com.elrero.centaur.android;

/**
 * Hex text for byte arrays: a dump for the logs, and the parse of a hex string.
 */
public final class HexDump {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int BYTES_PER_LINE = 16;

    private HexDump() {
    }

    /**
     * Dumps length bytes from offset, 16 a line: the offset, the bytes in hex and their printable
     * characters. outgoing marks the direction of the data: each line starts with "> " for data
     * sent and "< " for data received.
     */
    public static String dumpHexString(byte[] array, int offset, int length, boolean outgoing) {
        StringBuilder result = new StringBuilder();
        String direction = outgoing ? "> " : "< ";
        for (int lineStart = 0; lineStart < length; lineStart += BYTES_PER_LINE) {
            int lineLength = Math.min(BYTES_PER_LINE, length - lineStart);
            result.append(direction);
            result.append(String.format("0x%08X ", lineStart));
            for (int i = 0; i < BYTES_PER_LINE; i++) {
                if (i < lineLength) {
                    byte b = array[offset + lineStart + i];
                    result.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]).append(' ');
                } else {
                    result.append("   ");
                }
            }
            result.append(' ');
            for (int i = 0; i < lineLength; i++) {
                byte b = array[offset + lineStart + i];
                result.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            }
            result.append('\n');
        }
        return result.toString();
    }

    /**
     * Parses hex text of an even length, upper or lower case, for example "0100007F" into
     * {0x01, 0x00, 0x00, 0x7F}.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int length = hexString.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string: " + hexString);
        }
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(hexString.charAt(i), 16);
            int low = Character.digit(hexString.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hexString);
            }
            result[i / 2] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
