/*
 * Copies and hashes project source files under a shared 512 MiB size limit, consulting the task
 * monitor for each 64 KiB buffer. copy takes a private snapshot of an imported file, reporting
 * progress, and sha256 fingerprints a file as lowercase hex.
 */
package com.pelririo.nelkano.translation.project;

import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ProjectFiles {
    /**
     * 512 MiB, which is 536,870,912 bytes.
     */
    public static final long MAX_SOURCE_BYTES = 512L << 20;

    private ProjectFiles() {
    }

    public static void copy(File source, File target, TaskMonitor monitor) throws IOException {
        long length = source.length();
        // Empty files are rejected here, while sha256 accepts them.
        if (!source.isFile() || length <= 0 || length > MAX_SOURCE_BYTES) {
            throw new IOException("Invalid source size (max 512 MiB)");
        }
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long done = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                monitor.check();
                done += read;
                // The size is checked again while reading because the file can grow after length()
                // was sampled; progress keeps that initial length as its total.
                if (done > MAX_SOURCE_BYTES) {
                    throw new IOException("Source exceeds limit");
                }
                output.write(buffer, 0, read);
                monitor.progress("copy", done, length);
            }
            // Forces the copied bytes to the storage device before the stream closes, so the copy
            // is on disk once this method returns.
            output.getFD().sync();
        }
    }

    public static String sha256(File file, TaskMonitor monitor) throws IOException {
        try {
            if (!file.isFile() || file.length() > MAX_SOURCE_BYTES) {
                throw new IOException("Invalid source");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            try (FileInputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    monitor.check();
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest()) {
                // Each byte becomes two lowercase hex digits, high nibble first; for example 0xAB
                // gives "ab", so a SHA-256 digest yields 64 characters.
                builder.append(Character.forDigit((value >>> 4) & 15, 16));
                builder.append(Character.forDigit(value & 15, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new AssertionError(exception);
        }
    }
}
