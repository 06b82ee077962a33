// Stand-in for the OpenTok Android SDK's OpentokError (com.opentok.android): an error that a session, publisher or subscriber reports.
package com.opentok.android;

/**
 * An error reported to a session, publisher or subscriber listener.
 */
public class OpentokError {

    /** What failed. */
    public enum ErrorCode {
        /**
         * This stub has only this code; the SDK's enum has many more.
         */
        ConnectionFailed
    }

    private final ErrorCode errorCode;
    private final String message;
    private final Exception exception;

    public OpentokError(ErrorCode errorCode, String message, Exception exception) {
        this.errorCode = errorCode;
        this.message = message;
        this.exception = exception;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /** The exception behind the error, or null when there is none. */
    public Exception getException() {
        return exception;
    }
}
