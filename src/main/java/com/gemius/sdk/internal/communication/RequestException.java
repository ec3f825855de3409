package com.gemius.sdk.internal.communication;

/**
 * A request that could not be completed: a server error, a bad redirect or an unreadable response.
 * Checked, and deliberately not an IOException, so callers can tell it from transport failures.
 */
public class RequestException extends Exception {

    /**
     * A request failure that carries only a message, with no underlying cause.
     */
    public RequestException(String message) {
        super(message);
    }

    /**
     * The cause stays attached, so the underlying failure shows in its stack trace.
     */
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
