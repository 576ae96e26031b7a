/*
 * Imports user-chosen files as 3DS system files into files/bios/3ds and checks which ones are
 * installed. Each URI's display name, lowercased, must equal one Type's storage name exactly. The
 * content is copied to a temporary file in the same folder, checked for size, compared with the
 * stored copy, and then either reported as already installed or moved into place. The static
 * helpers judge installation by file size alone.
 */
package com.pelririo.nelkanoandroid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class N3dsSystemFilesManager {
    private final Context context;

    N3dsSystemFilesManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * An IOException stops the whole import; files replaced earlier in the same call stay
     * replaced. Rejected entries keep their original display names.
     */
    ImportResult importUris(List<Uri> uris) throws IOException {
        ArrayList<Type> installed = new ArrayList<>();
        ArrayList<Type> alreadyInstalled = new ArrayList<>();
        ArrayList<String> rejected = new ArrayList<>();
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("no se pudo crear la carpeta BIOS 3DS");
        }
        ContentResolver resolver = context.getContentResolver();
        // A null list is treated as empty.
        for (Uri uri : uris == null ? Collections.<Uri>emptyList() : uris) {
            String name = displayName(resolver, uri);
            Type type = typeForName(name);
            if (type == null) {
                rejected.add(name);
                continue;
            }
            // The temporary file is created in the target folder so renameTo stays on one file
            // system.
            File temporary = File.createTempFile("n3ds-system-", ".tmp", directory);
            try {
                copy(resolver, uri, temporary);
                if (!validSize(temporary, type)) {
                    rejected.add(name);
                    continue;
                }
                File destination = new File(directory, type.storageName);
                // sameContent is false when nothing is stored yet, so a first import always goes
                // on to install.
                if (sameContent(temporary, destination)) {
                    // Identical content is reported as already installed.
                    addOnce(alreadyInstalled, type);
                    continue;
                }
                // The old file is deleted first because File.renameTo onto an existing file is not
                // guaranteed to replace it.
                if (destination.exists() && !destination.delete()) {
                    throw new IOException("no se pudo sustituir " + type.label);
                }
                if (!temporary.renameTo(destination)) {
                    throw new IOException("no se pudo guardar " + type.label);
                }
                // Nulled so the finally block does not delete the file just installed.
                temporary = null;
                addOnce(installed, type);
                // If a later file of the same type in one batch differs, the type moves from
                // already installed to installed; for example, an identical boot9.bin followed by
                // a different one reports only installed.
                alreadyInstalled.remove(type);
            } finally {
                // Cleans up after a rejection, an identical file, or an exception.
                if (temporary != null && temporary.exists()) temporary.delete();
            }
        }
        return new ImportResult(installed, alreadyInstalled, rejected);
    }

    static File directory(Context context) {
        return new File(context.getFilesDir(), "bios/3ds");
    }

    static File file(Context context, Type type) {
        return new File(directory(context), type.storageName);
    }

    static boolean isInstalled(Context context, Type type) {
        return validSize(file(context, type), type);
    }

    static boolean requiredInstalled(Context context) {
        for (Type type : Type.values()) {
            if (type.required && !isInstalled(context, type)) return false;
        }
        return true;
    }

    private static Type typeForName(String displayName) {
        // Case is ignored, so "BOOT9.BIN" matches, but "boot9 (1).bin" is rejected.
        String normalized = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        for (Type type : Type.values()) {
            if (type.storageName.equals(normalized)) return type;
        }
        return null;
    }

    private static boolean validSize(File file, Type type) {
        if (file == null || !file.isFile()) return false;
        // Boot ROMs must be exactly 65,536 bytes; the other types need at least one byte.
        if (type == Type.BOOT9 || type == Type.BOOT11) {
            return file.length() == type.minimumBytes;
        }
        return file.length() >= type.minimumBytes;
    }

    private static void copy(ContentResolver resolver, Uri source, File destination) throws IOException {
        InputStream rawInput = resolver.openInputStream(source);
        if (rawInput == null) throw new IOException("no se pudo abrir el archivo seleccionado");
        try (InputStream input = new BufferedInputStream(rawInput);
                FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[32768];
            // The loop ends only at end of stream (-1), and zero-byte reads write nothing.
            for (int count; (count = input.read(buffer)) >= 0; ) {
                if (count > 0) output.write(buffer, 0, count);
            }
        }
    }

    private static boolean sameContent(File candidate, File stored) throws IOException {
        // A length mismatch returns false without reading either file.
        if (!candidate.isFile() || !stored.isFile() || candidate.length() != stored.length()) return false;
        try (InputStream left = new BufferedInputStream(new FileInputStream(candidate));
                InputStream right = new BufferedInputStream(new FileInputStream(stored))) {
            byte[] leftBuffer = new byte[32768], rightBuffer = new byte[32768];
            for (int count; (count = left.read(leftBuffer)) >= 0; ) {
                // Each chunk must have the same count on both sides and equal bytes; partial
                // chunks are trimmed to count, so a 70,000-byte file compares reads of 32,768,
                // 32,768 and 4,464 bytes.
                if (count != right.read(rightBuffer) || !Arrays.equals(
                        count == leftBuffer.length ? leftBuffer : Arrays.copyOf(leftBuffer, count),
                        count == rightBuffer.length ? rightBuffer : Arrays.copyOf(rightBuffer, count))) {
                    return false;
                }
            }
            // Equal only if the stored file is also at its end.
            return right.read() < 0;
        }
    }

    private static void addOnce(List<Type> values, Type type) {
        if (!values.contains(type)) values.add(type);
    }

    /**
     * Tries the provider's display name, then the last path segment, then a fixed label, so it
     * never returns null.
     */
    private static String displayName(ContentResolver resolver, Uri uri) {
        if (uri != null) {
            try (Cursor cursor = resolver.query(
                    uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (value != null && !value.trim().isEmpty()) return value;
                }
            } catch (RuntimeException ignored) {
                // Fall back to the last path segment when the provider cannot report a name.
            }
            String fallback = uri.getLastPathSegment();
            if (fallback != null && !fallback.trim().isEmpty()) return fallback;
        }
        return "archivo desconocido";
    }

    /**
     * minimumBytes is an exact required size for BOOT9 and BOOT11 and a lower bound for the other
     * types; the three required types must all be valid for requiredInstalled to return true.
     */
    enum Type {
        BOOT9("3DS BOOT9", "boot9.bin", 65_536L, true),
        BOOT11("3DS BOOT11", "boot11.bin", 65_536L, true),
        AES_KEYS("3DS AES keys", "aes_keys.txt", 1L, true),
        SEEDDB("3DS seed database", "seeddb.bin", 1L, false),
        SHARED_FONT("3DS shared font", "shared_font.bin", 1L, false),
        DSP_FIRMWARE("3DS DSP firmware", "dspfirm.cdc", 1L, false);

        final String label;
        final String storageName;
        final long minimumBytes;
        final boolean required;

        Type(String label, String storageName, long minimumBytes, boolean required) {
            this.label = label;
            this.storageName = storageName;
            this.minimumBytes = minimumBytes;
            this.required = required;
        }
    }

    /**
     * Copies each list and wraps it as unmodifiable, so later changes to the caller's lists do not
     * show through.
     */
    static final class ImportResult {
        final List<Type> installed;
        final List<Type> alreadyInstalled;
        final List<String> rejected;

        ImportResult(List<Type> installed, List<Type> alreadyInstalled, List<String> rejected) {
            this.installed = Collections.unmodifiableList(new ArrayList<>(installed));
            this.alreadyInstalled = Collections.unmodifiableList(new ArrayList<>(alreadyInstalled));
            this.rejected = Collections.unmodifiableList(new ArrayList<>(rejected));
        }
    }

}
