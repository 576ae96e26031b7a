/*
 * Splits a Nitro NARC file into members. It checks the 16-byte header and walks the blocks, which
 * must tile the file exactly, recording the BTAF allocation table, the GMIF data and the optional
 * BTNF name block. It then cuts each member out of GMIF using the table's start and end offsets.
 * Names come from NitroFileNames when a usable name table is present and fall back to member-N
 * otherwise. The instance limit caps how many members the table may declare.
 */
package com.pelririo.nelkano.translation.formats.archive;

import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NarcDecoder implements ResourceDecoder {
    private final int limit;

    public NarcDecoder() { this(8_192); }
    public NarcDecoder(int limit) {
        // The limit must fit a u16, so it ranges from 1 to 65535; the default is 8192.
        if (limit < 1 || limit > 0xffff) throw new IllegalArgumentException("NARC member limit");
        this.limit = limit;
    }

    @Override public String id() { return "nitro-narc-v1"; }

    @Override public boolean recognizes(byte[] data) {
        return data.length >= 4 && tag(data, 0).equals("NARC");
    }

    private static String tag(byte[] data, int offset) {
        return new String(data, offset, 4, StandardCharsets.US_ASCII);
    }

    /**
     * u32 and u16 read little-endian values.
     */
    private static long u32(byte[] data, int offset) {
        return (data[offset] & 0xffL) | ((data[offset + 1] & 0xffL) << 8)
                | ((data[offset + 2] & 0xffL) << 16) | ((data[offset + 3] & 0xffL) << 24);
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    @Override public List<Part> decode(byte[] data, int maxExpanded, TaskMonitor monitor) throws IOException {
        // Two byte-order and version pairs are accepted, the u32 at 8 must equal the file length,
        // and the header size field must be 16.
        if (data.length < 16 || !recognizes(data)
                || ((u16(data, 4) != 0xfffe || u16(data, 6) != 0x0100)
                && (u16(data, 4) != 0xfeff || u16(data, 6) != 0x0001))
                || u32(data, 8) != data.length || u16(data, 12) != 16) throw new IOException("Invalid NARC header");
        int blocks = u16(data, 14);
        if (blocks < 2 || blocks > 64) throw new IOException("NARC block count");
        int offset = 16, fatOffset = -1, fatLimit = 0, dataOffset = -1,
                dataLimit = 0, namesOffset = -1, namesLimit = 0;
        for (int i = 0; i < blocks; i++) {
            monitor.check();
            if (offset > data.length - 8) throw new IOException("Truncated NARC block");
            // Each block's size includes its 8-byte tag and size header, so a size under 8 cannot
            // be valid, and GMIF and BTNF content starts 8 bytes in.
            long size = u32(data, offset + 4);
            if (size < 8 || size > data.length - offset) throw new IOException("NARC block bounds");
            String type = tag(data, offset);
            if (type.equals("BTAF")) {
                if (fatOffset >= 0) throw new IOException("Duplicate NARC FAT");
                // BTAF keeps the block start, so its member count sits at +8 and its entries start
                // at +12.
                fatOffset = offset; fatLimit = offset + (int) size;
            }
            if (type.equals("GMIF")) {
                if (dataOffset >= 0) throw new IOException("Duplicate NARC data");
                dataOffset = offset + 8; dataLimit = offset + (int) size;
            }
            if (type.equals("BTNF")) {
                if (namesOffset >= 0) throw new IOException("Duplicate NARC names");
                namesOffset = offset + 8; namesLimit = offset + (int) size;
            }
            offset += size;
        }
        if (offset != data.length || fatOffset < 0 || dataOffset < 0 || fatLimit - fatOffset < 12) {
            throw new IOException("Incomplete NARC");
        }
        long rawCount = u32(data, fatOffset + 8);
        // Each allocation entry takes 8 bytes after a 12-byte prefix, so 3 members need 36 bytes
        // within the block.
        if (rawCount > limit || 8 * rawCount + 12 > fatLimit - fatOffset) {
            throw new IOException("NARC member limit");
        }
        int count = (int) rawCount;
        String[] names = new String[count];
        if (namesOffset >= 0) {
            byte[] nameTable = Arrays.copyOfRange(data, namesOffset, namesLimit);
            // NitroFileNames would reject this 8-byte table because its first offset, 4, lies
            // inside the 8-byte directory table, so the names stay null here.
            if (nameTable.length == 8 && u32(nameTable, 0) == 4 && u32(nameTable, 4) == 65536) {
                // This NARC legitimately uses synthetic bare IDs instead of FNT entries.
            } else names = NitroFileNames.names(nameTable, count, monitor);
        }
        List<Part> result = new ArrayList<>();
        long expanded = 0, previousEnd = 0;
        for (int id = 0; id < count; id++) {
            monitor.check();
            int entry = fatOffset + 12 + id * 8;
            long start = u32(data, entry), end = u32(data, entry + 4);
            // Members may leave gaps or be empty but never go backwards, and their offsets are
            // relative to the GMIF content.
            if (start < previousEnd || end < start || end > dataLimit - dataOffset) throw new IOException("Invalid/overlapping NARC member");
            expanded += end - start;
            if (expanded > maxExpanded) throw new IOException("NARC expansion budget");
            String name = names[id];
            result.add(new Part(name != null ? name : "member-" + id, dataOffset + (int) start,
                    Arrays.copyOfRange(data, dataOffset + (int) start, dataOffset + (int) end)));
            previousEnd = end;
        }
        return result;
    }
}
