/*
 * Deletes three fixed file names from ps1/bios under the app files directory and returns how many
 * it removed. It throws when that directory or any candidate's canonical path differs from its
 * absolute path, as through a symbolic link, so it never deletes through a redirect.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.IOException;

final class Ps1LegacySystemFilesCleanup {
    private Ps1LegacySystemFilesCleanup() {
    }

    /** Removes only the three retired PS1 imports. */
    static int remove(File filesDir) throws IOException {
        // Canonicalizing the root first means a link higher in filesDir's own path does not trip
        // the checks below.
        File root = filesDir.getCanonicalFile();
        File legacyDirectory = new File(root, "ps1/bios");
        if (!legacyDirectory.getCanonicalFile().equals(legacyDirectory.getAbsoluteFile())) {
            throw new IOException("Retired PS1 import directory is redirected");
        }

        String[] retiredImports = {
                "scph5500-9c042185.bin",
                "scph5501-11052b64.bin",
                "scph5502-1faaa18f.bin"
        };
        int removed = 0;
        for (String name : retiredImports) {
            File candidate = new File(legacyDirectory, name);
            if (!candidate.getCanonicalFile().equals(candidate.getAbsoluteFile())) {
                throw new IOException("Retired PS1 import is redirected");
            }
            // A missing file is skipped, but a directory at that name, or a failed delete, throws
            // and stops the remaining names.
            if (!candidate.exists()) continue;
            if (!candidate.isFile() || !candidate.delete()) {
                throw new IOException("Cannot remove retired PS1 import: " + name);
            }
            removed++;
        }
        return removed;
    }
}
