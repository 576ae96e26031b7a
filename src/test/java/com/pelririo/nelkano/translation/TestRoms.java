/*
 * Assembles a minimal NDS image byte by byte. nds lays out a header, a file name table with one
 * folder, a file allocation table and an arm9 block holding one English string, then copies in two
 * message tables, the second of them LZ10-compressed. messages, lz10, crc and the little-endian
 * writers put16 and put32 supply the pieces that nds places and checksums.
 */
package com.pelririo.nelkano.translation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Builds a small NDS image: en/msg.bin (a keyed message table) and en/msg.lz (the same, LZ10). */
public final class TestRoms {
    /**
     * The two lines of the uncompressed table, in order; tests compare translations against them.
     */
    public static final String[] LINES = {"Hello there, traveler!", "Where is the castle?"};

    private TestRoms() {}

    public static File nds(File file) throws IOException {
        byte[] table = messages(LINES);
        byte[][] files = {table, lz10(messages("Open the gate.", "The bridge is closed."))};
        // The header area runs up to 0x8000, followed by one 0x200-byte slot per file, giving
        // 0x8400 bytes for two files. Each file must fit its slot: the plain table is 68 bytes and
        // the compressed one 76.
        byte[] rom = new byte[0x8000 + files.length * 0x200];
        // FNT: root with folder "en" (directory 1), which names files 0 and 1.
        byte[] fnt = new byte[64];
        // Directory 0 lists its entries at byte 16, and there are two directories. Directory 1
        // lists at byte 22, starts at file id 0 and has parent 0xf000. The value 22 is where p
        // lands after the root list: 16 + 1 + 2 + 2 + 1.
        put32(fnt, 0, 16); put16(fnt, 6, 2);
        put32(fnt, 8, 22); put16(fnt, 12, 0); put16(fnt, 14, 0xf000);
        int p = 16;
        fnt[p++] = (byte) 0x82; fnt[p++] = 'e'; fnt[p++] = 'n'; put16(fnt, p, 0xf001); p += 3;  // folder id, then the 0 that ends the root list
        // Each entry is a length byte followed by the name. The zero byte left after msg.lz ends
        // directory 1's list.
        for (String name : new String[]{"msg.bin", "msg.lz"}) {
            fnt[p++] = (byte) name.length();
            System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, fnt, p, name.length());
            p += name.length();
        }
        System.arraycopy(fnt, 0, rom, 0x200, fnt.length);
        // The header records the name table at 0x200 and the allocation table at 0x300, which uses
        // 8 bytes per file, each with its size.
        put32(rom, 0x40, 0x200); put32(rom, 0x44, fnt.length);
        put32(rom, 0x48, 0x300); put32(rom, 0x4c, files.length * 8);
        // arm9 payload with a plain English string, listed only by desktop discovery.
        byte[] code = "Press START to begin the adventure.\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(code, 0, rom, 0x4000, code.length);
        // The header points at the code block at 0x4000, with a size of 0x100.
        put32(rom, 0x20, 0x4000); put32(rom, 0x2c, 0x100);
        for (int i = 0; i < files.length; i++) {
            int start = 0x8000 + i * 0x200;
            System.arraycopy(files[i], 0, rom, start, files[i].length);
            // Each allocation entry holds the file's start and end offsets; file 0 spans 0x8000 to
            // 0x8044.
            put32(rom, 0x300 + i * 8, start); put32(rom, 0x304 + i * 8, start + files[i].length);
        }
        // All other header bytes are written before the checksums. The second checksum covers
        // bytes 0 to 0x15d, including the first checksum at 0x15c, so it must be computed last.
        System.arraycopy("NELKANOTEST".getBytes(StandardCharsets.US_ASCII), 0, rom, 0, 11);
        put16(rom, 0x15c, crc(rom, 0xc0, 0x9c));
        put16(rom, 0x15e, crc(rom, 0, 0x15e));
        Files.write(file.toPath(), rom);
        return file;
    }

    /** "MSG\0", count, (id, offset) pairs, NUL-terminated strings padded to 4 bytes. */
    public static byte[] messages(String... lines) {
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        byte[] head = new byte[8 + 8 * lines.length];
        System.arraycopy("MSG\0".getBytes(StandardCharsets.US_ASCII), 0, head, 0, 4);
        put32(head, 4, lines.length);
        for (int i = 0; i < lines.length; i++) {
            // Ids count up from 100, and each offset is measured from the start of the table. For
            // the two LINES the header is 24 bytes, so the offsets are 24 and 47 (24 plus 22
            // characters and the NUL).
            put32(head, 8 + i * 8, 100 + i); put32(head, 12 + i * 8, head.length + pool.size());
            pool.writeBytes(lines[i].getBytes(StandardCharsets.US_ASCII)); pool.write(0);
        }
        while (pool.size() % 4 != 0) pool.write(0);
        byte[] out = Arrays.copyOf(head, head.length + pool.size());
        System.arraycopy(pool.toByteArray(), 0, out, head.length, pool.size());
        return out;
    }

    /** LZ10 with literal tokens only. */
    static byte[] lz10(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: 0x10, then the uncompressed length as three little-endian bytes, so lengths
        // below 16 MiB fit.
        out.write(0x10); out.write(data.length); out.write(data.length >>> 8); out.write(data.length >>> 16);
        // A zero flag byte before each group of up to eight bytes marks all of them as literals.
        // The 64-byte second table becomes 4 + 8 + 64 = 76 bytes.
        for (int i = 0; i < data.length; i += 8) { out.write(0); out.write(data, i, Math.min(8, data.length - i)); }
        while (out.size() % 4 != 0) out.write(0);
        return out.toByteArray();
    }

    static int crc(byte[] data, int offset, int length) {
        // Reflected CRC-16 with polynomial 0xA001, start value 0xFFFF and no final inversion; only
        // the low 16 bits are ever set.
        int crc = 0xffff;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 255;
            for (int bit = 0; bit < 8; bit++) crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xa001 : 0);
        }
        return crc;
    }

    static void put16(byte[] d, int o, int v) { d[o] = (byte) v; d[o + 1] = (byte) (v >>> 8); }
    static void put32(byte[] d, int o, int v) { put16(d, o, v); put16(d, o + 2, v >>> 16); }
}
