package com.telmerex.security;

/**
 * A request is not allowed, as a RequestValidator decided.
 */
public class UnauthorizedException extends Exception {

    /**
     * Checked; the filter catches it, logs its message and lets the validator write the response.
     */
    public UnauthorizedException(String message) {
        super(message);
    }
}
