/*
 * Reads a Gen 3 save's trainer, party and PC boxes out of raw EWRAM and IWRAM dumps, and returns
 * them with diagnostics. extract tries every party and storage offset that the context's layout
 * lists, and decodes each candidate slot by slot through decode. It keeps the candidate with the
 * most valid records. The trainer comes from a SaveBlock2 pointer read out of IWRAM. Each record
 * is decrypted with pid ^ otid, checked against its checksum and reordered into four 12-byte
 * substructures before any field is read. Which parts were found, with the context's id namespace,
 * sets the confidence reported in the diagnostics.
 */
package com.pelririo.nelkano.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * Lectura de la party, el PC y el entrenador de una partida Gen 3 desde la RAM GBA. Es la inversa
 * de PokemonGen3ReturnWriter: registros de 100 bytes (party) u 80 bytes (PC), subestructuras en el
 * orden ORDERS[pid % 24], cifradas con pid ^ otid y con el checksum en +28.
 */
public final class PokemonGen3RamMigrationReader {
    /**
     * Slots per box; with BOXES this gives 420 stored records of 80 bytes each.
     */
    private static final int SLOTS = 30;
    private static final int BOXES = 14;
    /**
     * Six party records of 100 bytes each: the span a party offset must fit inside EWRAM.
     */
    private static final int PARTY_BYTES = 600;
    /** One current-box byte, three padding bytes, then 14 boxes * 30 slots * 80 bytes. */
    private static final int STORAGE_BYTES = 4 + BOXES * SLOTS * 80;
    /**
     * Bus addresses become array indexes by subtracting these bases, so a SaveBlock2 pointer of
     * EWRAM_BASE + 0x100 lands at ewram[0x100].
     */
    private static final int EWRAM_BASE = 0x02000000;
    /**
     * 256 KiB; extract rejects any shorter EWRAM dump outright.
     */
    private static final int EWRAM_SIZE = 0x040000;
    /**
     * Subtracting this from a pointer address gives its IWRAM index, e.g. 0x03005D90 becomes
     * 0x5D90.
     */
    private static final int IWRAM_BASE = 0x03000000;
    /** gSaveBlock2Ptr in IWRAM: Emerald, then FireRed/LeafGreen. */
    private static final int EMERALD_SAVE_BLOCK_2_PTR = 0x03005D90;
    /**
     * Read from IWRAM index 0x500C.
     */
    private static final int FRLG_SAVE_BLOCK_2_PTR = 0x0300500C;
    /** SaveBlock2: name (8 bytes), gender (+8), trainer id (+10, 4 bytes). */
    private static final int SAVE_BLOCK_2_BYTES = 14;
    /**
     * The 24 orders of the four substructures, picked by pid % 24; letter i names the block stored
     * i-th. Example: pid % 24 == 1 gives "GAME", so the third stored block is M and the fourth is
     * E.
     */
    private static final String[] ORDERS = {"GAEM","GAME","GEAM","GEMA","GMAE","GMEA","AGEM","AGME","AEGM","AEMG","AMGE","AMEG","EGAM","EGMA","EAGM","EAMG","EMGA","EMAG","MGAE","MGEA","MAGE","MAEG","MEGA","MEAG"};

    /**
     * Result of extract: the snapshot built from whatever was found, plus diagnostics saying which
     * parts were found and where.
     */
    public static final class Extraction {
        public final PokemonGen3MigrationSnapshot snapshot;
        public final Gen3ExtractionDiagnostics diagnostics;

        Extraction(PokemonGen3MigrationSnapshot snapshot, Gen3ExtractionDiagnostics diagnostics) {
            this.snapshot = snapshot;
            this.diagnostics = diagnostics;
        }
    }

    /**
     * Static methods only; never instantiated.
     */
    private PokemonGen3RamMigrationReader() {}

