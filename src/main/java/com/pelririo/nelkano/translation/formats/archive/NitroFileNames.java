/*
 * Resolves a Nitro file name table into a path for each file ID. The table opens with 8-byte
 * directory records: a u32 subtable offset, a u16 first file ID and, in record 0, a u16 directory
 * count at byte 6. visit walks the root's subtable recursively, giving consecutive IDs to files
 * and descending into folders. IDs that get no name remain null in the returned array.
 */
package com.pelririo.nelkano.translation.formats.archive;

import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class NitroFileNames {
    private NitroFileNames() {}

    public static String[] names(byte[] fnt, int count, TaskMonitor monitor) throws IOException {
        if (fnt.length < 8) throw new IOException("Truncated FNT");
        String[] result = new String[count];
        int directories = u16(fnt, 6);
        if (directories < 1 || directories > 4096 || directories * 8 > fnt.length) {
            throw new IOException("Invalid FNT directory table");
        }
        visit(fnt, 0, "", result, new HashSet<>(), directories, 0, monitor);
        return result;
    }

    private static void visit(byte[] fnt, int directory, String prefix, String[] result,
                              Set<Integer> visited, int directories, int depth, TaskMonitor monitor) throws IOException {
        monitor.check();
        // The visited set rejects cycles and directories reached twice, and depth is capped at 64.
        if (depth > 64 || directory >= directories || !visited.add(directory)) {
            throw new IOException("Invalid/cyclic FNT directory");
        }
        long offsetValue = u32(fnt, directory * 8);
        // Subtables must lie after the directory table.
        if (offsetValue < directories * 8L || offsetValue >= fnt.length) throw new IOException("Invalid FNT offset");
        int offset = (int) offsetValue;
        int file = u16(fnt, directory * 8 + 4);
        Set<String> names = new HashSet<>();
        while (true) {
            monitor.check();
            range(offset, 1, fnt.length);
            // A control byte of 0 ends the listing; otherwise the low 7 bits give the name length,
            // and the high bit marks a folder followed by a u16 ID, so 0x85 is a folder with a
            // 5-byte name.
            int control = fnt[offset++] & 0xff;
            if (control == 0) return;
            int length = control & 0x7f;
            boolean folder = (control & 0x80) != 0;
            range(offset, length + (folder ? 2 : 0), fnt.length);
            String name = new String(fnt, offset, length, StandardCharsets.ISO_8859_1);
            if (length == 0 || name.equals(".") || name.equals("..") || name.contains("/")
                    || name.contains("\\") || name.chars().anyMatch(c -> c < 32) || !names.add(name)) {
                throw new IOException("Invalid FNT name");
            }
            offset += length;
            if (folder) {
                int id = u16(fnt, offset);
                offset += 2;
                // Folder IDs are 0xf000 plus the directory index, so 0xf001 visits directory 1.
                if (id < 0xf000) throw new IOException("Invalid FNT folder ID");
                visit(fnt, id - 0xf000, prefix + name + "/", result, visited, directories, depth + 1, monitor);
            } else {
                if (file >= result.length || result[file] != null) throw new IOException("Duplicate/out-of-range FAT ID");
                result[file++] = prefix + name;
            }
        }
    }

    private static void range(long offset, long length, long size) throws IOException {
        // Comparing length with size minus offset avoids overflow.
        if (offset < 0 || length < 0 || offset > size || length > size - offset) {
            throw new IOException("NDS range outside file");
        }
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long u32(byte[] data, int offset) {
        return Integer.toUnsignedLong(u16(data, offset) | (u16(data, offset + 2) << 16));
    }
}
