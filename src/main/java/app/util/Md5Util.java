/*
 * Hashes text to an md5 hex string.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * 32 位小写十六进制的 md5；平台没有 MD5 时返回空串
     */
    public static String md5Safe(String text) {
        try {
            // The text is encoded as UTF-8 first, so non-ASCII input hashes the same on every
            // device.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the signed byte positive and %02x pads it to two digits: -1
                // becomes "ff" and 5 becomes "05".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
