package app.codec;

import java.nio.charset.StandardCharsets;

/**
 * Text-to-bytes conversions of the codecs.
 */
public final class CharsetUtil {

    private CharsetUtil() {
    }

    /**
     * @return the UTF-8 bytes of {@code text}, or null when it is null
     */
    public static byte[] toBytes(String text) {
        // UTF-8 is fixed here, so the bytes never depend on the device's default charset.
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
