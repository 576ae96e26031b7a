/*
 * Turns raw memory bytes into a player presence state: map group, map number and tile x/y, tagged
 * "frlg". One path reads a save-block buffer whose first six bytes hold x, y, group and number.
 * The other paths walk 36-byte object-event records, drop implausible ones and keep the record
 * with the lowest score. The score is the Manhattan distance from tile (7,7) minus flag bonuses.
 * withMapHeaderIdentity can later rewrite the map identity of a valid state from a map-header
 * buffer. Nothing is shared between calls, so the methods can be called in any order.
 */
package com.pelririo.nelkano.gen3.presence;

/**
 * FRLG save-block and EWRAM readers.
 */
public final class PokemonFrLgRamPresence {

    public static final int SAVE_BLOCK_1_BYTES = 0x08E0;
    public static final int MAP_HEADER_BYTES = 0x001C;
    public static final int MAP_HEADER = 0x02036DFC;
    /**
     * Fixed candidate addresses; no method in this class reads them.
     */
    public static final int[] SAVE_BLOCK_1_PTR_CANDIDATES = {
            0x03005008,
            0x0300500C,
            0x03005D8C
    };

    private static final int OBJECT_EVENT_BYTES = 0x0024;

    private static final int OBJECT_EVENT_COUNT = 16;

    private static final int OBJECT_EVENTS_OFFSET = 0x06A0;

    private PokemonFrLgRamPresence() {}

    /**
     * The pointer and address-range helpers only delegate to PokemonEmeraldRamPresence, so both
     * classes decode them the same way.
     */
    public static int pointer(byte[] b) {
        return PokemonEmeraldRamPresence.pointer(b);
    }

    public static int pointer(byte[] b, int offset) {
        return PokemonEmeraldRamPresence.pointer(b, offset);
    }

    public static boolean isRamAddress(int addr, int span) {
        return PokemonEmeraldRamPresence.isRamAddress(addr, span);
    }

    /**
     * Rejects null or short input here, then parses only the fixed header through
     * parseSaveBlock1Header.
     */
    public static PokemonGen3PresenceState parseSaveBlock1(byte[] b) {
        if (b == null || b.length < 8) return PokemonGen3PresenceState.invalid();
        return parseSaveBlock1Header(b);
    }

    public static PokemonGen3PresenceState parseLivePlayerObjectEvent(byte[] b) {
        // The buffer must reach at least to the end of the first record at 0x6A0, that is 0x6C4
        // bytes, and slots past the buffer end stop the loop.
        if (b == null || b.length < OBJECT_EVENTS_OFFSET + OBJECT_EVENT_BYTES) {
            return PokemonGen3PresenceState.invalid();
        }
        Candidate best = null;
        for (int i = 0; i < OBJECT_EVENT_COUNT; i++) {
            int base = OBJECT_EVENTS_OFFSET + i * OBJECT_EVENT_BYTES;
            if (base + OBJECT_EVENT_BYTES > b.length) break;
            // A record counts only when bit 0 of byte 0 and bit 0 of byte 2 are both set.
            if ((u8(b[base]) & 0x01) == 0 || (u8(b[base + 0x02]) & 0x01) == 0) continue;
            int mapNum = u8(b[base + 0x09]);
            int mapGroup = u8(b[base + 0x0A]);
            int x = s16(b, base + 0x10);
            int y = s16(b, base + 0x12);
            int graphics = u8(b[base + 0x05]);
            int movement = u8(b[base + 0x06]);
            // Coordinates must be 1 to 255, group at most 63, number at most 127, graphics
            // non-zero and movement at most 0x60; anything else is treated as garbage.
            if (x <= 0 || x > 255 || y <= 0 || y > 255 || mapGroup > 63 || mapNum > 127 || graphics == 0
                    || movement > 0x60) {
                continue;
            }
            int flags2 = u8(b[base + 0x01]);
            // Example: x=10, y=5 gives 3+2=5, and with bit 0x80 of byte 1 set the score is -95, so
            // flagged records beat closer unflagged ones.
            Candidate next = new Candidate(mapGroup, mapNum, x, y,
                    Math.abs(x - 7) + Math.abs(y - 7) + ((flags2 & 0x80) != 0 ? -100 : 0));
            // The strict comparison keeps the earliest record when scores tie.
            if (best == null || next.score < best.score) best = next;
        }
        if (best == null) return PokemonGen3PresenceState.invalid();
        return new PokemonGen3PresenceState(true,
                "frlg", best.mapGroup, best.mapNumber, best.x, best.y);
    }

