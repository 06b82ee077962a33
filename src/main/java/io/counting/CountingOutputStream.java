/*
 * Wraps another output stream, forwards every write, flush and close to it, and tallies the bytes
 * of each write that returns without an IOException. Listeners registered through addListener are
 * notified at most once through a shared registry. They get success when the wrapped stream closes
 * cleanly, or error on the first IOException from any operation, along with the count reached so
 * far. After either notification the registry is closed, so later events and listeners added
 * afterwards are ignored.
 */
package io.counting;

import app.logging3.Logger;
import app.logging3.LoggerHolder;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

    private final OutputStream out;
    private static final Logger logger = LoggerHolder.getLogger();

    private long count = 0;
    private final ListenerRegistry listeners = new ListenerRegistry();

    /**
     * Null is rejected up front with an IOException, so the delegate is never null afterwards.
     */
    public CountingOutputStream(OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("CountingOutputStream: output stream cannot be null");
        }
        this.out = out;
    }

    private void fireSuccess() {
        if (!listeners.isClosed()) {
            listeners.fireSuccess(new ByteCountEvent(this, count));
        }
    }

    private void fireError(Exception e) {
        if (!listeners.isClosed()) {
            listeners.fireError(new ByteCountEvent(this, count, e));
        }
    }

    @Override
    public void close() throws IOException {
        try {
            out.close();
            fireSuccess();
        } catch (IOException ex) {
            // IOExceptions are reported to listeners and rethrown; any other exception is only
            // logged, with no listener notified.
            fireError(ex);
            throw ex;
        } catch (Exception ex) {
            logger.warn(ex.toString());
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            out.flush();
        } catch (IOException ex) {
            fireError(ex);
            throw ex;
        }
    }

    @Override
    public void write(int abyte) throws IOException {
        try {
            out.write(abyte);
            count++;
        } catch (IOException ex) {
            fireError(ex);
            throw ex;
        }
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        try {
            out.write(bytes);
            count += bytes.length;
        } catch (IOException ex) {
            fireError(ex);
            throw ex;
        }
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        try {
            out.write(bytes, offset, length);
            // Counts the requested length only after the delegate returns, so a failed write
            // leaves the count unchanged.
            count += length;
        } catch (IOException ex) {
            fireError(ex);
            throw ex;
        }
    }

    public void addListener(ByteCountListener listener) {
        listeners.addListener(listener);
    }
}