    /** Returns null when EWRAM is missing or shorter than 256 KiB. */
    public static Extraction extract(byte[] ewram, byte[] iwram, Gen3MigrationContext context) {
        // A null or short dump gives no result at all, while an IWRAM problem only costs the
        // trainer.
        if (ewram == null || ewram.length < EWRAM_SIZE) return null;
        // The empty family contains neither "frlg" nor "emerald", so readTrainer then tries both
        // SaveBlock2 pointers.
        if (context == null) context = Gen3MigrationContext.family("");
        List<String> warnings = new ArrayList<>();

        // Failures here only add a warning and leave trainer null; the snapshot then gets an empty
        // name and zero gender and id.
        Trainer trainer = readTrainer(ewram, iwram, context, warnings);

        Region<PokemonGen3MigrationSnapshot.Pokemon> party = null;
        for (int offset : context.layout.partyOffsets) {
            // Offsets whose 600-byte span would not fit are skipped rather than failing the
            // extraction.
            if (offset < 0 || offset + PARTY_BYTES > ewram.length) continue;
            Region<PokemonGen3MigrationSnapshot.Pokemon> candidate = readParty(ewram, offset, context);
            // The candidate with the most valid records wins; ties keep the earlier one.
            if (party == null || candidate.items.size() > party.items.size()) party = candidate;
        }
        // A winning candidate with no valid records counts as no party, and one summary warning
        // replaces its per-slot warnings.
        boolean partyAvailable = party != null && !party.items.isEmpty();
        if (partyAvailable) {
            // Only the winner's warnings are kept; slot warnings from losing candidates never
            // reach the result.
            warnings.addAll(party.warnings);
        } else {
            warnings.add("party not found at any layout offset");
        }

        Region<PokemonGen3MigrationSnapshot.StoredPokemon> storage = null;
        for (int offset : context.layout.storageOffsets) {
            // A storage candidate needs 33604 bytes: the 4-byte header plus 14 * 30 * 80.
            if (offset < 0 || offset + STORAGE_BYTES > ewram.length) continue;
            // The first byte is the current box and must be 0 to 13; an offset failing this is not
            // decoded at all.
            if ((ewram[offset] & 0xff) >= BOXES) continue;
            Region<PokemonGen3MigrationSnapshot.StoredPokemon> candidate = readStorage(ewram, offset, context);
            if (storage == null || candidate.items.size() > storage.items.size()) storage = candidate;
        }
        boolean storageAvailable = storage != null && !storage.items.isEmpty();
        if (storageAvailable) {
            warnings.addAll(storage.warnings);
        } else {
            warnings.add("storage not found at any layout offset");
        }

        // A missing party or storage is passed as a null list, not an empty one, and missing
        // storage also reports box 0.
        PokemonGen3MigrationSnapshot snapshot = new PokemonGen3MigrationSnapshot(
                context.family,
                trainer == null ? "" : trainer.name,
                trainer == null ? 0 : trainer.gender,
                trainer == null ? 0L : trainer.id,
                partyAvailable ? party.items : null,
                storageAvailable ? storage.currentBox : 0,
                storageAvailable ? storage.items : null);
        // Missing storage does not lower confidence. Example: party and trainer found under
        // STANDARD_GEN3 gives "exact"; the same under any other namespace except
        // EXPANDED_OR_UNKNOWN gives "standard_assumed"; no trainer gives "partial" whatever the
        // namespace.
        String confidence = !partyAvailable || trainer == null
                || context.idNamespace == Gen3MigrationContext.IdNamespace.EXPANDED_OR_UNKNOWN
                ? "partial"
                : context.idNamespace == Gen3MigrationContext.IdNamespace.STANDARD_GEN3
                ? "exact" : "standard_assumed";
        // Parts not found report offset -1.
        Gen3ExtractionDiagnostics diagnostics = new Gen3ExtractionDiagnostics(context, confidence,
                partyAvailable ? party.offset : -1,
                trainer == null ? -1 : trainer.offset,
                storageAvailable ? storage.offset : -1,
                trainer != null, partyAvailable, storageAvailable, warnings);
        return new Extraction(snapshot, diagnostics);
    }

