/*
 * Stores one API key, encrypted under an AES key kept in the Android Keystore, in a single
 * AtomicFile in the app's no-backup directory. save seals the key with ApiKeyCipher and creates
 * the Keystore key on first use. read opens the file only with an existing Keystore key. Every
 * file access runs under one static lock, so all instances in the process take turns on the shared
 * file.
 */
package com.pelririo.nelkano.translation.api;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Non-exportable Keystore key plus encrypted no-backup credential store. */
public final class OpenAiCredentials implements TranslationCredentials {
    private static final String ALIAS = "nelkano.translation.openai.v1";
    private static final Object LOCK = new Object();

    private final AtomicFile file;

    public OpenAiCredentials(Context context) {
        file = new AtomicFile(new File(context.getApplicationContext()
                .getNoBackupFilesDir(), "translation-openai.key"));
    }

    public static boolean validFormat(String apiKey) {
        try { ApiKeyCipher.validate(apiKey); return true; }
        catch (IllegalArgumentException error) { return false; }
    }

    @Override public boolean isConfigured() {
        synchronized (LOCK) {
            // A leftover ".bak" file from an interrupted AtomicFile write also counts as
            // configured.
            return file.getBaseFile().isFile()
                    || new File(file.getBaseFile() + ".bak").isFile();
        }
    }

    @Override public String read() throws IOException {
        synchronized (LOCK) {
            // Java monitors are reentrant, so calling isConfigured while holding LOCK does not
            // block.
            if (!isConfigured()) return null;
            try (FileInputStream input = file.openRead()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps input at the same 2048 bytes that decrypt accepts. A 2100-byte file
                    // fails on its fifth 512-byte chunk, because 2048 + 52 exceeds the cap.
                    if (output.size() + read > 2048) {
                        throw new IOException("Invalid credential size");
                    }
                    output.write(buffer, 0, read);
                }
                // key(false) never creates a key, because a fresh key could not open an envelope
                // sealed under the old one. A missing key therefore becomes the IOException below.
                return ApiKeyCipher.decrypt(output.toByteArray(), key(false));
            } catch (GeneralSecurityException | IllegalArgumentException error) {
                throw new IOException("Cannot unlock translation credential", error);
            }
        }
    }

    @Override public void save(String apiKey) throws IOException {
        // Validating before the lock lets a badly shaped key fail with IllegalArgumentException
        // without touching the Keystore or the file.
        String validated = ApiKeyCipher.validate(apiKey);
        synchronized (LOCK) {
            byte[] encrypted;
            try { encrypted = ApiKeyCipher.encrypt(validated, key(true)); }
            catch (GeneralSecurityException error) {
                throw new IOException("Cannot protect translation credential", error);
            }
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(encrypted);
                // Forces the bytes to storage before finishWrite commits the replacement file.
                output.getFD().sync();
                file.finishWrite(output);
            } catch (IOException error) {
                // failWrite discards the partial write, so the previous credential stays in place.
                // If startWrite itself threw, output is null and there is nothing to discard.
                if (output != null) file.failWrite(output);
                throw error;
            }
        }
    }

    @Override public void delete() throws IOException {
        synchronized (LOCK) {
            // The check afterwards turns a leftover base or backup file into an error instead of a
            // silent success.
            file.delete();
            if (isConfigured()) {
                throw new IOException("Cannot remove translation credential");
            }
        }
    }

    /**
     * Loads the Keystore, which load(null) must do before use, and returns the key stored under
     * ALIAS. Otherwise it generates a 256-bit AES key limited to GCM without padding. Randomized
     * encryption makes the provider choose every IV, which is why encrypt never supplies one.
     */
    private static SecretKey key(boolean create)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        if (!create) throw new GeneralSecurityException("Missing device key");
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
