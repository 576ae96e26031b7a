/*
 * Parses a 128 KiB save made of two 0xE000-byte slots, each holding 14 sections of 0x1000 bytes. A
 * section is accepted when its footer id, signature and checksum match. A slot with all 14
 * accepted is valid, and the valid slot with the newer unsigned save index becomes active. Section
 * positions are recorded by footer id, not by physical order, and the trainer-name and party
 * readers look them up there. withPartyPokemon edits a copy, recomputes that section's checksum
 * and re-parses it.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PokemonGen3Save {
    public static final int SAVE_BYTES = 0x20000;

    public static final class SaveFormatException extends Exception {
        public SaveFormatException(String message) {
            super(message);
        }
    }

    /**
     * 14 sections of 0x1000 bytes make exactly 0xE000.
     */
    private static final int SLOT_BYTES = 0xE000;
    private static final int SECTION_BYTES = 0x1000;
    /**
     * Only the first 0x0F80 bytes of a section enter its checksum; the footer fields sit after
     * them.
     */
    private static final int SECTION_DATA_BYTES = 0x0F80;
    private static final int SECTION_COUNT = 14;
    private static final int FOOTER_CHECKSUM = 0x0FF6;
    private static final int FOOTER_SECTION_ID = 0x0FF4;
    private static final int FOOTER_SIGNATURE = 0x0FF8;
    private static final int FOOTER_SAVE_INDEX = 0x0FFC;
    private static final long SIGNATURE = 0x08012025L;

    private static final int SECTION_TRAINER = 0;
    private static final int SECTION_TEAM_ITEMS = 1;
    private static final int PARTY_COUNT_OFFSET = 0x0234;
    private static final int PARTY_OFFSET = 0x0238;

    private final byte[] data;
    private final int activeSlotOffset;
    private final int[] sectionOffsets;
    private final long saveIndex;

    private PokemonGen3Save(byte[] data, int activeSlotOffset, int[] sectionOffsets, long saveIndex) {
        this.data = Arrays.copyOf(data, data.length);
        this.activeSlotOffset = activeSlotOffset;
        this.sectionOffsets = Arrays.copyOf(sectionOffsets, sectionOffsets.length);
        this.saveIndex = saveIndex;
    }

    public static PokemonGen3Save parse(byte[] input) throws SaveFormatException {
        // Both slots must be present, so at least 0x1C000 bytes are needed.
        if (input == null || input.length < SLOT_BYTES * 2) {
            throw new SaveFormatException("save demasiado pequeno para Gen 3");
        }
        // Arrays.copyOf zero-pads shorter input up to 0x20000 bytes and truncates longer input.
        byte[] bytes = input.length == SAVE_BYTES
                ? Arrays.copyOf(input, input.length)
                : Arrays.copyOf(input, SAVE_BYTES);
        SlotCandidate a = inspectSlot(bytes, 0);
        SlotCandidate b = inspectSlot(bytes, SLOT_BYTES);
        SlotCandidate active = a;
        // Slot b wins when a is invalid, or when both are valid and a's index is unsigned-smaller.
        // For example, indexes 5 and 6 pick b. Equal indexes keep a.
        if (!a.valid || (b.valid && !unsignedGreaterOrEqual(a.saveIndex, b.saveIndex))) {
            active = b;
        }
        if (!active.valid) {
            throw new SaveFormatException("no hay slot de save Gen 3 valido");
        }
        return new PokemonGen3Save(bytes, active.slotOffset, active.sectionOffsets, active.saveIndex);
    }

    public byte[] toBytes() {
        return Arrays.copyOf(data, data.length);
    }

    /**
     * Reads the first 7 bytes in the game's character encoding, stopping at the 0xFF end marker.
     * A blank result becomes "Trainer".
     */
    public String trainerName() {
        int offset = sectionOffsets[SECTION_TRAINER];
        // A slot can count 14 accepted sections while repeating an id, so an entry can still be
        // -1. In that case the name is empty.
        if (offset < 0) return "";
        byte[] name = Arrays.copyOfRange(data, offset, Math.min(offset + 7, data.length));
        String out = decodeName(name)
                .trim();
        return out.isEmpty() ? "Trainer" : out;
    }

    private static String decodeName(byte[] name) {
        StringBuilder sb = new StringBuilder();
        for (byte raw : name) {
            int b = raw & 0xFF;
            if (b == 0xFF) break;
            // Byte 0xBB maps to 'A' and 0xD5+2 to 'c'. 0xA1..0xAA map to digits 0..9, and any
            // other byte becomes '?'.
            if (b >= 0xBB && b <= 0xD4) sb.append((char) ('A' + (b - 0xBB)));
            else if (b >= 0xD5 && b <= 0xEE) sb.append((char) ('a' + (b - 0xD5)));
            else if (b >= 0xA1 && b <= 0xAA) sb.append((char) ('0' + (b - 0xA1)));
            else if (b == 0x00) sb.append(' ');
            else sb.append('?');
        }
        return sb.toString();
    }

    public int partyCount() {
        int offset = sectionOffsets[SECTION_TEAM_ITEMS];
        if (offset < 0 || offset + PARTY_COUNT_OFFSET >= data.length) return 0;
        // The stored byte is capped at 6, so 0x09 gives 6.
        return Math.max(0, Math.min(6, data[offset + PARTY_COUNT_OFFSET] & 0xFF));
    }

    public List<PokemonGen3Pokemon> party() {
        List<PokemonGen3Pokemon> out = new ArrayList<>();
        int count = partyCount();
        for (int i = 0; i < count; i++) {
            out.add(partyPokemon(i));
        }
        return out;
    }

    public PokemonGen3Pokemon partyPokemon(int index) {
        int offset = partyPokemonOffset(index);
        return new PokemonGen3Pokemon(index, Arrays.copyOfRange(data, offset, offset + PokemonGen3Pokemon.PARTY_BYTES));
    }

    /**
     * rawPokemon must be exactly 100 bytes. The index must be inside the current party, or
     * partyPokemonOffset throws IllegalArgumentException. Only the team section's checksum is
     * recomputed. Re-parsing the edited buffer returns a new instance and leaves this one
     * unchanged.
     */
    public PokemonGen3Save withPartyPokemon(int index, byte[] rawPokemon) throws SaveFormatException {
        if (rawPokemon == null || rawPokemon.length != PokemonGen3Pokemon.PARTY_BYTES) {
            throw new SaveFormatException("pokemon de party invalido");
        }
        byte[] out = toBytes();
        int offset = partyPokemonOffset(index);
        System.arraycopy(rawPokemon, 0, out, offset, rawPokemon.length);
        int sectionOffset = sectionOffsets[SECTION_TEAM_ITEMS];
        writeU16(out, sectionOffset + FOOTER_CHECKSUM, checksum(out, sectionOffset));
        PokemonGen3Save updated = parse(out);
        // The new instance must still report a party long enough to include the written slot.
        if (updated.partyCount() <= index) {
            throw new SaveFormatException("slot fuera de party despues de escribir");
        }
        return updated;
    }

    public long saveIndex() {
        return saveIndex;
    }

    public int activeSlotOffset() {
        return activeSlotOffset;
    }

    private int partyPokemonOffset(int index) {
        if (index < 0 || index >= partyCount()) {
            throw new IllegalArgumentException("slot de party fuera de rango");
        }
        // Each record takes 100 bytes after 0x238, so index 2 lands at section + 0x238 + 200 =
        // section + 0x300.
        return sectionOffsets[SECTION_TEAM_ITEMS] + PARTY_OFFSET + index * PokemonGen3Pokemon.PARTY_BYTES;
    }

    /**
     * For each of the 14 physical positions, the footer gives the id at 0xFF4, the checksum at
     * 0xFF6 and the signature at 0xFF8. A match stores the position under its id. The slot's index
     * is the largest save index among accepted sections.
     */
    private static SlotCandidate inspectSlot(byte[] bytes, int slotOffset) {
        int[] offsets = new int[SECTION_COUNT];
        Arrays.fill(offsets, -1);
        int valid = 0;
        long saveIndex = 0L;
        for (int i = 0; i < SECTION_COUNT; i++) {
            int offset = slotOffset + i * SECTION_BYTES;
            if (offset + SECTION_BYTES > bytes.length) break;
            int id = readU16(bytes, offset + FOOTER_SECTION_ID);
            long signature = readU32(bytes, offset + FOOTER_SIGNATURE);
            int storedChecksum = readU16(bytes, offset + FOOTER_CHECKSUM);
            int checksum = checksum(bytes, offset);
            if (id >= 0 && id < SECTION_COUNT && signature == SIGNATURE && storedChecksum == checksum) {
                offsets[id] = offset;
                saveIndex = Math.max(saveIndex, readU32(bytes, offset + FOOTER_SAVE_INDEX));
                valid++;
            }
        }
        return new SlotCandidate(valid == SECTION_COUNT, slotOffset, offsets, saveIndex);
    }

    private static int checksum(byte[] bytes, int offset) {
        long sum = 0L;
        for (int i = 0; i < SECTION_DATA_BYTES; i += 4) {
            sum += readU32(bytes, offset + i);
        }
        // Adds 992 little-endian 32-bit words in a long, then folds the total by adding its bits
        // above 16 to its low 16 bits. A total of 0x00030005 gives 0x0005+0x0003=0x0008.
        return (int) (((sum & 0xFFFFL) + (sum >> 16)) & 0xFFFFL);
    }

    private static int readU16(byte[] data, int offset) {
        // Reads that would run past the end return 0 instead of throwing.
        if (offset + 1 >= data.length) return 0;
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static long readU32(byte[] data, int offset) {
        if (offset + 3 >= data.length) return 0L;
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    private static void writeU16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    private static boolean unsignedGreaterOrEqual(long a, long b) {
        // Only the low 32 bits are compared, as unsigned values.
        return Long.compare(a & 0xFFFFFFFFL, b & 0xFFFFFFFFL) >= 0;
    }

    /**
     * One inspected slot. sectionOffsets is indexed by section id, with -1 where no section
     * passed.
     */
    private static final class SlotCandidate {
        final boolean valid;
        final int slotOffset;
        final int[] sectionOffsets;
        final long saveIndex;

        SlotCandidate(boolean valid, int slotOffset, int[] sectionOffsets, long saveIndex) {
            this.valid = valid;
            this.slotOffset = slotOffset;
            this.sectionOffsets = sectionOffsets;
            this.saveIndex = saveIndex;
        }
    }
}
