package com.telmerex.util;

/**
 * A class named in the configuration could not be loaded or created.
 */
public class TelmerexReflectionException extends Exception {

    public TelmerexReflectionException(String message) {
        super(message);
    }

    /**
     * Keeps the reflection failure as the cause.
     */
    public TelmerexReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
