/*
 * Writes Pokemon described by a JSON layout back into a GBA EWRAM image of at least 0x40000 bytes.
 * It writes up to six party entries and, when the JSON has "originStorage", a whole PC box area.
 * apply first finds the party, party-count and storage offsets, taking them from the RAM reader's
 * diagnostics when extraction yields them and otherwise from the context's layout candidates. It
 * then turns each JSON Pokemon into the game's record with encode: 80 bytes for a box slot, 100
 * for a party slot. Pokemon whose species cannot be resolved are skipped instead of failing the
 * whole write.
 */
package com.pelririo.nelkano.migration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Escritura acotada del regreso de Pokemon a la EWRAM GBA. */
public final class PokemonGen3ReturnWriter {
    /**
     * Storage holds BOXES boxes of SLOTS slots, each slot an 80-byte record, so the box data spans
     * 14 * 30 * 80 = 33600 bytes.
     */
    private static final int SLOTS = 30;
    private static final int BOXES = 14;
    /**
     * These are the 24 orderings of the letters G, A, E and M. encode picks one by personality
     * modulo 24 and lays out the four 12-byte substructures in that order.
     */
    private static final String[] ORDERS = {"GAEM","GAME","GEAM","GEMA","GMAE","GMEA","AGEM","AGME","AEGM","AEMG","AMGE","AMEG","EGAM","EGMA","EAGM","EAMG","EMGA","EMAG","MGAE","MGEA","MAGE","MAEG","MEGA","MEAG"};

    /**
     * Holds how many party and storage records were actually written, after incompatible entries
     * were skipped.
     */
    public static final class Result {
        public final int partyWritten;
        public final int storageWritten;
        Result(int partyWritten, int storageWritten) { this.partyWritten = partyWritten; this.storageWritten = storageWritten; }
    }

    private PokemonGen3ReturnWriter() {}

    /**
     * Turns the hint into a context and delegates. A JSONException from malformed layout text
     * propagates to the caller.
     */
    public static Result apply(byte[] ewram, String familyHint, byte[] layoutJson) throws JSONException {
        return apply(ewram, Gen3MigrationContext.family(familyHint), layoutJson);
    }

    public static Result apply(byte[] ewram, Gen3MigrationContext context, byte[] layoutJson) throws JSONException {
        if (ewram == null || ewram.length < 0x040000) throw new IllegalArgumentException("EWRAM invalida");
        JSONObject json = new JSONObject(new String(layoutJson, StandardCharsets.UTF_8));
        // A null context falls back to the family for an empty hint, so the later reads of
        // context.layout and context.speciesCatalog have an object to use.
        if (context == null) context = Gen3MigrationContext.family("");
        WriteLayout layout = locateLayout(ewram, context);
        // The party needs 600 contiguous bytes, six slots of 100, inside the image.
        if (layout.partyOffset < 0 || layout.partyOffset + 600 > ewram.length) {
            throw new IllegalArgumentException("No se pudo localizar la party GBA de destino");
        }
        List<JSONObject> party = objects(json.optJSONArray("party"));
        byte[] block = new byte[600];
        int partyWritten = 0;
        // An entry whose species does not resolve yields null and takes no slot. Each accepted
        // record fills the next 100-byte slice of block, and entries after the sixth accepted one
        // are ignored.
        for (JSONObject pokemon : party) {
            byte[] encoded = encode(pokemon, true, context);
            if (encoded == null) continue;
            System.arraycopy(encoded, 0, block, partyWritten * 100, 100);
            partyWritten++;
            if (partyWritten == 6) break;
        }
        // The throw comes before any write, so the EWRAM stays unchanged when nothing in the party
        // is usable.
        if (partyWritten == 0) throw new IllegalArgumentException("Ningun Pokemon de la party es compatible con la ROM de destino");
        Arrays.fill(ewram, layout.partyOffset, layout.partyOffset + 600, (byte) 0);
        System.arraycopy(block, 0, ewram, layout.partyOffset, 600);
        // If no count offset was found (-1), writePartyCount writes nothing.
        writePartyCount(ewram, layout.partyCountOffset, partyWritten);

        int storageWritten = 0;
        JSONObject origin = json.optJSONObject("originStorage");
        if (origin != null) {
            if (layout.storageOffset < 0) throw new IllegalArgumentException("No se pudo localizar el PC GBA de destino");
            int o = layout.storageOffset;
            // currentBox is clamped to 0..13, so 20 becomes 13 and -4 becomes 0.
            put8(ewram, o, Math.max(0, Math.min(13, origin.optInt("currentBox", 0))));
            int boxesOffset = o + 4;
            // Clears all 33600 bytes of box data, so every slot the JSON does not name ends up
            // empty.
            Arrays.fill(ewram, boxesOffset, o + 33604, (byte) 0);
            for (JSONObject pokemon : objects(origin.optJSONArray("pokemon"))) {
                int box = pokemon.optInt("box", -1);
                int slot = pokemon.optInt("slot", -1);
                // Entries with a missing or out-of-range box or slot are dropped silently. An
                // entry with the same box and slot as an earlier one overwrites it.
                if (box < 0 || box >= BOXES || slot < 0 || slot >= SLOTS) continue;
                byte[] encoded = encode(pokemon, false, context);
                if (encoded == null) continue;
                // For example, box 2, slot 5 lands at (2 * 30 + 5) * 80 = 5200 bytes past
                // boxesOffset.
                System.arraycopy(encoded, 0, ewram, boxesOffset + (box * SLOTS + slot) * 80, 80);
                storageWritten++;
            }
        }
        return new Result(partyWritten, storageWritten);
    }