    public static PokemonGen3PresenceState scanEwramForLivePlayerObjectEvent(byte[] b) {
        return scanEwramForLivePlayerObjectEvent(b, PokemonGen3PresenceState.invalid());
    }

    /**
     * Tries every 4-byte-aligned offset instead of fixed slots, so a record anywhere in the dump
     * can match. A valid anchor restricts matches to its map, while a null or invalid anchor
     * allows every map.
     */
    public static PokemonGen3PresenceState scanEwramForLivePlayerObjectEvent(byte[] b, PokemonGen3PresenceState anchor) {
        if (b == null || b.length < OBJECT_EVENT_BYTES) return PokemonGen3PresenceState.invalid();
        Candidate best = null;
        for (int base = 0; base <= b.length - OBJECT_EVENT_BYTES; base += 4) {
            if ((u8(b[base]) & 0x01) == 0) continue;
            boolean inactiveButLoaded = (u8(b[base + 1]) & 0x80) != 0;
            if ((u8(b[base + 2]) & 0x01) == 0) continue;
            int mapNum = u8(b[base + 0x09]);
            int mapGroup = u8(b[base + 0x0A]);
            int x = s16(b, base + 0x10);
            int y = s16(b, base + 0x12);
            int graphics = u8(b[base + 0x05]);
            int movement = u8(b[base + 0x06]);
            if (x <= 0 || x > 255 || y <= 0 || y > 255 || mapGroup > 63 || mapNum > 127
                    || (anchor != null && anchor.valid
                    && (mapGroup != anchor.mapGroup || mapNum != anchor.mapNumber))
                    || graphics == 0 || movement > 0x60) {
                continue;
            }
            Candidate next = new Candidate(mapGroup, mapNum, x, y,
                    Math.abs(x - 7) + Math.abs(y - 7) + (inactiveButLoaded ? -20 : 0));
            if (best == null || next.score < best.score) best = next;
        }
        if (best == null) return PokemonGen3PresenceState.invalid();
        return new PokemonGen3PresenceState(true,
                "frlg", best.mapGroup, best.mapNumber, best.x, best.y);
    }

    /**
     * Expects the buffer to start at the first record and reads at most 16 whole records, so
     * trailing partial bytes are ignored.
     */
    public static PokemonGen3PresenceState parseObjectEventArray(byte[] b, PokemonGen3PresenceState anchor) {
        if (b == null || b.length < OBJECT_EVENT_BYTES) return PokemonGen3PresenceState.invalid();
        int count = Math.min(OBJECT_EVENT_COUNT, b.length / OBJECT_EVENT_BYTES);
        Candidate best = null;
        for (int i = 0; i < count; i++) {
            int base = i * OBJECT_EVENT_BYTES;
            int flags = u8(b[base]);
            if ((flags & 0x01) == 0) continue;
            int flags2 = u8(b[base + 0x01]);
            int flags3 = u8(b[base + 0x02]);
            boolean everLoaded = (flags2 & 0x80) != 0;
            boolean active = (flags3 & 0x01) != 0;
            // A record must be active (bit 0 of byte 2) or flagged loaded (bit 0x80 of byte 1);
            // either one is enough.
            if (!active && !everLoaded) continue;
            int mapNum = u8(b[base + 0x09]);
            int mapGroup = u8(b[base + 0x0A]);
            if (anchor != null && anchor.valid
                    && (mapGroup != anchor.mapGroup || mapNum != anchor.mapNumber)) {
                continue;
            }
            int graphicsId = u8(b[base + 0x05]);
            int movement = u8(b[base + 0x06]);
            int x = s16(b, base + 0x10);
            int y = s16(b, base + 0x12);
            if (!plausibleCoord(x, y) || graphicsId == 0 || movement > 0x60) {
                continue;
            }
            // Example: a record at (7,9) that is active and loaded scores 2-100-200 = -298, which
            // beats any record with only one of the flags.
            int score = Math.abs(x - 7) + Math.abs(y - 7)
                    + (active ? -100 : 0)
                    + (everLoaded ? -200 : 0);
            Candidate next = new Candidate(mapGroup, mapNum, x, y, score);
            if (best == null || next.score < best.score) best = next;
        }
        if (best == null) return PokemonGen3PresenceState.invalid();
        return new PokemonGen3PresenceState(true,
                "frlg",
                best.mapGroup, best.mapNumber, best.x, best.y);
    }

