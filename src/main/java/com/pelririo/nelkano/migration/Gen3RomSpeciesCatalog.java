/*
 * Finds a species-name table of 11-byte records in a ROM image by searching for the encoded
 * BULBASAUR string and scoring each hit by how many expected names sit at the expected records. It
 * then decodes up to 2048 records from the best-scoring table start. fromRom is the only way to
 * build an instance. resolve, internalSpecies and targetIds all read the decoded names array, keep
 * only names that pass validName, and compare names through targetId. Two flags record whether
 * fixed index/name pairs match, first at sampled indices 1 to 251 and then at later indices; the
 * later check runs only if the earlier one passed.
 */
package com.pelririo.nelkano.migration;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Reads the Gen 3 species-name table directly from a ROM image.
 *
 * <p>Species names occupy 11-byte records. The table is located by searching
 * for the BULBASAUR name, validating the names that follow it, and each
 * decoded name is mapped to a normalized target ID.
 */
public final class Gen3RomSpeciesCatalog {
    /**
     * Value returned by resolve; an empty sourceName marks an unresolved entry, and null arguments
     * become empty strings so resolved() never sees null.
     */
    public static final class Species {
        public final String sourceName;
        public final String targetId;
        private Species(String sourceName, String targetId) {
            this.sourceName = sourceName == null ? "" : sourceName;
            this.targetId = targetId == null ? "" : targetId;
        }
        static Species unresolved() { return new Species("", ""); }
        public boolean resolved() { return !sourceName.isEmpty(); }
    }

    private static final int NAME_BYTES = 11;
    /**
     * Upper bound on decoded records; the names array gets one extra slot because index 0 is never
     * filled, so ids run 1 to 2048.
     */
    private static final int MAX_INTERNAL_SPECIES = 2048;
    /**
     * Expected normalized names at records 1 to 4 after the table start; anchorScore counts
     * matches, and fromRom requires a score of at least this many (4).
     */
    private static final String[] TABLE_ANCHORS = {
            "BULBASAUR", "IVYSAUR", "VENUSAUR", "CHARMANDER"};

    /**
     * Offset of record 0; record id lies at tableOffset + id * 11.
     */
    public final int tableOffset;
    /**
     * True only when firstTwoGenerationsStandard is true and all eight later index/name pairs
     * match as well.
     */
    public final boolean standardGen3Order;
    public final boolean firstTwoGenerationsStandard;
    /**
     * Indexed by internal species id; a slot is null where its record ran past the ROM end or
     * failed validName.
     */
    private final String[] names;

    private Gen3RomSpeciesCatalog(int tableOffset, String[] names,
            boolean firstTwoGenerationsStandard, boolean standardGen3Order) {
        this.tableOffset = tableOffset;
        this.names = names;
        this.firstTwoGenerationsStandard = firstTwoGenerationsStandard;
        this.standardGen3Order = standardGen3Order;
    }