    /**
     * Returns null when no species from 1 to 2048 can be resolved. Otherwise it returns a 100-byte
     * party record or an 80-byte box record.
     */
    private static byte[] encode(JSONObject data, boolean party, Gen3MigrationContext context) {
        int internalSpecies = targetInternalSpecies(data, context);
        if (internalSpecies <= 0 || internalSpecies > 2048) return null;
        // Masking keeps only the low 32 bits, so a negative or oversized JSON value still fits the
        // unsigned field.
        long pid = data.optLong("personality", 0L) & 0xffffffffL;
        long ot = data.optLong("originalTrainerId", 0L) & 0xffffffffL;
        byte[] out = new byte[party ? 100 : 80];
        put32(out, 0, pid);
        put32(out, 4, ot);
        encodeText(out, 8, 10, data.optString("nickname", ""));
        encodeText(out, 20, 7, data.optString("originalTrainerName", ""));
        // The game's own flags beside the nickname: bit 1 "has species", bit 2 "egg".
        put8(out, 19, data.optBoolean("egg", false) ? 0x06 : 0x02);
        // The substructures are built in G, A, E, M index order. Bytes the code does not set stay
        // zero.
        byte[][] sub = {new byte[12], new byte[12], new byte[12], new byte[12]};
        put16(sub[0], 0, internalSpecies);
        put16(sub[0], 2, data.optInt("heldItem", 0));
        put32(sub[0], 4, data.optLong("experience", 0L));
        put8(sub[0], 8, ppBonuses(data.optJSONArray("movePpUps")));
        put8(sub[0], 9, data.optInt("friendship", 0));
        JSONArray moves = data.optJSONArray("moves");
        JSONArray pp = data.optJSONArray("movePp");
        for (int i = 0; i < 4; i++) {
            put16(sub[1], i * 2, moves == null ? 0 : moves.optInt(i, 0));
            put8(sub[1], 8 + i, pp == null ? 0 : pp.optInt(i, 0));
        }
        putArray(sub[2], data.optJSONArray("evs"), 6, 255);
        JSONArray ivs = data.optJSONArray("ivs");
        long misc = 0L;
        // Each of the six IVs is clamped to 0..31 and packed into 5 bits at shifts 0, 5, ... 25.
        // Bit 30 marks an egg and bit 31 marks an odd abilitySlot.
        for (int i = 0; i < 6; i++) misc |= (long) Math.max(0, Math.min(31, ivs == null ? 0 : ivs.optInt(i, 0))) << (i * 5);
        if (data.optBoolean("egg", false)) misc |= 0x40000000L;
        if ((data.optInt("abilitySlot", 0) & 1) != 0) misc |= 0x80000000L;
        put32(sub[3], 4, misc);

        byte[] clear = new byte[48];
        String order = ORDERS[(int) (pid % 24)];
        // For example, pid 25 gives 25 % 24 = 1, which is "GAME", so clear holds sub[0], sub[1],
        // sub[3], sub[2] in that order.
        for (int i = 0; i < 4; i++) System.arraycopy(sub["GAEM".indexOf(order.charAt(i))], 0, clear, i * 12, 12);
        int sum = 0;
        // The checksum is the sum, modulo 65536, of the 24 little-endian 16-bit words of the
        // plaintext. It must be computed before encryption.
        for (int i = 0; i < 48; i += 2) sum = (sum + u16(clear, i)) & 0xffff;
        put16(out, 28, sum);
        long key = pid ^ ot;
        // Each 32-bit word is XORed with pid ^ ot to fill bytes 32..79.
        for (int i = 0; i < 48; i += 4) put32(out, 32 + i, u32(clear, i) ^ key);
        if (party) {
            put32(out, 80, 0L);
            put8(out, 84, Math.max(1, Math.min(100, data.optInt("level", 1))));
            JSONArray stats = data.optJSONArray("stats");
            // Maximum HP is stats[0], or currentHp when the stats array or its first entry is
            // missing, and never below 1. With neither present, both maximum and current HP are 1.
            int maximumHp = Math.max(1, stats == null ? data.optInt("currentHp", 1) : stats.optInt(0, data.optInt("currentHp", 1)));
            put16(out, 86, Math.max(0, Math.min(maximumHp, data.optInt("currentHp", maximumHp))));
            put16(out, 88, maximumHp);
            for (int i = 1; i < 6; i++) put16(out, 88 + i * 2, Math.max(1, stats == null ? 1 : stats.optInt(i, 1)));
        }
        return out;
    }

