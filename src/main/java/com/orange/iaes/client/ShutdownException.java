package com.orange.iaes.client;

/**
 * Tells the {@link ShutdownListener}s that a connection, session or client has been shut down.
 */
public class ShutdownException extends Exception {

    public ShutdownException(String message) {
        super(message);
    }

    public ShutdownException(String message, Throwable cause) {
        super(message, cause);
    }
}
