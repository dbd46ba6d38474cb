package com.telmerex.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static String trimIfNotNull(String value) {
        return value != null ? value.trim() : null;
    }

    /**
     * True for null and for text that is blank once trimmed.
     */
    public static boolean isEmpty(String value) {
        // Whitespace-only text counts as empty, e.g. "  ".
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
