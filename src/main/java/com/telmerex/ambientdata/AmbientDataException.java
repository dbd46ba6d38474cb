package com.telmerex.ambientdata;

/**
 * An exception with the Ambient Data framework.
 */
public class AmbientDataException extends Exception {

    /**
     * Initializes a new instance.
     */
    public AmbientDataException() {
        // This is a checked exception, so callers such as DependencyAnalyzer.determineOrder must
        // catch or declare it.
        super();
    }

    /**
     * Initializes a new instance.
     * 
     * @param message the detail message
     */
    public AmbientDataException(String message) {
        super(message);
    }

    /**
     * Initializes a new instance.
     * 
     * @param message the detail message
     * @param cause the cause of the exception
     */
    public AmbientDataException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Initializes a new instance.
     * 
     * @param cause the cause of the exception
     */
    public AmbientDataException(Throwable cause) {
        super(cause);
    }
}
