package org.norlenix.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Keyed encoding of short texts (room links of private rooms), and random ids.
 * The text is XORed with a key stream made of SHA-256(key + block number) and written in Base64.
 */
public class FastCrypt {

    private static final SecureRandom RND = new SecureRandom();

    /** Encoded text in standard Base64 (may hold '+', '/' and '=') */
    public static String Encrypt(String strText, String strKey) {
        return Base64.getEncoder().encodeToString(xor(strText.getBytes(StandardCharsets.UTF_8), strKey));
    }

    /** Inverse of Encrypt with the same key */
    public static String Decrypt(String strData, String strKey) {
        return new String(xor(Base64.getDecoder().decode(strData), strKey), StandardCharsets.UTF_8);
    }

    /** A random id of 16 hex digits */
    public static String generateKey() {
        return String.format("%016x", RND.nextLong());
    }

    private static byte[] xor(byte[] data, String strKey) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[data.length];
            byte[] block = null;
            for (int n = 0; n < data.length; n++) {
                if (n % 32 == 0) block = md.digest((strKey + ":" + n / 32).getBytes(StandardCharsets.UTF_8));
                out[n] = (byte) (data[n] ^ block[n % 32]);
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
