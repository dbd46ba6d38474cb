package com.telmerex.configuration;

/**
 * A configuration file or one of its values could not be read.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