    /**
     * Trainer fields read from SaveBlock2, plus the EWRAM index where that block was found.
     */
    private static final class Trainer {
        final String name;
        final int gender;
        final long id;
        final int offset;

        Trainer(String name, int gender, long id, int offset) {
            this.name = name;
            this.gender = gender;
            this.id = id;
            this.offset = offset;
        }
    }

    /**
     * One candidate decode at an offset. Its warnings stay with the candidate, so only the chosen
     * candidate's warnings survive. currentBox is 0 for party candidates.
     */
    private static final class Region<T> {
        final int offset;
        final int currentBox;
        final List<T> items = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        Region(int offset, int currentBox) {
            this.offset = offset;
            this.currentBox = currentBox;
        }
    }

    private static Trainer readTrainer(byte[] ewram, byte[] iwram, Gen3MigrationContext context, List<String> warnings) {
        // An absent or all-zero IWRAM dump has no usable pointer, so the trainer is skipped with a
        // warning.
        if (iwram == null || allZero(iwram)) {
            warnings.add("trainer unavailable: no IWRAM");
            return null;
        }
        List<Integer> pointers = new ArrayList<>();
        // A family containing "frlg" tries only FRLG_SAVE_BLOCK_2_PTR, one containing "emerald"
        // only EMERALD_SAVE_BLOCK_2_PTR, and any other tries the Emerald pointer first, then FRLG.
        boolean frlg = context.family.contains("frlg");
        boolean emerald = context.family.contains("emerald");
        if (!frlg) pointers.add(EMERALD_SAVE_BLOCK_2_PTR);
        if (!emerald) pointers.add(FRLG_SAVE_BLOCK_2_PTR);
        for (int pointerAddress : pointers) {
            int index = pointerAddress - IWRAM_BASE;
            // Skips a pointer slot past the end of the IWRAM dump.
            if (index + 4 > iwram.length) continue;
            long address = u32(iwram, index);
            // Computed before the range check below, but used only once that check passes.
            int offset = (int) (address - EWRAM_BASE);
            // The pointer must land in EWRAM with room for the 14 bytes read; long arithmetic
            // keeps pointers at or above 0x80000000 from wrapping negative.
            if (address < EWRAM_BASE || address - EWRAM_BASE + SAVE_BLOCK_2_BYTES > ewram.length) continue;
            String name = decodeText(ewram, offset, 8);
            int gender = ewram[offset + 8] & 0xff;
            // A blank name or a gender byte above 1 means this pointer did not reach SaveBlock2,
            // so the next candidate is tried.
            if (name.trim().isEmpty() || gender > 1) continue;
            // The first plausible pointer wins; the id is the little-endian u32 at +10.
            return new Trainer(name, gender, u32(ewram, offset + 10), offset);
        }
        // Reached when every candidate pointer fails, or when none was tried.
        warnings.add("trainer unavailable: SaveBlock2 pointer not found");
        return null;
    }

    private static Region<PokemonGen3MigrationSnapshot.Pokemon> readParty(byte[] ewram, int offset, Gen3MigrationContext context) {
        Region<PokemonGen3MigrationSnapshot.Pokemon> region = new Region<>(offset, 0);
        // Each of the six slots is 100 bytes. Empty or rejected slots are left out, so
        // items.size() counts valid records and drives the choice in extract.
        for (int slot = 0; slot < 6; slot++) {
            PokemonGen3MigrationSnapshot.Pokemon pokemon = decode(ewram, offset + slot * 100, true,
                    context, "party slot " + (slot + 1), region.warnings);
            if (pokemon != null) region.items.add(pokemon);
        }
        return region;
    }

