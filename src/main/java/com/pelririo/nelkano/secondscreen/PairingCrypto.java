/*
 * Pairing helpers: random hex tokens, an HMAC-SHA256 proof over a label and two tokens keyed by a
 * shared secret, and a constant-time equality check for comparing proofs. All output is lowercase
 * hex.
 */
package com.pelririo.nelkano.secondscreen;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PairingCrypto {
    private PairingCrypto() { }

    static String randomToken(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        // Each byte becomes two hex characters, so randomToken(18) yields 36 characters.
        return hex(value);
    }

    static String proof(String secret, String label, String leftToken, String rightToken) {
        // Without a secret no MAC is computed and the proof is the empty string.
        if (secret == null || secret.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Newlines separate the three parts; the 32-byte MAC becomes 64 hex characters.
            byte[] value = mac.doFinal((label + "\n" + leftToken + "\n" + rightToken)
                    .getBytes(StandardCharsets.UTF_8));
            return hex(value);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    // Constant-time comparison to avoid leaking how much of a proof matched.
    static boolean matches(String expected, String received) {
        if (expected == null || received == null) {
            return false;
        }
        byte[] left = expected.getBytes(StandardCharsets.UTF_8);
        byte[] right = received.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(left, right);
    }

    private static String hex(byte[] value) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        char[] text = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int unsigned = value[i] & 0xff;
            // For byte 0xAB the unsigned value is 171, the high nibble 10 gives 'a' and the low
            // nibble 11 gives 'b'; masking with 0xff keeps negative bytes from producing negative
            // indexes.
            text[i * 2] = alphabet[unsigned >>> 4];
            text[i * 2 + 1] = alphabet[unsigned & 0x0f];
        }
        return new String(text);
    }
}