    /**
     * Returns null for a null ROM, a ROM shorter than 0x100000 bytes, a ROM where BULBASAUR never
     * appears, or a best score under 4.
     */
    public static Gen3RomSpeciesCatalog fromRom(byte[] rom) {
        if (rom == null || rom.length < 0x100000) return null;
        // The pattern ends with the 0xFF terminator, so a hit needs the name to end right after
        // the ninth letter.
        byte[] anchor = encodeUppercase("BULBASAUR");
        int bestOffset = -1;
        int bestScore = -1;
        // Every occurrence is tried; a later hit replaces the best only with a strictly higher
        // score, so ties keep the earliest offset.
        for (int pos = 0; pos <= rom.length - anchor.length; pos++) {
            if (!matches(rom, pos, anchor)) continue;
            // The match is taken as record 1, so the table starts one record earlier; e.g. a hit
            // at 0x1000 gives candidate 0x1000 - 11 = 0xFF5.
            int candidate = pos - NAME_BYTES;
            if (candidate < 0) continue;
            int score = anchorScore(rom, candidate);
            if (score > bestScore) {
                bestScore = score;
                bestOffset = candidate;
            }
        }
        // Score ranges 0 to 6: one point per anchor name plus 2 for PIKACHU at record 25, so the
        // bar of 4 is met by the four anchors alone or by PIKACHU plus two anchors.
        if (bestOffset < 0 || bestScore < TABLE_ANCHORS.length) return null;

        String[] species = new String[MAX_INTERNAL_SPECIES + 1];
        for (int id = 1; id <= MAX_INTERNAL_SPECIES; id++) {
            int offset = bestOffset + id * NAME_BYTES;
            // Stops at the first record that would run past the ROM end, leaving the remaining
            // slots null.
            if (offset < 0 || offset + NAME_BYTES > rom.length) break;
            String name = decodeName(rom, offset);
            if (validName(name)) species[id] = name;
        }
        // Each listed index must hold the listed normalized name; a null slot normalizes to "" and
        // fails the check.
        boolean firstTwo = anchorsMatch(species,
                new int[] {1, 4, 25, 150, 151, 152, 251},
                new String[] {
                        "BULBASAUR", "CHARMANDER", "PIKACHU", "MEWTWO",
                        "MEW", "CHIKORITA", "CELEBI"});
        boolean third = firstTwo && anchorsMatch(species,
                new int[] {277, 280, 283, 335, 382, 339, 329, 411},
                new String[] {
                        "TREECKO", "TORCHIC", "MUDKIP", "MAKUHITA",
                        "ARON", "NUMEL", "MILOTIC", "CHIMECHO"});
        return new Gen3RomSpeciesCatalog(bestOffset, species, firstTwo, third);
    }

    /**
     * Indices outside 1 to names.length - 1, and slots without a valid name, give the unresolved
     * value instead of null or an exception.
     */
    public Species resolve(int internalIndex) {
        if (internalIndex <= 0 || internalIndex >= names.length) {
            return Species.unresolved();
        }
        String sourceName = names[internalIndex];
        if (!validName(sourceName)) return Species.unresolved();
        return new Species(sourceName, targetId(sourceName));
    }

    /** Returns the ROM's internal species index for a target species ID,
     * or {@code 0} if no name in the ROM table maps to it.
     */
    public int internalSpecies(String targetId) {
        // Both sides pass through the same normalization; e.g. "Nidoran♀" and "NIDORAN♀" both
        // become NIDORANFEMALE.
        String wanted = normalize(targetId);
        if (wanted.isEmpty()) return 0;
        // The scan returns the lowest index whose name maps to the id, so duplicate names resolve
        // to their first record.
        for (int id = 1; id < names.length; id++) {
            String name = names[id];
            if (validName(name) && wanted.equals(targetId(name))) return id;
        }
        return 0;
    }

    /** Distinct target IDs of the valid ROM names, in internal-species order. */
    public List<String> targetIds() {
        // LinkedHashSet drops repeated ids while keeping first-seen index order.
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        for (int id = 1; id < names.length; id++) {
            String name = names[id];
            if (validName(name)) out.add(targetId(name));
        }
        return new ArrayList<String>(out);
    }

    /**
     * Out-of-range records decode to "", which matches nothing, so candidates near the ROM end
     * need no separate bounds check.
     */
    private static int anchorScore(byte[] rom, int tableOffset) {
        int score = 0;
        for (int i = 0; i < TABLE_ANCHORS.length; i++) {
            String observed = normalize(decodeName(rom,
                    tableOffset + (i + 1) * NAME_BYTES));
            if (TABLE_ANCHORS[i].equals(observed)) score++;
        }
        if ("PIKACHU".equals(normalize(decodeName(rom,
                tableOffset + 25 * NAME_BYTES)))) {
            score += 2;
        }
        return score;
    }

    private static boolean anchorsMatch(
            String[] species, int[] ids, String[] expected) {
        for (int i = 0; i < ids.length; i++) {
            if (!expected[i].equals(normalize(species[ids[i]]))) return false;
        }
        return true;
    }