    private static Region<PokemonGen3MigrationSnapshot.StoredPokemon> readStorage(byte[] ewram, int offset, Gen3MigrationContext context) {
        // The current box is the header's first byte, which extract has already checked is below
        // 14.
        Region<PokemonGen3MigrationSnapshot.StoredPokemon> region = new Region<>(offset, ewram[offset] & 0xff);
        // Skips the current-box byte and three padding bytes.
        int boxesOffset = offset + 4;
        for (int box = 0; box < BOXES; box++) {
            for (int slot = 0; slot < SLOTS; slot++) {
                // Example: box 2, slot 5 (zero-based 1 and 4) sits at boxesOffset + (30 + 4) * 80
                // = boxesOffset + 2720; warning labels are one-based.
                PokemonGen3MigrationSnapshot.Pokemon pokemon = decode(ewram,
                        boxesOffset + (box * SLOTS + slot) * 80, false, context,
                        "box " + (box + 1) + " slot " + (slot + 1), region.warnings);
                if (pokemon != null) region.items.add(new PokemonGen3MigrationSnapshot.StoredPokemon(box, slot, pokemon));
            }
        }
        return region;
    }

    /** Returns null for an empty slot (silently) or a rejected record (with a warning). */
    private static PokemonGen3MigrationSnapshot.Pokemon decode(byte[] data, int base, boolean party,
            Gen3MigrationContext context, String where, List<String> warnings) {
        // An all-zero record is an empty slot and returns null without a warning.
        if (allZero(data, base, party ? 100 : 80)) return null;
        long pid = u32(data, base);
        long ot = u32(data, base + 4);
        // The XOR of the two leading 32-bit words is the key for the 48 bytes of substructures.
        long key = pid ^ ot;
        byte[] clear = new byte[48];
        // Decrypts each little-endian word from +32 to +79; put32 stores it back little-endian, so
        // the u16 reads below see the clear bytes.
        for (int i = 0; i < 48; i += 4) put32(clear, i, u32(data, base + 32 + i) ^ key);
        int sum = 0;
        // The checksum is the sum of the 24 clear 16-bit words modulo 65536, compared with the u16
        // at +28; a mismatch rejects the record before any field is read.
        for (int i = 0; i < 48; i += 2) sum = (sum + u16(clear, i)) & 0xffff;
        if (sum != u16(data, base + 28)) {
            warnings.add(where + ": checksum mismatch, skipped");
            return null;
        }
        byte[][] sub = new byte[4][12];
        // The long pid keeps pid % 24 unsigned.
        String order = ORDERS[(int) (pid % 24)];
        // Block i of the clear data goes to sub["GAEM".indexOf(letter)], so sub always ends up in
        // G, A, E, M order whatever the stored order.
        for (int i = 0; i < 4; i++) System.arraycopy(clear, i * 12, sub["GAEM".indexOf(order.charAt(i))], 0, 12);

        // The first u16 of the G block is the internal species index; 0 or anything above 2048
        // rejects the record.
        int internal = u16(sub[0], 0);
        if (internal <= 0 || internal > 2048) {
            warnings.add(where + ": invalid species " + internal + ", skipped");
            return null;
        }
        String sourceName = "";
        String targetId = "";
        int national;
        Gen3RomSpeciesCatalog catalog = context.speciesCatalog;
        if (catalog != null) {
            Gen3RomSpeciesCatalog.Species species = catalog.resolve(internal);
            sourceName = species.sourceName;
            targetId = species.targetId;
            // An unresolved species is kept, with a warning, not rejected.
            if (!species.resolved()) warnings.add(where + ": species " + internal + " not in the ROM catalog");
            // National numbers follow only from a table in standard order (the first two
            // generations at least).
            national = catalog.standardGen3Order || (catalog.firstTwoGenerationsStandard && internal <= 251)
                    ? nationalFromInternal(internal) : 0;
        } else {
            // Without a catalog, the standard internal order is assumed.
            national = nationalFromInternal(internal);
        }
        // Experience is the u32 at G+4; byte G+8 packs two PP-up bits per move.
        long experience = u32(sub[0], 4);
        int ppUps = sub[0][8] & 0xff;
        int[] moves = new int[4];
        int[] movePp = new int[4];
        int[] movePpUps = new int[4];
        for (int i = 0; i < 4; i++) {
            moves[i] = u16(sub[1], i * 2);
            movePp[i] = sub[1][8 + i] & 0xff;
            // Move i's PP-up count is bits 2i and 2i+1, e.g. 0b00100111 gives 3, 1, 2, 0.
            movePpUps[i] = (ppUps >> (i * 2)) & 3;
        }
        int[] evs = new int[6];
        for (int i = 0; i < 6; i++) evs[i] = sub[2][i] & 0xff;
        // The u32 at M+4 packs six 5-bit IVs in bits 0 to 29, the egg flag in bit 30 and the
        // ability slot in bit 31.
        long misc = u32(sub[3], 4);
        int[] ivs = new int[6];
        // IV i is bits 5i to 5i+4, so each is 0 to 31.
        for (int i = 0; i < 6; i++) ivs[i] = (int) ((misc >> (i * 5)) & 31);
        boolean egg = (misc & 0x40000000L) != 0;
        int abilitySlot = (misc & 0x80000000L) != 0 ? 1 : 0;
        // Shiny when the XOR of the four 16-bit halves of ot and pid is below 8; e.g. halves
        // 0x1234, 0x1234, 0x0005 and 0x0002 XOR to 7.
        boolean shiny = (((ot >>> 16) ^ (ot & 0xffff) ^ (pid >>> 16) ^ (pid & 0xffff)) & 0xffff) < 8;

        int level;
        int currentHp = 0;
        int[] stats = new int[6];
        // Party records carry level at +84, current HP at +86 and six u16 stats at +88 to +99. For
        // a boxed record, experience 1000 gives level 10 and 0 is clamped to 1; the 1e-9 keeps an
        // exact cube from flooring one level low when cbrt lands just under it.
        if (party) {
            level = data[base + 84] & 0xff;
            currentHp = u16(data, base + 86);
            for (int i = 0; i < 6; i++) stats[i] = u16(data, base + 88 + i * 2);
        } else {
            // Boxed records keep no level; it is estimated from experience on the medium-fast
            // curve (level^3).
            level = Math.max(1, Math.min(100, (int) Math.floor(Math.cbrt(experience) + 1e-9)));
        }
        // The nickname (10 bytes at +8) and the OT name (7 bytes at +20) lie outside the encrypted
        // block.
        return new PokemonGen3MigrationSnapshot.Pokemon(pid, ot, internal, national, level, experience,
                decodeText(data, base + 8, 10), decodeText(data, base + 20, 7),
                u16(sub[0], 2), sub[0][9] & 0xff, (int) (pid % 25), shiny, egg, abilitySlot,
                currentHp, moves, movePp, movePpUps, ivs, evs, stats, sourceName, targetId);
    }

