/*
 * Keeps per-session presence state between calls and turns raw memory reads into snapshots and
 * sprite payloads. read picks a provider by family, reuses a valid result for up to 250 ms, and
 * carries the save-block address across calls through a fresh context. track turns a state into a
 * snapshot, derives a facing direction from tile changes and, for FRLG, recomputes the tile from
 * the sprite's foot position plus the unwrapped scroll kept by updateFrLgScroll. The sprite
 * methods throttle how often a capture is taken and how often an unchanged image is re-sent. track
 * must run before spriteForSend in a frame because it sets the world pixel that drives streaming;
 * reset restores every field to its starting value.
 */
package com.pelririo.nelkano.gen3.presence;

import com.pelririo.nelkano.gen3.Gen3Family;
import com.pelririo.nelkano.gen3.Gen3Profile;

public final class Gen3PresenceController {

    /**
     * Only valid states are cached, so a failed read is retried on every call.
     */
    private static final long PRESENCE_CACHE_MS = 250L;
    private static final long SPRITE_CAPTURE_MS = 90L;

    private PokemonGen3PresenceState cachedPresence = PokemonGen3PresenceState.invalid();
    private long cachedPresenceAtMs = 0L;
    /**
     * Carried from one read to the next through PokemonPresenceContext so providers can try the
     * last good address.
     */
    private int saveBlock1Address = 0;
    private String debugSummary = "";

    /**
     * The -1 values mean no previous position or map; track skips direction and map-change logic
     * until they are set.
     */
    private int lastTileX = -1;
    private int lastTileY = -1;
    /**
     * Codes used by track: 1 up, 2 down, 3 left, 4 right, by the sign of tile deltas; 2 until
     * movement is seen.
     */
    private int lastDirection = 2;
    private int lastMapGroup = -1;
    private int lastMapNumber = -1;

    /**
     * Starting sample, also restored by reset; its foot fractions feed track until acceptSprite
     * replaces it.
     */
    private PokemonSpriteSample sprite = new PokemonSpriteSample("", 0, 0, 0.5f, 0.55f, -1);
    private long spriteCapturedAtMs = 0L;
    private long spriteSentAtMs = 0L;
    private int lastSentSpriteHash = 0;
    private int bgScrollX = 0;
    private int bgScrollY = 0;
    /**
     * Integer.MIN_VALUE marks no unwrapped history, so the first update takes the wrapped value as
     * is.
     */
    private int bgScrollUnwrappedX = Integer.MIN_VALUE;
    private int bgScrollUnwrappedY = Integer.MIN_VALUE;
    /**
     * World pixel of the sprite's foot, set only for FRLG; -1 disables streaming in spriteForSend.
     */
    private int worldPixelX = -1;
    private int worldPixelY = -1;
    private int lastStreamWorldPixelX = -1;
    private int lastStreamWorldPixelY = -1;
    /**
     * Deadline before which spriteForSend re-sends an unchanged image every 120 ms instead of
     * every 1000 ms.
     */
    private long spriteStreamUntilMs = 0L;

    public PokemonGen3PresenceState read(Gen3Profile profile, MemorySource source, long nowMs) {
        if (profile == null || source == null || !profile.supportsOnlineLayer()) {
            debugSummary = "profile false";
            return PokemonGen3PresenceState.invalid();
        }

        // For example, a valid state cached at 1000 ms is returned unchanged for calls up to 1249
        // ms.
        if (cachedPresence.valid && nowMs - cachedPresenceAtMs < PRESENCE_CACHE_MS) {
            return cachedPresence;
        }

        PokemonPresenceProvider provider = null;
        if (profile.family == Gen3Family.EMERALD) {
            provider = EmeraldPresenceProvider.INSTANCE;
        } else if (profile.family == Gen3Family.FRLG) {
            provider = FrLgPresenceProvider.INSTANCE;
        }
        if (provider == null) {
            debugSummary = "provider false";
            return PokemonGen3PresenceState.invalid();
        }

        // A new context per call; only the address and debug summary are copied back afterwards.
        PokemonPresenceContext context = new PokemonPresenceContext(source, profile, saveBlock1Address);
        PokemonGen3PresenceState state = provider.readPresence(context);
        saveBlock1Address = context.saveBlock1Address();
        debugSummary = context.debugSummary();

        if (state.valid) {
            cachedPresence = state;
            cachedPresenceAtMs = nowMs;
        }
        return state;
    }

