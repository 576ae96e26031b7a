/*
 * Extracts the player's map and tile position from raw memory snapshots of the game, returning a
 * PokemonGen3PresenceState. The save-block header can be read directly by parseSaveBlock1Header.
 * Three parsers walk 0x24-byte object-event records instead: each skips inactive or implausible
 * records, scores the rest by distance from tile (7,7) with flag bonuses, and keeps the lowest
 * score. withMapHeaderIdentity can then replace the map group and number with an id read from a
 * map header block. All methods are static and share no state.
 */
package com.pelririo.nelkanoandroid.pokemon.gen3;

public final class PokemonFrLgRamPresence {
    public static final int MAP_HEADER = 0x02036DFC;

    /**
     * Minimum length withMapHeaderIdentity accepts for its mapHeader argument, which must reach
     * the 16-bit id at offset 18.
     */
    public static final int MAP_HEADER_BYTES = 0x1C;

    private static final int OBJECT_EVENTS_OFFSET = 0x06A0;
    private static final int OBJECT_EVENT_COUNT = 16;
    private static final int OBJECT_EVENT_BYTES = 0x24;
    /**
     * Equals the end of the object-event table: 0x06A0 + 16 * 0x24 = 0x06A0 + 0x240 = 0x08E0.
     */
    public static final int SAVE_BLOCK_1_BYTES = 0x08E0;

    public static final int[] SAVE_BLOCK_1_PTR_CANDIDATES = {
            0x03005008,
            0x0300500C,
            0x03005D8C
    };

    private PokemonFrLgRamPresence() {
    }

    /**
     * These three helpers reuse the Emerald decoding, so pointer and address checks behave the
     * same for both games.
     */
    public static int pointer(byte[] data) {
        return PokemonEmeraldRamPresence.pointer(data);
    }

    public static int pointer(byte[] data, int offset) {
        return PokemonEmeraldRamPresence.pointer(data, offset);
    }

    public static boolean isRamAddress(int addr, int minSize) {
        return PokemonEmeraldRamPresence.isRamAddress(addr, minSize);
    }

    public static PokemonGen3PresenceState parseSaveBlock1(byte[] data) {
        // parseSaveBlock1Header repeats this 8-byte check, so both entry points give the same
        // result for any input.
        if (data == null || data.length < 8) return PokemonGen3PresenceState.invalid();
        return parseSaveBlock1Header(data);
    }

    public static PokemonGen3PresenceState parseLivePlayerObjectEvent(byte[] eventRegion) {
        // The region is laid out with the event table at OBJECT_EVENTS_OFFSET, and it must hold at
        // least the first record. Later records that would run past the end stop the loop.
        if (eventRegion == null || eventRegion.length < OBJECT_EVENTS_OFFSET + OBJECT_EVENT_BYTES) {
            return PokemonGen3PresenceState.invalid();
        }
        Candidate best = null;
        for (int i = 0; i < OBJECT_EVENT_COUNT; i++) {
            int off = OBJECT_EVENTS_OFFSET + i * OBJECT_EVENT_BYTES;
            if (off + OBJECT_EVENT_BYTES > eventRegion.length) break;
            int flags0 = readU8(eventRegion[off]);
            int flags1 = readU8(eventRegion[off + 2]);
            // A record counts only when bit 0 of byte 0 and bit 0 of byte 2 are both set.
            if ((flags0 & 0x01) == 0) continue;
            if ((flags1 & 0x01) == 0) continue;
            int mapNum = readU8(eventRegion[off + 9]);
            int mapGroup = readU8(eventRegion[off + 10]);
            // Coordinates are signed little-endian 16-bit values, so a stored 0xFFFF becomes -1,
            // which plausibleCoord then rejects.
            int x = readS16(eventRegion, off + 16);
            int y = readS16(eventRegion, off + 18);
            int graphicsId = readU8(eventRegion[off + 5]);
            int movementType = readU8(eventRegion[off + 6]);
            if (!plausibleCoord(x, y) || mapGroup > 63 || mapNum > 127
                    || graphicsId == 0 || movementType > 0x60) {
                continue;
            }
            // The score is the Manhattan distance from (7,7), minus 100 when bit 7 of byte 1 is
            // set. For example, an unflagged record at (10,5) scores 3+2=5. A flagged one at
            // (120,7) scores 113-100=13, so the unflagged record still wins.
            int score = Math.abs(x - 7) + Math.abs(y - 7)
                    + ((readU8(eventRegion[off + 1]) & 0x80) != 0 ? -100 : 0);
            Candidate candidate = new Candidate(mapGroup, mapNum, x, y, score);
            // The comparison is strict, so on equal scores the earlier record is kept.
            if (best == null || candidate.score < best.score) {
                best = candidate;
            }
        }
        if (best == null) return PokemonGen3PresenceState.invalid();
        return new PokemonGen3PresenceState(true, "frlg",
                best.mapGroup, best.mapNumber, best.x, best.y);
    }

