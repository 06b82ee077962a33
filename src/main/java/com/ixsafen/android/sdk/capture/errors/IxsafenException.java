package com.ixsafen.android.sdk.capture.errors;

/**
 * A failure of the capture flow, with its message.
 */
public class IxsafenException extends Exception {
    /**
     * In Java this is a checked exception, so callers must catch or declare it.
     */
    public IxsafenException(String message) {
        super(message);
    }
}
