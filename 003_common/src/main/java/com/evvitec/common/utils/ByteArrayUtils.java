package com.evvitec.common.utils;

import java.util.Arrays;

/**
 * Copying and joining of byte arrays.
 */
public class ByteArrayUtils {

    public static byte[] copyOf(byte[] data, int length) {
        return Arrays.copyOf(data, length);
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    /**
     * The parts one after another, in the order given.
     */
    public static byte[] concat(byte[][] parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, pos, part.length);
            pos += part.length;
        }
        return out;
    }
}