    public static PokemonGen3PresenceState scanEwramForLivePlayerObjectEvent(byte[] ewram) {
        // An invalid hint turns off the map filter in the overload below.
        return scanEwramForLivePlayerObjectEvent(ewram, PokemonGen3PresenceState.invalid());
    }

    public static PokemonGen3PresenceState scanEwramForLivePlayerObjectEvent(
            byte[] ewram,
            PokemonGen3PresenceState hint
    ) {
        if (ewram == null || ewram.length < OBJECT_EVENT_BYTES) {
            return PokemonGen3PresenceState.invalid();
        }
        Candidate best = null;
        // Only 4-byte-aligned starts are tried, up to the last one that leaves room for a full
        // record. For a 0x100-byte buffer the last start is 0x100-0x24=0xDC.
        for (int off = 0; off <= ewram.length - OBJECT_EVENT_BYTES; off += 4) {
            int flags0 = readU8(ewram[off]);
            if ((flags0 & 0x01) == 0) continue;
            boolean special = (readU8(ewram[off + 1]) & 0x80) != 0;
            int flags2 = readU8(ewram[off + 2]);
            if ((flags2 & 0x01) == 0) continue;
            int mapNum = readU8(ewram[off + 9]);
            int mapGroup = readU8(ewram[off + 10]);
            int x = readS16(ewram, off + 16);
            int y = readS16(ewram, off + 18);
            int graphicsId = readU8(ewram[off + 5]);
            int movementType = readU8(ewram[off + 6]);
            if (!plausibleCoord(x, y) || mapGroup > 63 || mapNum > 127) continue;
            // With a valid hint, only records on the hinted map survive. A null or invalid hint
            // accepts any map.
            if (hint != null && hint.valid
                    && (mapGroup != hint.mapGroup || mapNum != hint.mapNumber)) {
                continue;
            }
            if (graphicsId == 0 || movementType > 0x60) continue;
            int score = Math.abs(x - 7) + Math.abs(y - 7);
            // The bonus here is only 20, so a record whose distance is more than 20 larger loses
            // even with the flag.
            if (special) score -= 20;
            Candidate candidate = new Candidate(mapGroup, mapNum, x, y, score);
            if (best == null || candidate.score < best.score) {
                best = candidate;
            }
        }
        if (best == null) return PokemonGen3PresenceState.invalid();
        return new PokemonGen3PresenceState(true, "frlg",
                best.mapGroup, best.mapNumber, best.x, best.y);
    }

