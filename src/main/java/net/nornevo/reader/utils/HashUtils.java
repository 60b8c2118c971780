package net.nornevo.reader.utils;

import java.security.MessageDigest;

/**
 * MD5 hex of a string, used for cache file and folder names.
 */
public class HashUtils {
    private HashUtils() {
    }

    /** Lower-case MD5 hex of the UTF-8 bytes of value; "" when it can't be computed. */
    public static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
