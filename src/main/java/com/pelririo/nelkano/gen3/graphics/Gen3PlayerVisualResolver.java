/*
 * Turns emulator memory and an optional screen frame into a sprite sheet taken from the ROM,
 * caching results per ROM hash, graphics id and requested variant. resolve() first takes a
 * graphics id from work RAM and the presence state, and replaces it when the frame can be matched
 * against ROM graphics. It then either returns a cached visual, or extracts the sheet,
 * fingerprints it with SHA-256 and stores it. Both public methods are synchronized, so one thread
 * at a time touches the shared cache.
 */
package com.pelririo.nelkano.gen3.graphics;

import com.pelririo.nelkano.gen3.presence.PokemonGen3PresenceState;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Gen3PlayerVisualResolver {
    private static final int MAX_CACHE = 32;

    /**
     * Access-ordered map: each get moves an entry to the end. Once a put brings the size to 33,
     * the least recently used entry is dropped.
     */
    private final Map<String, Gen3PlayerVisual> cache =
            new LinkedHashMap<String, Gen3PlayerVisual>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Gen3PlayerVisual> eldest) {
                    return size() > MAX_CACHE;
                }
            };

    public synchronized Gen3PlayerVisualResult resolve(
            byte[] rom,
            byte[] ewram,
            byte[] iwram,
            int[] frame,
            int frameWidth,
            int frameHeight,
            PokemonGen3PresenceState state,
            Gen3VisualContext requestedContext
    ) {
        // Images under 1 MiB are rejected before any search runs.
        if (rom == null || rom.length < 1048576) {
            return Gen3PlayerVisualResult.failure("missing_rom");
        }
        Gen3VisualContext context = requestedContext;
        // A null context is replaced by one built from empty strings, so the key and the visual
        // still have values to read.
        if (context == null) {
            context = Gen3VisualContext.active("", "", "");
        }

        int graphicsId = Gen3OverworldSpriteExtractor.findPlayerGraphicsId(ewram, state);
        Gen3VisualConfidence confidence = Gen3VisualConfidence.RAM_ASSUMED;
        // A frame match outranks the RAM value and raises the confidence to FRAME_MATCHED. A
        // negative result keeps the RAM guess.
        if (frame != null) {
            int frameGraphicsId = Gen3OverworldSpriteExtractor.resolveGraphicsIdFromFrame(
                    rom,
                    frame,
                    frameWidth,
                    frameHeight
            );
            if (frameGraphicsId >= 0) {
                graphicsId = frameGraphicsId;
                confidence = Gen3VisualConfidence.FRAME_MATCHED;
            }
        }
        if (graphicsId < 0) {
            return Gen3PlayerVisualResult.failure("player_graphics_id_not_found");
        }

        // Confidence is not part of the key, so a cached visual keeps the confidence it was first
        // built with.
        String key = context.romHash + ":" + graphicsId + ":" + context.requestedVariant.name();
        Gen3PlayerVisual cached = cache.get(key);
        if (cached != null) {
            return Gen3PlayerVisualResult.success(cached);
        }

        Gen3OverworldSpriteSheet sheet = Gen3OverworldSpriteExtractor.extractForGraphicsId(
                rom,
                graphicsId
        );
        // Nothing is cached on failure, so a later call retries the extraction.
        if (sheet == null || !sheet.valid()) {
            return Gen3PlayerVisualResult.failure("rom_charset_not_found");
        }
        Gen3PlayerVisual visual = new Gen3PlayerVisual(
                digest(sheet),
                context,
                sheet,
                context.requestedVariant,
                confidence
        );
        cache.put(key, visual);
        return Gen3PlayerVisualResult.success(visual);
    }

    public synchronized void clear() {
        cache.clear();
    }

    private static String digest(Gen3OverworldSpriteSheet sheet) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Three header ints plus one int per pixel, four bytes each, so the buffer is filled
            // exactly.
            ByteBuffer bytes = ByteBuffer.allocate((sheet.argb.length + 3) * 4);
            bytes.putInt(sheet.frameWidth)
                    .putInt(sheet.frameHeight)
                    .putInt(sheet.graphicsId);
            for (int color : sheet.argb) {
                bytes.putInt(color);
            }
            byte[] hash = digest.digest(bytes.array());
            // The id is this prefix followed by the first 12 hash bytes as 24 lowercase hex
            // digits.
            StringBuilder value = new StringBuilder("g3v1-");
            for (int i = 0; i < 12; i++) {
                value.append(String.format("%02x", hash[i] & 0xff));
            }
            return value.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }
}
