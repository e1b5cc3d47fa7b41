/*
 * Computes an HMAC-SHA256 of a string under a string key and returns it as lowercase hex. The
 * public method converts both strings to bytes and calls the hmac helper. It then encodes the
 * 32-byte result as 64 hex characters.
 */
package ru.sylalio.library.utils;

import android.support.annotation.NonNull;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Generates hash with HMAC SHA 256 algorithm
     * @param data of String type
     * @param key of String type
     * @return String type hash
     */
    public static String generateHashWithHmac256(@NonNull String data, @NonNull String key) {
        String result;

        try {
            // getBytes() uses the platform default charset, so the bytes of non-ASCII input depend
            // on that charset.
            result = bytesToHex(hmac("HmacSHA256", key.getBytes(), data.getBytes()));
        } catch (Exception e) {
            // Any failure produces an empty string instead of an exception, so callers see "" when
            // no hash could be made.
            result = "";
        }

        return result;
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] message) throws NoSuchAlgorithmException,
            InvalidKeyException {
        final Mac mac;
        mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(message);
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps the signed byte into 0..255. For example, byte -1 becomes
            // 255, and its high and low nibbles, 15 and 15, give "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