    /** National numbers of the Hoenn species at internal indexes 277 to 411, in internal order. */
    private static final int[] HOENN_NATIONAL = {
            252, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266,
            267, 268, 269, 270, 271, 272, 273, 274, 275, 290, 291, 292, 276, 277, 285,
            286, 327, 278, 279, 283, 284, 320, 321, 300, 301, 352, 343, 344, 299, 324,
            302, 339, 340, 370, 341, 342, 349, 350, 318, 319, 328, 329, 330, 296, 297,
            309, 310, 322, 323, 363, 364, 365, 331, 332, 361, 362, 337, 338, 298, 325,
            326, 311, 312, 303, 307, 308, 333, 334, 360, 355, 356, 315, 287, 288, 289,
            316, 317, 357, 293, 294, 295, 366, 367, 368, 359, 353, 354, 336, 335, 369,
            304, 305, 306, 351, 313, 314, 345, 346, 347, 348, 280, 281, 282, 371, 372,
            373, 374, 375, 376, 377, 378, 379, 382, 383, 384, 380, 381, 385, 386, 358};

    /** Hoenn species (internal 277 to 411) follow their own order, not the national one. */
    private static int nationalFromInternal(int internal) {
        // Internal 1 to 251 equals the national number, while 252 to 276 and anything above 411
        // map to 0. Example: internal 277 reads HOENN_NATIONAL[0], which is 252.
        if (internal <= 251) return internal;
        if (internal >= 277 && internal <= 411) return HOENN_NATIONAL[internal - 277];
        return 0;
    }

