package com.galtavik.api.exception;

/**
 * A <code>OpenTokHTTPException</code> representing an error communicating with the OpenTok API using HTTP.
 */

public class OpenTokHTTPException extends RuntimeException {

    /**
     * A fixed serial version keeps serialized instances compatible. Change it only when the
     * serialized form has to change.
     */
    private static final long serialVersionUID = -2665941245842517132L;

    /**
     * Constructs a new <code>OpenTokHTTPException</code> this message and root cause.
     *
     * @param message  the message
     * @param rootCause the root cause
     */
    public OpenTokHTTPException(String message, Throwable rootCause) {
        // This is unchecked, so callers need not declare it, and the root cause is kept for the
        // stack trace.
        super(message, rootCause);
    }

    /**
     * Constructs a new <code>OpenTokHTTPException</code> without a detail message.
     */
    public OpenTokHTTPException() {
        super();
    }

    /**
     * Constructs a new <code>OpenTokHTTPException</code> with the specified detail message.
     *
     * @param message the detail message
     */
    public OpenTokHTTPException(String message) {
        super(message);
    }

    /**
     * Constructs a new <code>OpenTokHTTPException</code> with the specified cause.
     *
     * @param cause the cause
     */
    public OpenTokHTTPException(Throwable cause) {
        super(cause);
    }

}
