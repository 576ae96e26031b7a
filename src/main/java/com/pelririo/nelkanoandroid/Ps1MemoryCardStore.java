/*
 * Keeps two 128 KiB card images per game as files named after the game identity under
 * ps1/memory-cards. Writes go to a .tmp file that is synced, then the old file is renamed to .bak,
 * the .tmp is renamed into place and the .bak is removed. read first restores a .bak when the main
 * file is missing, which recovers a write interrupted between the two renames.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class Ps1MemoryCardStore {
    /**
     * 131072 bytes; read, isValid and writeAtomically all demand exactly this length.
     */
    static final int CARD_BYTES = 128 * 1024;
    static final int CARD_SLOTS = 2;

    private Ps1MemoryCardStore() {
    }

    static String identityFor(RomEntry entry) {
        if (entry != null && entry.identity != null && !entry.identity.isEmpty()) {
            return entry.identity;
        }
        // Without an identity, the hex hash of the path is used, and "ps1" when there is no entry
        // or path.
        return entry != null && entry.path != null ? Integer.toHexString(entry.path.hashCode()) : "ps1";
    }

    static File[] filesFor(File filesDirectory, String identity) throws IOException {
        File directory = new File(filesDirectory, "ps1/memory-cards");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("no se pudo crear memory cards PS1");
        }
        String safe = safeStem(identity);
        File[] cards = new File[CARD_SLOTS];
        // Identity "Game (USA)" becomes stem "Game_USA_", giving Game_USA_-slot1.mcr and
        // Game_USA_-slot2.mcr.
        cards[0] = new File(directory, safe + "-slot1.mcr");
        cards[1] = new File(directory, safe + "-slot2.mcr");
        return cards;
    }

    static byte[] read(File file) throws IOException {
        recoverInterruptedWrite(file);
        if (file == null || !file.isFile()) return null;
        // A file of any other size throws instead of returning a partial card.
        if (file.length() != CARD_BYTES) throw new IOException("memory card PS1 invalida");
        byte[] bytes = new byte[CARD_BYTES];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // whole card is filled or the stream ends early.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) throw new IOException("lectura de memory card incompleta");
                offset += read;
            }
        }
        return bytes;
    }

    static boolean isValid(byte[] bytes) {
        return bytes != null && bytes.length == CARD_BYTES;
    }

    static void writeAtomically(File file, byte[] bytes) throws IOException {
        if (!isValid(bytes)) throw new IOException("memory card PS1 invalida");
        File directory = file == null ? null : file.getParentFile();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("carpeta de memory card inaccesible");
        }
        File temporary = new File(directory, file.getName() + ".tmp");
        File backup = new File(directory, file.getName() + ".bak");
        // A stale .tmp left by an earlier failed write is removed first.
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("no se pudo preparar memory card temporal");
        }
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            // Syncing before the renames puts the new bytes on disk before the old file is moved
            // aside.
            output.getFD().sync();
        }
        if (backup.exists() && !backup.delete()) {
            temporary.delete();
            throw new IOException("no se pudo preparar respaldo de memory card");
        }
        if (file.exists() && !file.renameTo(backup)) {
            temporary.delete();
            throw new IOException("no se pudo respaldar memory card");
        }
        if (!temporary.renameTo(file)) {
            // If the final rename fails, the backup is moved back so the previous card is not
            // lost.
            if (!file.exists() && backup.exists()) backup.renameTo(file);
            throw new IOException("no se pudo guardar memory card");
        }
        if (backup.exists()) backup.delete();
    }

    private static void recoverInterruptedWrite(File file) throws IOException {
        if (file == null) return;
        File directory = file.getParentFile();
        if (directory == null) return;
        File backup = new File(directory, file.getName() + ".bak");
        if (!file.exists() && backup.isFile() && !backup.renameTo(file)) {
            throw new IOException("no se pudo recuperar memory card");
        }
    }

    private static String safeStem(String value) {
        // Each run of characters outside letters, digits, dot, underscore and dash becomes a
        // single underscore, and an empty result falls back to "ps1".
        String safe = value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]+", "_");
        return safe.isEmpty() ? "ps1" : safe;
    }
}
