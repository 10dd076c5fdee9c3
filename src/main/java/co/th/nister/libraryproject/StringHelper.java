/*
 * Small string utilities: hex digests of text, HTML tag stripping with basic entity decoding, and
 * random lower-case alphanumeric strings. md5 and SHA1 both go through one private hash method
 * that differs only in the algorithm name.
 */
package co.th.nister.libraryproject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class StringHelper {

    public static String md5(String text) {
        return hash("MD5", text);
    }

    public static String SHA1(String text) {
        return hash("SHA-1", text);
    }

    /** Lower-case hex digest of the UTF-8 bytes of text. */
    private static String hash(String algorithm, String text) {
        try {
            // The same text always gives the same digest here, because it is encoded as UTF-8
            // rather than in the platform default charset.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0–255, and %02x pads it to two
                // digits, so -1 becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both algorithm names and UTF-8 are standard on the platform, so the checked
            // exceptions are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Removes tags and decodes the common entities. */
    public static String stripHTML(String html) {
        if (html == null) {
            return "";
        }
        // (?s) lets a tag span lines. &amp; is decoded last so that "&amp;lt;" ends as "&lt;" and
        // not "<".
        return html.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each character is one of 36, chosen uniformly; a length of 0 or less gives "".
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
