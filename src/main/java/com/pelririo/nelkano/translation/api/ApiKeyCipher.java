/*
 * Checks the shape of an API key and seals it with AES/GCM into a byte envelope: a four-byte
 * header, the 12-byte IV the cipher picked, then the ciphertext with its 16-byte tag. Both
 * directions validate the key and wipe their plaintext byte copies when done.
 */
package com.pelririo.nelkano.translation.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Versioned AES/GCM envelope (header, IV, ciphertext) for the stored API key. */
final class ApiKeyCipher {
    private static final byte[] HEADER = {'N', 'T', 'K', 1};
    private static final int IV_BYTES = 12;
    /**
     * Bound as associated data on both sides, so an envelope sealed under any other label fails
     * the tag check on decrypt.
     */
    private static final byte[] AAD = "nelkano.translation.openai.v1".getBytes(StandardCharsets.US_ASCII);

    private ApiKeyCipher() {}

    static String validate(String apiKey) {
        String trimmed = apiKey == null ? "" : apiKey.trim();
        // Accepts "sk-" plus 16 to 1021 letters, digits, underscores or hyphens, so keys are 19 to
        // 1024 characters long after trimming.
        if (!trimmed.matches("sk-[A-Za-z0-9_-]{16,1021}")) {
            throw new IllegalArgumentException("Invalid API key format");
        }
        return trimmed;
    }

    static byte[] encrypt(String apiKey, SecretKey key) throws GeneralSecurityException {
        byte[] plain = validate(apiKey).getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed here. The provider picks one, which is read back below and stored in
            // the envelope.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(AAD);
            byte[] iv = cipher.getIV();
            if (iv.length != IV_BYTES) {
                throw new GeneralSecurityException("Unsupported IV length");
            }
            byte[] ciphertext = cipher.doFinal(plain);
            byte[] output = Arrays.copyOf(HEADER, HEADER.length + IV_BYTES + ciphertext.length);
            System.arraycopy(iv, 0, output, HEADER.length, iv.length);
            System.arraycopy(ciphertext, 0, output, HEADER.length + iv.length, ciphertext.length);
            return output;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * The IV is read in place after the header, and everything after it, tag included, goes to
     * doFinal. A 20-character key gives 4 + 12 + 20 + 16 = 52 bytes, and the longest valid key
     * gives 1056, under the 2048 cap.
     */
    static String decrypt(byte[] envelope, SecretKey key) throws GeneralSecurityException {
        // Minimum size: header, IV and the 16-byte GCM tag.
        if (envelope.length < HEADER.length + IV_BYTES + 16 || envelope.length > 2048
                || !Arrays.equals(HEADER, Arrays.copyOf(envelope, HEADER.length))) {
            throw new GeneralSecurityException("Invalid credential envelope");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                new GCMParameterSpec(128, envelope, HEADER.length, IV_BYTES));
        cipher.updateAAD(AAD);
        byte[] plain = cipher.doFinal(
                envelope,
                HEADER.length + IV_BYTES,
                envelope.length - HEADER.length - IV_BYTES);
        // Validating again throws IllegalArgumentException if the decrypted text does not have the
        // shape of a key.
        try { return validate(new String(plain, StandardCharsets.UTF_8)); }
        finally { Arrays.fill(plain, (byte) 0); }
    }
}
