/*
 * Checked exception, so every method that throws it must declare it and every caller must handle
 * the rejection.
 */
package com.galtavik.api.exception;

/**
 * Thrown when the session API rejects a token; the message is the reason it gives.
 */
public class InvalidTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }
}