    public static PokemonGen3PresenceState parseObjectEventArray(
            byte[] objectEvents,
            PokemonGen3PresenceState hint
    ) {
        if (objectEvents == null || objectEvents.length < OBJECT_EVENT_BYTES) {
            return PokemonGen3PresenceState.invalid();
        }
        Candidate best = null;
        // Records start at byte 0 and at most 16 are read. A 100-byte array yields 2 records, and
        // its trailing 28 bytes are ignored.
        int count = Math.min(OBJECT_EVENT_COUNT, objectEvents.length / OBJECT_EVENT_BYTES);
        for (int i = 0; i < count; i++) {
            int off = i * OBJECT_EVENT_BYTES;
            int flags0 = readU8(objectEvents[off]);
            if ((flags0 & 0x01) == 0) continue;

            int flags1 = readU8(objectEvents[off + 1]);
            int flags2 = readU8(objectEvents[off + 2]);
            boolean special = (flags1 & 0x80) != 0;
            boolean flag2Active = (flags2 & 0x01) != 0;
            // Unlike the other two parsers, a record passes if either bit 0 of byte 2 or bit 7 of
            // byte 1 is set.
            if (!flag2Active && !special) continue;

            int mapNum = readU8(objectEvents[off + 9]);
            int mapGroup = readU8(objectEvents[off + 10]);
            if (hint != null && hint.valid
                    && (mapGroup != hint.mapGroup || mapNum != hint.mapNumber)) {
                continue;
            }

            int graphicsId = readU8(objectEvents[off + 5]);
            int movementType = readU8(objectEvents[off + 6]);
            int x = readS16(objectEvents, off + 16);
            int y = readS16(objectEvents, off + 18);
            if (!plausibleCoord(x, y) || graphicsId == 0 || movementType > 0x60) {
                continue;
            }

            // The bonuses add up: both flags give -300, only the byte-1 flag gives -200, only the
            // byte-2 flag gives -100. A record at (9,7) with both flags scores 2-300=-298.
            int score = Math.abs(x - 7) + Math.abs(y - 7);
            if (flag2Active) score -= 100;
            if (special) score -= 200;
            Candidate candidate = new Candidate(mapGroup, mapNum, x, y, score);
            if (best == null || candidate.score < best.score) {
                best = candidate;
            }
        }
        if (best == null) return PokemonGen3PresenceState.invalid();
        return new PokemonGen3PresenceState(true, "frlg",
                best.mapGroup, best.mapNumber, best.x, best.y);
    }

    /**
     * Uses the same active-bit and hint filters as parseObjectEventArray but skips the
     * plausibility checks, so rejected records are still listed. Flags are shown in hex; the map,
     * graphics, movement and the three coordinate pairs (offsets 12, 16, 20) are shown in decimal.
     * Too short or null input yields an empty string.
     */
    public static String debugObjectEventArray(byte[] objectEvents, PokemonGen3PresenceState hint) {
        if (objectEvents == null || objectEvents.length < OBJECT_EVENT_BYTES) return "";
        StringBuilder out = new StringBuilder();
        int count = Math.min(OBJECT_EVENT_COUNT, objectEvents.length / OBJECT_EVENT_BYTES);
        for (int i = 0; i < count; i++) {
            int off = i * OBJECT_EVENT_BYTES;
            int flags0 = readU8(objectEvents[off]);
            if ((flags0 & 0x01) == 0) continue;
            int flags1 = readU8(objectEvents[off + 1]);
            int flags2 = readU8(objectEvents[off + 2]);
            int mapNum = readU8(objectEvents[off + 9]);
            int mapGroup = readU8(objectEvents[off + 10]);
            if (hint != null && hint.valid
                    && (mapGroup != hint.mapGroup || mapNum != hint.mapNumber)) {
                continue;
            }
            int graphicsId = readU8(objectEvents[off + 5]);
            int movementType = readU8(objectEvents[off + 6]);
            int initialX = readS16(objectEvents, off + 12);
            int initialY = readS16(objectEvents, off + 14);
            int x = readS16(objectEvents, off + 16);
            int y = readS16(objectEvents, off + 18);
            int archivedX = readS16(objectEvents, off + 20);
            int archivedY = readS16(objectEvents, off + 22);
            if (i > 0) out.append(" | ");
            out.append("#").append(i)
                    .append(" f=")
                    .append(Integer.toHexString(flags0))
                    .append("/")
                    .append(Integer.toHexString(flags1))
                    .append("/")
                    .append(Integer.toHexString(flags2))
                    .append(" map=")
                    .append(mapGroup).append(":").append(mapNum)
                    .append(" gfx=")
                    .append(graphicsId)
                    .append(" move=")
                    .append(movementType)
                    .append(" init=")
                    .append(initialX).append(",").append(initialY)
                    .append(" cur=")
                    .append(x).append(",").append(y)
                    .append(" prev=")
                    .append(archivedX).append(",").append(archivedY);
        }
        return out.toString();
    }

