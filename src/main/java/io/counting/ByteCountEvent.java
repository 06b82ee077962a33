/*
 * Immutable event describing the byte count a stream reached, plus the exception that ended it, or
 * null on success.
 */
package io.counting;

import java.util.EventObject;

public final class ByteCountEvent extends EventObject {
    private final long byteCount;
    private final Exception exception;

    public ByteCountEvent(Object source, long byteCount, Exception exception) {
        super(source);
        this.byteCount = byteCount;
        this.exception = exception;
    }

    /**
     * Success form: the exception is null.
     */
    public ByteCountEvent(Object source, long byteCount) {
        this(source, byteCount, null);
    }

    public long getByteCount() {
        return byteCount;
    }

    public Exception getException() {
        return exception;
    }
}
