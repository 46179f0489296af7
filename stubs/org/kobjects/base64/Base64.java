package org.kobjects.base64;

/**
 * Stand-in for kobjects' Base64 (not served by any registry here): only the members this project
 * calls. Both hand on to java.util.Base64.
 */
public class Base64 {

    private Base64() {
    }

    /** Standard alphabet, padded, on one line (no line breaks). */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Lenient decoding: line breaks and other characters outside the alphabet are skipped, the
     * padding may be missing. Malformed input throws IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
