package com.telmerex.util;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * A new array holding the bytes of the first array followed by those of the second.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        // copyOf makes room for both arrays, then arraycopy fills the tail: 3 bytes and 2 bytes
        // give 5. A null array throws NullPointerException.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
