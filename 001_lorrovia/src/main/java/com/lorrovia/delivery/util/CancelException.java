package com.lorrovia.delivery.util;

/**
 * Runtime exception signalling that an operation has been cancelled.
 */
public class CancelException extends RuntimeException {
    private static final long serialVersionUID = -6645103601534786319L;

    /**
     * Carries only a message; no cause is attached.
     */
    public CancelException(String arg0) {
        super(arg0);
    }

}
