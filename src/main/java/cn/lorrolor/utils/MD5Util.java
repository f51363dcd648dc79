package cn.lorrolor.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as 32 lower-case hex digits (used as cache file names of URLs).
 */
public class MD5Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @param s any text; null is taken as ""
     */
    public static String encode(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // UTF-8 gives the same hash for non-ASCII text on every device. Null and "" give the
            // same result.
            byte[] bytes = digest.digest((s == null ? "" : s).getBytes("UTF-8"));
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // High nibble first. The mask drops sign extension, so byte 0xA7 gives "a7".
                out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these catches are not expected
            // to run.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