    public static PokemonGen3PresenceState parseSaveBlock1Header(byte[] data) {
        if (data == null || data.length < 8) return PokemonGen3PresenceState.invalid();
        // Coordinates here are unsigned little-endian, so plausibleCoord limits them to 1..255.
        // The map group and number are single bytes at offsets 4 and 5.
        int x = readU16(data, 0);
        int y = readU16(data, 2);
        int mapGroup = readU8(data[4]);
        int mapNum = readU8(data[5]);
        if (!plausibleCoord(x, y) || mapGroup > 63 || mapNum > 127) {
            return PokemonGen3PresenceState.invalid();
        }
        // With at least 52 bytes, a 16-bit id at offset 50 in 1..0xFFF replaces the map. The group
        // becomes 0x70 OR'd with bits 8-11, and the number becomes the low byte. Id 0x0123 gives
        // group 0x71 and number 0x23, a range apart from the 0..63 groups accepted above.
        if (data.length >= 52) {
            int mapHeaderId = readU16(data, 50);
            if (mapHeaderId > 0 && mapHeaderId < 0x1000) {
                mapGroup = 0x70 | ((mapHeaderId >> 8) & 0x0F);
                mapNum = mapHeaderId & 0xFF;
            }
        }
        return new PokemonGen3PresenceState(true, "frlg", mapGroup, mapNum, x, y);
    }

    public static PokemonGen3PresenceState withMapHeaderIdentity(
            PokemonGen3PresenceState state,
            byte[] mapHeader
    ) {
        // A null state becomes invalid(). An invalid state, or a missing or short header, is
        // returned unchanged.
        if (state == null || !state.valid || mapHeader == null || mapHeader.length < MAP_HEADER_BYTES) {
            return state == null ? PokemonGen3PresenceState.invalid() : state;
        }
        int mapHeaderId = readU16(mapHeader, 18);
        // Ids of 0 or at least 0x1000 keep the map already in the state.
        if (mapHeaderId <= 0 || mapHeaderId >= 0x1000) {
            return state;
        }
        // Same mapping as parseSaveBlock1Header. The game tag and tile coordinates are carried
        // over from the given state.
        int mapGroup = 0x70 | ((mapHeaderId >> 8) & 0x0F);
        int mapNum = mapHeaderId & 0xFF;
        return new PokemonGen3PresenceState(true, state.game,
                mapGroup, mapNum, state.tileX, state.tileY);
    }

    /**
     * Little-endian with no bounds check, so each caller's length test must cover offset+1.
     */
    private static int readU16(byte[] data, int offset) {
        return readU8(data[offset]) | (readU8(data[offset + 1]) << 8);
    }

    private static int readS16(byte[] data, int offset) {
        int raw = readU16(data, offset);
        // Two's-complement sign extension: 0x8000 becomes -32768 and 0xFFFF becomes -1.
        return raw >= 0x8000 ? raw - 0x10000 : raw;
    }

    private static boolean plausibleCoord(int x, int y) {
        // Both axes must lie in 1..255 inclusive, so 0 and negatives fail.
        return x > 0 && x <= 255 && y > 0 && y <= 255;
    }
    private static int readU8(byte value) {
        return value & 0xFF;
    }

    /**
     * One accepted record with its score; a lower score is better.
     */
    private static final class Candidate {
        final int mapGroup;
        final int mapNumber;
        final int x;
        final int y;
        final int score;

        Candidate(int mapGroup, int mapNumber, int x, int y, int score) {
            this.mapGroup = mapGroup;
            this.mapNumber = mapNumber;
            this.x = x;
            this.y = y;
            this.score = score;
        }
    }
}
