package io.counting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CountingOutputStreamTest {

    /** Keeps every event it is handed, successes and errors in one list. */
    static class Recorder implements ByteCountListener {
        final List<ByteCountEvent> successes = new ArrayList<>();
        final List<ByteCountEvent> errors = new ArrayList<>();

        @Override
        public void onSuccess(ByteCountEvent event) {
            successes.add(event);
        }

        @Override
        public void onError(ByteCountEvent event) {
            errors.add(event);
        }
    }

    @Test
    public void closeReportsTheBytesWrittenOnce() throws IOException {
        Recorder recorder = new Recorder();
        CountingOutputStream stream = new CountingOutputStream(new ByteArrayOutputStream());
        stream.addListener(recorder);
        stream.write(7);
        stream.write(new byte[] {1, 2, 3});
        stream.write(new byte[10], 2, 5);
        stream.close();
        // A second close must not report again; exactly one success is expected.
        stream.close();
        assertEquals(1, recorder.successes.size());
        // 1 + 3 + 5 = 9: the offset-and-length write counts only its 5 bytes, not the 10 of its
        // array.
        assertEquals(9, recorder.successes.get(0).getByteCount());
        assertEquals(0, recorder.errors.size());
    }

    @Test
    public void failedWriteReportsTheErrorAndNothingAfter() throws IOException {
        IOException failure = new IOException("disk full");
        Recorder recorder = new Recorder();
        // Every single-byte write of this sink throws, so the very first write fails.
        CountingOutputStream stream = new CountingOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw failure;
            }
        });
        stream.addListener(recorder);
        assertThrows(IOException.class, () -> stream.write(1));
        // Closing after a failed write reports no success; the error stays the only event.
        stream.close();
        assertEquals(1, recorder.errors.size());
        assertSame(failure, recorder.errors.get(0).getException());
        assertEquals(0, recorder.successes.size());
        // A null sink is refused when the stream is made, with an IOException rather than on first
        // use.
        assertThrows(IOException.class, () -> new CountingOutputStream(null));
    }
}