    public PokemonPresenceSnapshot track(PokemonGen3PresenceState state, Gen3Family family) {
        // Clearing the world pixel stops spriteForSend from treating stale positions as motion.
        if (state == null || !state.valid) {
            worldPixelX = -1;
            worldPixelY = -1;
            return PokemonPresenceSnapshot.invalid();
        }

        // A change of map group or number drops the previous tile so no direction is inferred
        // across maps, and rebases the unwrapped scroll on the current wrapped one; lastMapGroup
        // >= 0 keeps the first valid state from triggering this.
        if (lastMapGroup >= 0 && (state.mapGroup != lastMapGroup || state.mapNumber != lastMapNumber)) {
            lastTileX = -1;
            lastTileY = -1;
            bgScrollUnwrappedX = bgScrollX;
            bgScrollUnwrappedY = bgScrollY;
            lastStreamWorldPixelX = -1;
            lastStreamWorldPixelY = -1;
            spriteStreamUntilMs = 0L;
        }
        lastMapGroup = state.mapGroup;
        lastMapNumber = state.mapNumber;

        int tileX = state.tileX;
        int tileY = state.tileY;
        if (family == Gen3Family.FRLG) {
            // Scales the foot fractions to pixels, then adds the scroll; e.g. foot 0.5 gives 120,
            // and with unwrapped scroll 256 the world pixel is 376, tile 376/16 = 23.
            int spriteWorldX = Math.round(sprite.screenFootX * 240.0f);
            int spriteWorldY = Math.round(sprite.screenFootY * 160.0f);
            int baseScrollX = bgScrollUnwrappedX == Integer.MIN_VALUE ? bgScrollX : bgScrollUnwrappedX;
            int baseScrollY = bgScrollUnwrappedY == Integer.MIN_VALUE ? bgScrollY : bgScrollUnwrappedY;
            worldPixelX = baseScrollX + spriteWorldX;
            worldPixelY = baseScrollY + spriteWorldY;
            tileX = clamp(worldPixelX / 16, 0, 511);
            tileY = clamp(worldPixelY / 16, 0, 511);
        } else {
            worldPixelX = -1;
            worldPixelY = -1;
        }

        if (lastTileX >= 0 && lastTileY >= 0) {
            int dx = tileX - lastTileX;
            int dy = tileY - lastTileY;
            // Horizontal wins only when strictly larger, so a diagonal step of equal size counts
            // as vertical; no movement keeps the previous direction. E.g. from tile (10,5) to
            // (9,5), dx = -1, giving 3.
            if (Math.abs(dx) > Math.abs(dy)) lastDirection = dx < 0 ? 3 : 4;
            else if (dy != 0) lastDirection = dy < 0 ? 1 : 2;
        }
        lastTileX = tileX;
        lastTileY = tileY;

        return new PokemonPresenceSnapshot(true, state.game, state.mapGroup, state.mapNumber, tileX, tileY, lastDirection, sprite.screenFootX, sprite.screenFootY, worldPixelX, worldPixelY);
    }

    public boolean shouldCaptureSprite(long nowMs) {
        // With no valid sprite, capture is requested on every call; otherwise at most once per 90
        // ms.
        return !sprite.valid() || nowMs - spriteCapturedAtMs >= SPRITE_CAPTURE_MS;
    }

    public void acceptSprite(PokemonSpriteSample sample, long nowMs) {
        // The time is recorded even when the sample is rejected, so a bad capture still delays the
        // next one while the old sprite is kept.
        spriteCapturedAtMs = nowMs;
        if (sample != null && sample.valid()) sprite = sample;
    }

    public PokemonSpritePayload spriteForSend(long nowMs) {
        int hash = sprite.encodedImage.hashCode();
        boolean hasWorldPixel = worldPixelX >= 0 && worldPixelY >= 0;
        // Motion of more than one pixel on either axis since the last call counts as fast.
        boolean fastMotion = hasWorldPixel && lastStreamWorldPixelX >= 0
                && (Math.abs(worldPixelX - lastStreamWorldPixelX) > 1 || Math.abs(worldPixelY - lastStreamWorldPixelY) > 1);
        if (hasWorldPixel) {
            // The first known position or fast motion opens a 420 ms streaming window.
            if (lastStreamWorldPixelX < 0 || fastMotion) spriteStreamUntilMs = nowMs + 420L;
            lastStreamWorldPixelX = worldPixelX;
            lastStreamWorldPixelY = worldPixelY;
        }
        boolean stream = nowMs <= spriteStreamUntilMs;
        long refreshMs = stream ? 120L : 1000L;
        // Parses as hash == 0, or the same hash within refreshMs; a changed image is always sent.
        // E.g. same hash 500 ms after the last send returns EMPTY unless streaming.
        if (hash == 0 || hash == lastSentSpriteHash && nowMs - spriteSentAtMs <= refreshMs) return PokemonSpritePayload.EMPTY;
        lastSentSpriteHash = hash;
        spriteSentAtMs = nowMs;
        return new PokemonSpritePayload(sprite.encodedImage, sprite.width, sprite.height);
    }

