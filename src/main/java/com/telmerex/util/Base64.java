package com.telmerex.util;

/**
 * Standard Base64, with padding.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] bytes) {
        // Padded output: 1 input byte gives 4 characters ending in "==".
        return java.util.Base64.getEncoder().encode(bytes);
    }

    /**
     * @throws IllegalArgumentException when the bytes are not Base64
     */
    public static byte[] decode(byte[] bytes) {
        return java.util.Base64.getDecoder().decode(bytes);
    }
}
