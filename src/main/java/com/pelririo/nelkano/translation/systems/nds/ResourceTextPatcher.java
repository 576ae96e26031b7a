/*
 * Rewrites translated text inside a resource that may be nested in containers, following request
 * keys whose path segments name a container format and a member index. edit descends only into
 * requested members and runs IndexedTextWriter on each leaf. It then repacks every changed
 * container with the matching rebuild helper and decodes the result again to prove each member
 * came back exactly as written. The accepted, applied and expanded counters grow across all edit
 * calls on one instance, so expanded limits the total work of a whole patch run.
 */
package com.pelririo.nelkano.translation.systems.nds;

import com.pelririo.nelkano.translation.ResourceDecoder;
import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TextFormat;
import com.pelririo.nelkano.translation.TranslationBuildService;
import com.pelririo.nelkano.translation.formats.archive.IndexedResourceArchiveDecoder;
import com.pelririo.nelkano.translation.formats.archive.NarcDecoder;
import com.pelririo.nelkano.translation.formats.archive.NtroArchiveDecoder;
import com.pelririo.nelkano.translation.formats.archive.NtroChunks;
import com.pelririo.nelkano.translation.formats.compression.Lz10Decoder;
import com.pelririo.nelkano.translation.formats.text.CompanionTextFormats;
import com.pelririo.nelkano.translation.formats.text.IndexedTextWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ResourceTextPatcher {
    /**
     * Keys are slash-separated paths; a segment "operation:index" selects member index of the
     * container that operation decodes.
     */
    private final Map<String, List<TranslationBuildService.Text>> requests;
    private final Map<String, TextFormat> companions;
    /**
     * Holds the request path plus the writer's key for every text a leaf edit accepted.
     */
    final Set<String> accepted = new HashSet<>();
    int applied;
    /**
     * Adds up the sizes of every requested buffer visited. It is never reset and is checked
     * against the 256 MiB limit.
     */
    private long expanded;

    ResourceTextPatcher(Map<String, List<TranslationBuildService.Text>> r) { this(r, Collections.emptyMap()); }
    ResourceTextPatcher(Map<String, List<TranslationBuildService.Text>> r, Map<String, TextFormat> c) {
        requests = r; companions = c;
    }
    boolean requested(String path) {
        // Matches the path itself or any proper ancestor of a key. The added slash stops "a/b"
        // from matching the key "a/bc".
        for (String key : requests.keySet()) if (key.equals(path) || key.startsWith(path + "/")) return true;
        return false;
    }
    byte[] edit(String path, String name, byte[] data, TaskMonitor monitor) throws IOException {
        return edit(path, name, data, monitor, 0);
    }
    private byte[] edit(String path, String name, byte[] data, TaskMonitor monitor, int depth)
            throws IOException {
        monitor.check();
        // Unrequested members come back as the same array. The changed test then sees them as
        // unchanged, and they never count toward expanded.
        if (!requested(path)) return data;
        // Nesting past six levels, a buffer over 8 MiB, or more than 256 MiB visited in total
        // aborts the whole patch.
        if (depth > 6 || data.length > 8 * 1024 * 1024 || (expanded += data.length) > 256L * 1024 * 1024)
            throw new IOException("Patch traversal budget");
        ResourceDecoder decoder = null; String operation = null;
        // Every deeper key must name the same operation for its next segment, because a buffer can
        // be unpacked only one way. For path "r" and key "r/nitro-lz10-v1:0/x", the step is
        // "nitro-lz10-v1:0" and the operation is "nitro-lz10-v1".
        for (String key : requests.keySet()) if (key.startsWith(path + "/")) {
            String step = key.substring(path.length() + 1).split("/", 2)[0];
            String current = step.substring(0, step.lastIndexOf(':'));
            if (operation != null && !operation.equals(current))
                throw new IOException("Conflicting resource transforms");
            operation = current;
        }
        // With no deeper key, this path is a leaf rewritten from its own text list.
        if (operation == null) {
            List<TranslationBuildService.Text> texts = requests.get(path);
            if (texts == null) return data;
            IndexedTextWriter.Result result = IndexedTextWriter.replace(name, data, texts, monitor,
                    companions.get(CompanionTextFormats.directory(name)));
            // A null result means nothing was replaced, so the buffer passes through unchanged.
            if (result == null) return data;
            for (String key : result.accepted) accepted.add(path + "/" + key);
            applied += result.applied; return result.bytes;
        }
        if (operation.equals("nitro-narc-v1")) decoder = new NarcDecoder();
        else if (operation.equals("nitro-lz10-v1")) decoder = new Lz10Decoder();
        else if (operation.equals("key-offset-length-archive-v1"))
            decoder = new IndexedResourceArchiveDecoder();
        else if (operation.equals("ntro-resource-archive-v1")) decoder = new NtroArchiveDecoder();
        // An unknown operation leaves the buffer as it is instead of failing.
        if (decoder == null) return data;
        List<ResourceDecoder.Part> parts = decoder.decode(data, 8 * 1024 * 1024, monitor);
        List<byte[]> replacement = new ArrayList<>(); boolean changed = false;
        for (int i = 0; i < parts.size(); i++) {
            ResourceDecoder.Part part = parts.get(i);
            // The child path adds "operation:index" in the same form the request keys use, while
            // the display name adds "!/" and the member name.
            byte[] next = edit(path + "/" + operation + ":" + i, name + "!/" + part.name, part.bytes,
                    monitor, depth + 1);
            replacement.add(next); changed |= !Arrays.equals(next, part.bytes);
        }
        // Returning the input array keeps an untouched container byte-identical and lets the
        // parent see it as unchanged.
        if (!changed) return data;
        byte[] rebuilt;
        if (decoder instanceof Lz10Decoder) rebuilt = lz10(replacement.get(0), monitor);
        else if (decoder instanceof NarcDecoder) rebuilt = narc(data, parts, replacement);
        else if (decoder instanceof NtroArchiveDecoder) rebuilt = ntro(data, replacement);
        else rebuilt = indexed(data, replacement);
        // Decode the rebuilt container again to make sure every member round-trips unchanged.
        List<ResourceDecoder.Part> verified = decoder.decode(rebuilt, 8 * 1024 * 1024, monitor);
        // Names are also compared with the first decode, so a rebuild that reorders or renames
        // members is rejected.
        if (verified.size() != parts.size()) throw new IOException("Archive member count changed");
        for (int i = 0; i < verified.size(); i++)
            if (!Arrays.equals(verified.get(i).bytes, replacement.get(i))
                    || !verified.get(i).name.equals(parts.get(i).name))
                throw new IOException("Archive reconstruction changed a member");
        return rebuilt;
    }
    /**
     * Reads a little-endian 32-bit value; put writes the same layout.
     */
    private static int get(byte[] data, int o) {
        return (data[o] & 255) | ((data[o + 1] & 255) << 8) | ((data[o + 2] & 255) << 16)
                | ((data[o + 3] & 255) << 24);
    }
    private static void put(byte[] data, int o, int value) {
        for (int i = 0; i < 4; i++) data[o + i] = (byte) (value >>> (8 * i));
    }
    /**
     * Rebuilds a table of 12-byte entries after 4 leading bytes. Each entry's offset (entry+4) and
     * length (entry+8) are rewritten and the members are packed with no padding. Two members of 5
     * and 7 bytes get a 28-byte header and offsets 28 and 33.
     */
    private static byte[] indexed(byte[] source, List<byte[]> parts) throws IOException {
        byte[] header = Arrays.copyOf(source, 4 + parts.size() * 12);
        ByteArrayOutputStream out = new ByteArrayOutputStream(); out.write(header);
        for (int i = 0; i < parts.size(); i++) {
            int at = i * 12; put(header, at + 8, out.size());
            put(header, at + 12, parts.get(i).length); out.write(parts.get(i));
        }
        // The header was patched after it was written, so this copy overlays the corrected table.
        byte[] result = out.toByteArray(); System.arraycopy(header, 0, result, 0, header.length);
        return result;
    }
    /**
     * Rewrites chunk 0x0f, whose 20-byte entries take each member's offset (at +8) within the new
     * chunk 0x10 and its length (at +12).
     */
    private static byte[] ntro(byte[] source, List<byte[]> parts) throws IOException {
        Map<Long, NtroChunks.Chunk> chunks = NtroChunks.read(source);
        NtroChunks.Chunk file = chunks.get(0x0fL);
        byte[] table = Arrays.copyOfRange(source, file.offset, file.offset + file.length);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < parts.size(); i++) {
            put(table, i * 20 + 8, data.size()); put(table, i * 20 + 12, parts.get(i).length);
            data.write(parts.get(i));
        }
        Map<Long, byte[]> values = new HashMap<>();
        values.put(0x0fL, table); values.put(0x10L, data.toByteArray());
        return NtroChunks.replace(source, values);
    }
    private static byte[] narc(byte[] source, List<ResourceDecoder.Part> originals, List<byte[]> edited)
            throws IOException {
        int off = 16, fat = -1, fimg = -1;
        // Walks the chunks after the 16-byte header, using each chunk's size at +4, to find the
        // BTAF and GMIF tags as stored.
        while (off < source.length) {
            String type = new String(source, off, 4, StandardCharsets.US_ASCII);
            if (type.equals("BTAF")) fat = off;
            if (type.equals("GMIF")) fimg = off;
            off += get(source, off + 4);
        }
        int size = get(source, fimg + 4);
        byte[] rebuilt = source.clone(); ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(source, fimg, 8); int cursor = fimg + 8;
        for (int i = 0; i < originals.size(); i++) {
            ResourceDecoder.Part original = originals.get(i);
            // Bytes between members are kept, and each member start is padded to a multiple of
            // four. Part offsets are absolute positions in source.
            image.write(source, cursor, original.offset - cursor);
            while (image.size() % 4 != 0) image.write(0);
            // FAT entry i holds a start and an end from fat+12, both relative to the image data
            // after its 8-byte header. A first member of 10 bytes gets start 0 and end 10.
            put(rebuilt, fat + 12 + i * 8, image.size() - 8); image.write(edited.get(i));
            put(rebuilt, fat + 16 + i * 8, image.size() - 8);
            cursor = original.offset + original.bytes.length;
        }
        image.write(source, cursor, fimg + size - cursor);
        while (image.size() % 4 != 0) image.write(0);
        byte[] newFimg = image.toByteArray(); put(newFimg, 4, newFimg.length);
        // The value at offset 8 of the file header becomes the old total minus the old image size
        // plus the new image size.
        put(rebuilt, 8, source.length - size + newFimg.length);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(rebuilt, 0, fimg); result.write(newFimg);
        result.write(rebuilt, fimg + size, source.length - fimg - size);
        return result.toByteArray();
    }
    /**
     * Writes byte 0x10 and a 24-bit little-endian length, then groups of one flag byte and up to
     * eight tokens. The highest flag bit describes the first token.
     */
    static byte[] lz10(byte[] data, TaskMonitor monitor) throws IOException {
        if (data.length == 0 || data.length > 0xffffff) throw new IOException("LZ10 input limit");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10); out.write(data.length); out.write(data.length >>> 8); out.write(data.length >>> 16);
        // heads keeps the newest position for each 16-bit hash of three bytes, and links chains
        // back to older positions with the same hash.
        int[] heads = new int[65536], links = new int[data.length];
        Arrays.fill(heads, -1); Arrays.fill(links, -1); int position = 0;
        while (position < data.length) {
            monitor.check();
            int flags = 0; ByteArrayOutputStream group = new ByteArrayOutputStream();
            for (int i = 7; i >= 0 && position < data.length; i--) {
                int best = 0, distance = 0;
                if (position + 2 < data.length) {
                    int candidate = heads[hash(data, position)]; int checks = 0;
                    // The search is limited to the 4096-byte window a 12-bit distance can reach
                    // and to 128 probes.
                    while (candidate >= 0 && position - candidate <= 4096 && checks++ < 128) {
                        int length = 0;
                        // A match may overlap the bytes being produced. It stops at 18, the most
                        // four bits can hold after subtracting three.
                        while (length < 18 && position + length < data.length
                                && data[candidate + length] == data[position + length]) length++;
                        // The strict comparison keeps the nearest candidate on ties, because
                        // chains run from newest to oldest.
                        if (length > best && length >= 3) { best = length; distance = position - candidate;
                            if (length == 18) break; }
                        candidate = links[candidate];
                    }
                }
                int consumed = best >= 3 ? best : 1;
                if (best >= 3) {
                    // A reference stores length minus three in the high nibble and distance minus
                    // one in 12 bits. For "abcabcabc" at position 3, the match is 6 bytes at
                    // distance 3, written as 0x30 0x02 with flag byte 0x10.
                    flags |= 1 << i; int len = best - 3, dist = distance - 1;
                    group.write((len << 4) | (dist >>> 8)); group.write(dist);
                } else group.write(data[position]);
                // Positions inside a match are indexed too, so later matches can start anywhere.
                for (int j = position; j < position + consumed && j + 2 < data.length; j++) {
                    int key = hash(data, j); links[j] = heads[key]; heads[key] = j;
                }
                position += consumed;
            }
            out.write(flags); group.writeTo(out);
        }
        return out.toByteArray();
    }
    /**
     * A collision only costs a probe, since each candidate is verified byte by byte.
     */
    private static int hash(byte[] d, int p) {
        return (((d[p] & 255) * 251 + (d[p + 1] & 255)) * 251 + (d[p + 2] & 255)) & 65535;
    }
}