    /** Decodes a terminated name; names without a terminator yield "". */
    private static String decodeName(byte[] data, int offset) {
        // Out-of-bounds records decode as empty instead of throwing.
        if (offset < 0 || offset + NAME_BYTES > data.length) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < NAME_BYTES; i++) {
            int c = data[offset + i] & 0xFF;
            // 0xFF ends the name; surrounding spaces (code 0x00) are trimmed, so a record holding
            // only spaces yields "".
            if (c == 0xFF) return out.toString().trim();
            char ch = decodeCharacter(c);
            // A single byte with no mapping rejects the whole record.
            if (ch == 0) return "";
            out.append(ch);
        }
        // Reaching this point means all 11 bytes were used without a 0xFF, so the record counts as
        // unterminated.
        return "";
    }

    /**
     * Accepts only letters, digits and the listed punctuation, and requires at least one letter or
     * digit; null or empty input fails.
     */
    private static boolean validName(String name) {
        if (name == null || name.isEmpty()) return false;
        boolean alphanumeric = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) alphanumeric = true;
            else if (c != ' ' && c != '-' && c != '.' && c != '\'' &&
                    c != '♂' && c != '♀' && c != '?' && c != '&') {
                return false;
            }
        }
        return alphanumeric && !name.matches("\\?+");
    }

    /**
     * Gender symbols become words before other symbols are dropped; NFD splits accented letters so
     * removing marks keeps the base letter, e.g. "Farfetch'd" becomes FARFETCHD and "Flabébé"
     * becomes FLABEBE.
     */
    private static String targetId(String name) {
        String normalized = name.replace("♂", " MALE ")
                .replace("♀", " FEMALE ");
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Null-tolerant form of targetId, used for caller input and for table slots that may be null.
     */
    private static String normalize(String name) {
        return name == null ? "" : targetId(name);
    }

    /**
     * Builds the search pattern by offsetting each character from 'A' to 0xBB, the inverse of
     * decodeCharacter's A-Z range, then appends a 0xFF terminator; other characters are offset the
     * same way.
     */
    private static byte[] encodeUppercase(String text) {
        byte[] out = new byte[text.length() + 1];
        for (int i = 0; i < text.length(); i++) {
            out[i] = (byte) (0xBB + text.charAt(i) - 'A');
        }
        out[text.length()] = (byte) 0xFF;
        return out;
    }

    private static boolean matches(byte[] data, int offset, byte[] pattern) {
        // The first byte is checked together with the bounds so most positions are rejected before
        // the loop.
        if (offset < 0 || offset + pattern.length > data.length ||
                data[offset] != pattern[0]) {
            return false;
        }
        for (int i = 1; i < pattern.length; i++) {
            if (data[offset + i] != pattern[i]) return false;
        }
        return true;
    }

    /**
     * Maps one byte to a character: 0xA1-0xAA to digits, 0xBB-0xD4 to A-Z, 0xD5-0xEE to a-z, and
     * listed single codes to spaces, punctuation and accented letters; 0 signals an unmapped byte,
     * which works because no listed code returns char 0.
     */
    private static char decodeCharacter(int code) {
        if (code >= 0xA1 && code <= 0xAA) return (char) ('0' + code - 0xA1);
        if (code >= 0xBB && code <= 0xD4) return (char) ('A' + code - 0xBB);
        if (code >= 0xD5 && code <= 0xEE) return (char) ('a' + code - 0xD5);
        switch (code) {
            case 0x00: return ' ';
            case 0x01: return 'À';
            case 0x02: return 'Á';
            case 0x05: return 'È';
            case 0x06: return 'É';
            case 0x0B: return 'Í';
            case 0x10: return 'Ñ';
            case 0x11: return 'Ò';
            case 0x12: return 'Ó';
            case 0x1B: return 'Ú';
            case 0x2D: return '&';
            // Several characters have two codes, and both decode the same.
            case 0x53: case 0x5A: return 'í';
            case 0x54: case 0x5B: return '%';
            case 0x55: case 0x5C: return '(';
            case 0x56: case 0x5D: return ')';
            case 0xB4: return '\'';
            case 0xB5: return '♂';
            case 0xB6: return '♀';
            case 0xAB: return '!';
            case 0xAC: return '?';
            case 0xAD: return '.';
            case 0xAE: return '-';
            case 0xB8: return ',';
            case 0xBA: return '/';
            default: return 0;
        }
    }
}
