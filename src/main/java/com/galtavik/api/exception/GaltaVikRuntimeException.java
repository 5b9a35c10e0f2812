/*
 * Unchecked exception that holds only a message and takes no cause, so callers get only the text.
 */
package com.galtavik.api.exception;

/**
 * An unchecked error in reading an answer of the session API.
 */
public class GaltaVikRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GaltaVikRuntimeException(String message) {
        super(message);
    }
}