    /**
     * Order of precedence: the catalog's match by targetId and then by name, then an explicit
     * internalSpecies that the catalog resolves, then the national number. A Pokemon with
     * speciesDetails naming a target but no catalog match gets 0 and is skipped.
     */
    private static int targetInternalSpecies(JSONObject data, Gen3MigrationContext context) {
        JSONObject details = data.optJSONObject("speciesDetails");
        String targetId = details == null ? "" : details.optString("targetId", "");
        String name = details == null ? "" : details.optString("name", "");
        Gen3RomSpeciesCatalog catalog = context == null ? null : context.speciesCatalog;
        if (catalog != null) {
            int internal = catalog.internalSpecies(targetId);
            if (internal <= 0) internal = catalog.internalSpecies(name);
            if (internal > 0) return internal;
            if (!targetId.isEmpty() || !name.isEmpty()) return 0;
            int explicit = data.optInt("internalSpecies", 0);
            if (explicit > 0 && catalog.resolve(explicit).resolved()) return explicit;
        }
        int national = data.optInt("nationalSpecies", 0);
        if (!targetId.isEmpty() || !name.isEmpty()) {
            if (national < 1 || national > 386) return 0;
            // National numbers above 251 take this generation's Hoenn order, so 252 becomes 277.
            // Values outside 1..386 yield 0, and the Pokemon is skipped.
            return PokemonGen3RamMigrationReader.internalFromNational(national);
        }
        // Without speciesDetails, a raw internalSpecies from 1 to 2048 is trusted as is, and only
        // otherwise is the national number mapped.
        int internal = data.optInt("internalSpecies", 0);
        if (internal > 0 && internal <= 2048) return internal;
        if (national < 1 || national > 386) return 0;
        return PokemonGen3RamMigrationReader.internalFromNational(national);
    }

    private static final class WriteLayout {
        final int partyOffset;
        final int partyCountOffset;
        final int storageOffset;
        WriteLayout(int partyOffset, int partyCountOffset, int storageOffset) {
            this.partyOffset = partyOffset;
            this.partyCountOffset = partyCountOffset;
            this.storageOffset = storageOffset;
        }
    }

    /**
     * Runs the reader's extraction with a scratch 32 KiB buffer only to learn where the current
     * party and storage sit. partySize stays -1 when extraction gives no diagnostics.
     */
    private static WriteLayout locateLayout(byte[] ewram, Gen3MigrationContext context) {
        PokemonGen3RamMigrationReader.Extraction extraction = PokemonGen3RamMigrationReader.extract(ewram, new byte[32 * 1024], context);
        int party = -1;
        int storage = -1;
        int partySize = -1;
        if (extraction != null && extraction.diagnostics != null) {
            party = extraction.diagnostics.partyOffset;
            storage = extraction.diagnostics.storageOffset;
            partySize = extraction.snapshot.party.size();
        }
        // The fallbacks take the first layout candidate whose whole area (600 or 33604 bytes) fits
        // in memory.
        if (party < 0) party = firstOffset(context.layout.partyOffsets, ewram.length, 600);
        if (storage < 0) storage = firstOffset(context.layout.storageOffsets, ewram.length, 33604);
        int count = locatePartyCountOffset(ewram, context, party, partySize);
        return new WriteLayout(party, count, storage);
    }

    private static int firstOffset(int[] offsets, int memoryLength, int required) {
        if (offsets == null) return -1;
        for (int offset : offsets) if (offset >= 0 && offset + required <= memoryLength) return offset;
        return -1;
    }