    public void updateFrLgScroll(byte[] scrollRegisters) {
        // Each value is a little-endian 16-bit field masked to 9 bits, giving 0 to 511; a short
        // array yields 0 for missing fields.
        int bg0y = u16(scrollRegisters, 0x02) & 0x1ff;
        int bg1x = u16(scrollRegisters, 0x04) & 0x1ff;
        int bg1y = u16(scrollRegisters, 0x06) & 0x1ff;
        int bg2y = u16(scrollRegisters, 0x0a) & 0x1ff;
        int bg3y = u16(scrollRegisters, 0x0e) & 0x1ff;
        // X always comes from bg1x, while Y is the candidate closest to the previous Y.
        int nextScrollY = selectStableScrollY(bg0y, bg1y, bg2y, bg3y);
        bgScrollX = bg1x;
        bgScrollY = nextScrollY;
        // Unwrapped with a period of 256, so a change from 250 to 4 reads as a move of +10 rather
        // than -246.
        bgScrollUnwrappedX = unwrapScroll(bgScrollUnwrappedX, bgScrollX, 256);
        bgScrollUnwrappedY = unwrapScroll(bgScrollUnwrappedY, bgScrollY, 256);
    }

    public int saveBlock1Address() {
        return saveBlock1Address;
    }

    public String debugSummary() {
        return debugSummary;
    }

    public int spriteSourceIndex() {
        return sprite.sourceIndex;
    }

    public int bgScrollX() {
        return bgScrollX;
    }

    public int bgScrollY() {
        return bgScrollY;
    }

    public int bgScrollUnwrappedX() {
        return bgScrollUnwrappedX;
    }

    public int bgScrollUnwrappedY() {
        return bgScrollUnwrappedY;
    }

    private int selectStableScrollY(int bg0y, int bg1y, int bg2y, int bg3y) {
        // A previous Y of 0, as after reset, falls back to bg1y.
        if (bgScrollY == 0) return bg1y;
        int[] candidates = {bg1y, bg2y, bg3y};
        int best = candidates[0];
        // Distance is measured modulo 256 and ties keep the earlier candidate; e.g. previous 10
        // with candidates 12, 200, 9 gives deltas 2, 66, 1 and picks 9.
        int bestDelta = wrappedDelta(best, bgScrollY);
        for (int i = 1; i < candidates.length; i++) {
            int delta = wrappedDelta(candidates[i], bgScrollY);
            if (delta < bestDelta) {
                best = candidates[i];
                bestDelta = delta;
            }
        }
        return best;
    }

    private static int unwrapScroll(int previousUnwrapped, int wrappedScroll, int period) {
        // No history, or a non-positive period, returns the wrapped value unchanged.
        if (previousUnwrapped == Integer.MIN_VALUE || period <= 0) return wrappedScroll;
        // Places the wrapped value in the previous value's period, then tries one period below and
        // above; e.g. previous 250, wrapped 4: 4 (delta 246), -252 (502), 260 (10), so 260 is
        // returned.
        int base = Math.floorDiv(previousUnwrapped, period) * period;
        int best = base + wrappedScroll;
        int bestDelta = Math.abs(best - previousUnwrapped);
        for (int candidate : new int[]{best - period, best + period}) {
            int delta = Math.abs(candidate - previousUnwrapped);
            if (delta < bestDelta) {
                best = candidate;
                bestDelta = delta;
            }
        }
        return best;
    }

    /**
     * Circular distance on a 256 ring, e.g. 250 and 4 give min(246, 10) = 10.
     */
    private static int wrappedDelta(int a, int b) {
        int delta = Math.abs(a - b) % 256;
        return Math.min(delta, 256 - delta);
    }

    /**
     * Integer.MIN_VALUE for the unwrapped scroll and -1 for positions must be restored here, since
     * track and updateFrLgScroll treat them as no history.
     */
    public void reset() {
        cachedPresence = PokemonGen3PresenceState.invalid();
        cachedPresenceAtMs = 0L;
        saveBlock1Address = 0;
        debugSummary = "";
        lastTileX = -1;
        lastTileY = -1;
        lastDirection = 2;
        lastMapGroup = -1;
        lastMapNumber = -1;
        sprite = new PokemonSpriteSample("", 0, 0, 0.5f, 0.55f, -1);
        spriteCapturedAtMs = 0L;
        spriteSentAtMs = 0L;
        lastSentSpriteHash = 0;
        bgScrollX = 0;
        bgScrollY = 0;
        bgScrollUnwrappedX = Integer.MIN_VALUE;
        bgScrollUnwrappedY = Integer.MIN_VALUE;
        worldPixelX = -1;
        worldPixelY = -1;
        lastStreamWorldPixelX = -1;
        lastStreamWorldPixelY = -1;
        spriteStreamUntilMs = 0L;
    }

    private static int u16(byte[] bytes, int offset) {
        // Out-of-range or null input reads as 0 rather than throwing.
        if (bytes == null || offset < 0 || offset + 1 >= bytes.length) return 0;
        return u8(bytes[offset]) | (u8(bytes[offset + 1]) << 8);
    }

    private static int u8(byte value) {
        return value & 0xff;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
