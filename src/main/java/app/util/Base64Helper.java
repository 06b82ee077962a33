/*
 * Converts a string to bytes in the named charset and returns their Base64 text on one line with
 * no wrapping. An unknown charset name is turned into a RuntimeException that names the charset.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Base64Helper {

    public static String encodeBase64(String data, String charset) {
        byte[] encBytes;
        try {
            encBytes = data.getBytes(charset);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            throw new RuntimeException("Unsupported charset: " + charset);
        }
        return Base64.encodeToString(encBytes, Base64.NO_WRAP);
    }
}