    /**
     * Localiza el byte del contador de la party. En Emerald se prueba primero la posicion
     * tres bytes antes de la party y despues los candidatos del layout.
     */
    private static int locatePartyCountOffset(byte[] ewram, Gen3MigrationContext context, int partyOffset, int expectedCount) {
        List<Integer> candidates = new ArrayList<>();
        String family = context == null ? "" : context.family.toLowerCase(Locale.ROOT);
        if ((family.contains("emerald") || family.contains("esmeralda")) && partyOffset >= 3) {
            candidates.add(partyOffset - 3);
        }
        if (context != null && context.layout.partyCountOffsets != null) {
            for (int offset : context.layout.partyCountOffsets) {
                if (!candidates.contains(offset)) candidates.add(offset);
            }
        }
        // Candidates are checked in three passes. First an offset whose byte equals the party size
        // the reader saw, then any offset holding a plausible count of 0..6, and finally the first
        // candidate regardless of its contents.
        if (expectedCount >= 0) {
            for (int offset : candidates) {
                if (offset >= 0 && offset < ewram.length && (ewram[offset] & 0xff) == expectedCount) return offset;
            }
        }
        for (int offset : candidates) {
            if (offset >= 0 && offset < ewram.length && (ewram[offset] & 0xff) <= 6) return offset;
        }
        return candidates.isEmpty() ? -1 : candidates.get(0);
    }

    private static void writePartyCount(byte[] ewram, int offset, int count) {
        if (offset < 0 || offset >= ewram.length) return;
        put8(ewram, offset, count);
    }

    /**
     * Non-object array elements are dropped, so a party list of [1, {...}] yields a single entry.
     */
    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) if (array.opt(i) instanceof JSONObject) result.add(array.optJSONObject(i));
        return result;
    }
    /**
     * Packs four 2-bit bonuses clamped to 0..3. For example, [3, 0, 1, 0] gives 3 | (1 << 4) = 19.
     */
    private static int ppBonuses(JSONArray array) { int value = 0; for (int i = 0; i < 4; i++) value |= Math.max(0, Math.min(3, array == null ? 0 : array.optInt(i, 0))) << (i * 2); return value; }
    private static void putArray(byte[] data, JSONArray array, int count, int max) { for (int i = 0; i < count; i++) put8(data, i, array == null ? 0 : Math.max(0, Math.min(max, array.optInt(i, 0)))); }
    /**
     * The field is pre-filled with 0xFF, and text longer than length is cut. So "Bob" in a 10-byte
     * field gives three encoded bytes followed by seven 0xFF bytes.
     */
    private static void encodeText(byte[] data, int absolute, int length, String text) { Arrays.fill(data, absolute, absolute + length, (byte) 0xff); String clean = text == null ? "" : text; for (int i = 0; i < Math.min(length, clean.length()); i++) data[absolute + i] = (byte) encodeCharacter(clean.charAt(i)); }
    private static int u16(byte[] d, int i) { return (d[i] & 0xff) | ((d[i + 1] & 0xff) << 8); }
    private static long u32(byte[] d, int i) { return (d[i] & 0xffL) | ((d[i + 1] & 0xffL) << 8) | ((d[i + 2] & 0xffL) << 16) | ((d[i + 3] & 0xffL) << 24); }
    private static void put8(byte[] d, int o, int value) { d[o] = (byte) value; }
    private static void put16(byte[] d, int o, int value) { d[o] = (byte) value; d[o + 1] = (byte) (value >> 8); }
    private static void put32(byte[] d, int o, long value) { d[o] = (byte) value; d[o + 1] = (byte) (value >> 8); d[o + 2] = (byte) (value >> 16); d[o + 3] = (byte) (value >> 24); }
    /**
     * Digits, Latin letters and a few punctuation and gender signs map to fixed codes. Any other
     * character, including a space, becomes 0.
     */
    private static int encodeCharacter(char ch) { if (ch >= '0' && ch <= '9') return ch + 113; if (ch >= 'A' && ch <= 'Z') return ch + 122; if (ch >= 'a' && ch <= 'z') return ch + 116; if (ch == '!') return 171; if (ch == '?') return 172; if (ch == '.') return 173; if (ch == '-') return 174; if (ch == '\'' || ch == '\u2019') return 180; if (ch == '\u2642') return 181; if (ch == '\u2640') return 182; if (ch == ',') return 184; if (ch == '/') return 186; return 0; }
}