    /**
     * Builds a one-line dump of each in-use record matching the anchor, with hex flag bytes and
     * init/cur/prev coordinate pairs, for logging.
     */
    public static String debugObjectEventArray(byte[] b, PokemonGen3PresenceState anchor) {
        if (b == null || b.length < OBJECT_EVENT_BYTES) return "";
        StringBuilder out = new StringBuilder();
        int count = Math.min(OBJECT_EVENT_COUNT, b.length / OBJECT_EVENT_BYTES);
        for (int i = 0; i < count; i++) {
            int base = i * OBJECT_EVENT_BYTES;
            int flags = u8(b[base]);
            if ((flags & 0x01) == 0) continue;
            int flags2 = u8(b[base + 0x01]);
            int flags3 = u8(b[base + 0x02]);
            int mapNum = u8(b[base + 0x09]);
            int mapGroup = u8(b[base + 0x0A]);
            if (anchor != null && anchor.valid
                    && (mapGroup != anchor.mapGroup || mapNum != anchor.mapNumber)) {
                continue;
            }
            if (i > 0) out.append(" | ");
            out.append("#").append(i)
                    .append(" f=").append(Integer.toHexString(flags))
                    .append("/").append(Integer.toHexString(flags2))
                    .append("/").append(Integer.toHexString(flags3))
                    .append(" map=").append(mapGroup).append(":").append(mapNum)
                    .append(" gfx=").append(u8(b[base + 0x05]))
                    .append(" move=").append(u8(b[base + 0x06]))
                    .append(" init=").append(s16(b, base + 0x0C)).append(",").append(s16(b, base + 0x0E))
                    .append(" cur=").append(s16(b, base + 0x10)).append(",").append(s16(b, base + 0x12))
                    .append(" prev=").append(s16(b, base + 0x14)).append(",").append(s16(b, base + 0x16));
        }
        return out.toString();
    }

    /**
     * Layout: little-endian x at 0, y at 2, group byte at 4, number byte at 5; range checks apply
     * to these raw values only.
     */
    public static PokemonGen3PresenceState parseSaveBlock1Header(byte[] b) {
        if (b == null || b.length < 8) return PokemonGen3PresenceState.invalid();
        int x = u16(b, 0x0000);
        int y = u16(b, 0x0002);
        int mapGroup = u8(b[0x0004]);
        int mapNum = u8(b[0x0005]);
        if (x <= 0 || x > 255 || y <= 0 || y > 255 || mapGroup > 63 || mapNum > 127) {
            return PokemonGen3PresenceState.invalid();
        }

        if (b.length >= 0x0034) {
            int mapNumber = u16(b, 0x0032);
            // A u16 at 0x32 in 1..0xFFF replaces the identity. For example, 0x0123 gives group
            // 0x70|1 = 0x71 and number 0x23, so the group can exceed the 63 checked above.
            if (mapNumber > 0 && mapNumber < 0x1000) {
                mapGroup = (0x70 | ((mapNumber >> 8) & 0x0F));
                mapNum = mapNumber & 0xFF;
            }
        }
        return new PokemonGen3PresenceState(true,
                "frlg", mapGroup, mapNum, x, y);
    }

    public static PokemonGen3PresenceState withMapHeaderIdentity(PokemonGen3PresenceState state, byte[] header) {
        // A null state becomes invalid; an invalid state or a header shorter than MAP_HEADER_BYTES
        // is returned unchanged.
        if (state == null || !state.valid || header == null || header.length < MAP_HEADER_BYTES) {
            return state == null ? PokemonGen3PresenceState.invalid() : state;
        }
        // Reads the u16 at header offset 18 and derives group and number the same way
        // parseSaveBlock1Header does, keeping the tile position.
        int mapNumber = u16(header, 18);
        if (mapNumber <= 0 || mapNumber >= 0x1000) return state;
        return new PokemonGen3PresenceState(true,
                state.game,
                (0x70 | ((mapNumber >> 8) & 0x0F)),
                mapNumber & 0xFF,
                state.tileX,
                state.tileY);
    }

    private static int u16(byte[] b, int offset) {
        return (u8(b[offset]) | (u8(b[offset + 1]) << 8));
    }

    /**
     * Sign-extends a little-endian u16; for example, 0xFFFE becomes -2, so negative coordinates
     * fail the range checks.
     */
    private static int s16(byte[] b, int offset) {
        int value = u16(b, offset);
        return value >= 0x8000 ? value - 0x10000 : value;
    }

    private static boolean plausibleCoord(int x, int y) {
        return x > 0 && x <= 255 && y > 0 && y <= 255;
    }

    private static int u8(byte b) {
        return b & 0xFF;
    }

    /**
     * Holds a scored record; a lower score wins.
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
