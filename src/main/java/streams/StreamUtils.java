package streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /**
     * Copies until end of stream and returns the number of bytes written; neither stream is
     * closed.
     */
    public static long copy(InputStream from,
                            OutputStream to)
            throws IOException {
        byte[] buf = new byte[4096];
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // The whole stream is held in memory, so this suits only inputs of bounded size.
        copy(inputStream, byteBuffer);

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
}
