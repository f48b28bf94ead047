package com.ixlalio.umc.statusreporter.exception;

/**
 * Mainly used when main thread operations should
 * be kept at a minimum or avoided in favor of
 * a background thread execution instead.
 */
public class OperationOnMainThreadException extends RuntimeException {

    /**
     * The message is fixed; this type takes no custom message or cause.
     */
    public OperationOnMainThreadException() {
        super("Operation executed on main thread!");
    }
}
