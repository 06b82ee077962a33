/*
 * Computes an HMAC-SHA1 of a string under a key and returns the 20-byte digest as 40 lowercase hex
 * characters. Any failure is rethrown as a SignatureException carrying the cause's message.
 */
package app.util;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtils {

    public static String hmacSha1Hex(String value, String key)
            throws SignatureException {
        try {
            // Both the key and the value are converted with the platform default charset.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            String computed;
            byte[] digest = mac.doFinal(value.getBytes());
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into a value from 0 to 255; for example,
                // 10 gives "a", which is then padded to "0a".
                String two = Integer.toHexString(b & 0xff);
                if (two.length() == 1) {
                    builder.append('0');
                }
                builder.append(two);
            }
            computed = builder.toString();
            return computed;
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }
}