    /** Inverse of nationalFromInternal for national numbers 1 to 386; 0 for any other. */
    static int internalFromNational(int national) {
        // Searches the table linearly and returns the first match, so national 252 maps back to
        // internal 277.
        if (national >= 1 && national <= 251) return national;
        for (int i = 0; i < HOENN_NATIONAL.length; i++) {
            if (HOENN_NATIONAL[i] == national) return 277 + i;
        }
        return 0;
    }

    /** Gen 3 text: 0xFF ends it, 0x00 is a space; characters outside the known set are dropped. */
    private static String decodeText(byte[] data, int offset, int length) {
        // Stops at length, at the array end or at 0xFF, whichever comes first. Codes that
        // decodeCharacter maps to 0 are dropped, and the trim removes edge spaces, such as those
        // from 0x00 padding.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length && offset + i < data.length; i++) {
            int code = data[offset + i] & 0xff;
            if (code == 0xff) break;
            char ch = decodeCharacter(code);
            if (ch != 0) out.append(ch);
        }
        return out.toString().trim();
    }

    private static char decodeCharacter(int code) {
        // A returned 0 char means no mapping, so 0x00 is given a space instead.
        if (code == 0) return ' ';
        // Each range maps linearly, e.g. 163 gives '2', 187 gives 'A' and 214 gives 'b'.
        if (code >= 161 && code <= 170) return (char) ('0' + code - 161);
        if (code >= 187 && code <= 212) return (char) ('A' + code - 187);
        if (code >= 213 && code <= 238) return (char) ('a' + code - 213);
        switch (code) {
            case 171: return '!';
            case 172: return '?';
            case 173: return '.';
            case 174: return '-';
            case 180: return '\u2019';
            case 181: return '\u2642';
            case 182: return '\u2640';
            case 184: return ',';
            case 186: return '/';
            // Unknown codes return 0, which decodeText drops.
            default: return 0;
        }
    }

    private static boolean allZero(byte[] data) {
        return allZero(data, 0, data.length);
    }

    private static boolean allZero(byte[] data, int offset, int length) {
        // The caller keeps offset + length within the array; no bounds are checked here.
        for (int i = offset; i < offset + length; i++) if (data[i] != 0) return false;
        return true;
    }

    /**
     * Little-endian unsigned 16-bit read.
     */
    private static int u16(byte[] d, int i) { return (d[i] & 0xff) | ((d[i + 1] & 0xff) << 8); }
    /**
     * Little-endian unsigned 32-bit read into a long, so values at or above 2^31 stay positive.
     */
    private static long u32(byte[] d, int i) { return (d[i] & 0xffL) | ((d[i + 1] & 0xffL) << 8) | ((d[i + 2] & 0xffL) << 16) | ((d[i + 3] & 0xffL) << 24); }
    /**
     * Writes the low 32 bits of value little-endian and drops any higher bits.
     */
    private static void put32(byte[] d, int o, long value) { d[o] = (byte) value; d[o + 1] = (byte) (value >> 8); d[o + 2] = (byte) (value >> 16); d[o + 3] = (byte) (value >> 24); }
}
