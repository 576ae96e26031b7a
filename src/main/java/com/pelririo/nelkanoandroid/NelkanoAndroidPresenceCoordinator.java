/*
 * Turns emulator memory of a running Gen 3 game into an OnlinePresence on each call to snapshot.
 * It combines the player's tile from Gen3PresenceController, a battle-screen capture, and a player
 * sprite. The sprite comes from a visual resolved from the ROM, or else from an OAM capture of the
 * centered player. All state lives in this instance's fields across calls, and the steps are
 * throttled by wall-clock timers. visualAsset and markVisualAssetPublished work as a pair: the
 * caller sends the returned asset and then marks it, so it is not offered again for three seconds.
 */
package com.pelririo.nelkanoandroid;

import android.util.Log;

import com.pelririo.nelkano.gen3.graphics.Gen3OverworldSpriteExtractor;
import com.pelririo.nelkano.gen3.graphics.Gen3PlayerVisualResolver;
import com.pelririo.nelkano.gen3.graphics.Gen3PlayerVisualResult;
import com.pelririo.nelkano.gen3.graphics.Gen3VisualContext;
import com.pelririo.nelkano.gen3.presence.Gen3PresenceController;
import com.pelririo.nelkano.gen3.presence.PokemonGen3PresenceState;
import com.pelririo.nelkano.gen3.presence.PokemonPresenceSnapshot;
import com.pelririo.nelkano.gen3.presence.PokemonSpritePayload;
import com.pelririo.nelkano.gen3.presence.PokemonSpriteSample;
import com.pelririo.nelkano.online.protocol.OnlineActivity;
import com.pelririo.nelkano.online.protocol.OnlineAppearance;
import com.pelririo.nelkano.online.protocol.OnlineIdentity;
import com.pelririo.nelkano.online.protocol.OnlineLocation;
import com.pelririo.nelkano.online.protocol.OnlinePresence;
import com.pelririo.nelkano.online.protocol.OnlineVisualAsset;
import com.pelririo.nelkanoandroid.gba.GbaFrameSnapshot;
import com.pelririo.nelkanoandroid.gba.GbaObjSpriteCapture;
import com.pelririo.nelkanoandroid.migration.NelkanoAndroidMemoryAdapter;
import com.pelririo.nelkanoandroid.migration.NelkanoOriginSprite;
import com.pelririo.nelkanoandroid.pokemon.gen3.GbaMemorySource;
import com.pelririo.nelkanoandroid.pokemon.gen3.PokemonGen3OnlineProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public final class NelkanoAndroidPresenceCoordinator {
    private final Gen3PresenceController presence = new Gen3PresenceController();
    private final Gen3PlayerVisualResolver visualResolver = new Gen3PlayerVisualResolver();
    /**
     * PNG of the last battle frame; it is empty outside battles, and screenWidth and screenHeight
     * are zero then.
     */
    private String screenBase64 = "";
    private int screenWidth;
    private int screenHeight;
    private boolean battleScreen;
    private long screenCapturedAtMs;
    private long presenceLogAtMs;
    private long detailLogAtMs;
    /**
     * Empty means no ROM visual is known; snapshot then falls back to OAM sprite capture, and
     * resolveVisual retries on its 5 s timer.
     */
    private String visualId = "";
    private NelkanoOriginSprite visualSprite;
    private long visualAssetPublishedAtMs;
    /**
     * -1 until the first valid snapshot, so that first snapshot never counts as movement.
     */
    private int lastVisualTileX = -1;
    private int lastVisualTileY = -1;
    private long visualMovingUntilMs;
    private String visualRomPath = "";
    /**
     * Cached with visualRomPath, so the ROM file is read again only when the path changes or the
     * cache is null.
     */
    private byte[] visualRom;
    private String visualVariant = "OTHER";
    private long nextVisualResolveAtMs;
    /**
     * EWRAM graphics id recorded when the current visual was accepted, or -1 before any success; a
     * different id triggers re-resolution.
     */
    private int visualRamGraphicsId = -1;
    /**
     * Must restore every field to its initializer value, or state from a previous game would leak
     * into the next snapshot.
     */
    public void reset() {
        presence.reset();
        screenBase64 = "";
        screenWidth = 0;
        screenHeight = 0;
        battleScreen = false;
        screenCapturedAtMs = 0L;
        presenceLogAtMs = 0L;
        detailLogAtMs = 0L;
        visualResolver.clear();
        visualId = "";
        visualSprite = null;
        visualAssetPublishedAtMs = 0L;
        lastVisualTileX = -1;
        lastVisualTileY = -1;
        visualMovingUntilMs = 0L;
        visualRomPath = "";
        visualRom = null;
        visualVariant = "OTHER";
        nextVisualResolveAtMs = 0L;
        visualRamGraphicsId = -1;
    }

    /**
     * On an invalid state or null profile, returns the fallback coordinates with direction 2, foot
     * anchor 0.5, 0.55 and no map or tile data. Otherwise it may resolve the ROM visual, capture
     * an OAM sprite and update FR/LG scroll, then tracks the state before building location and
     * appearance.
     */
    public OnlinePresence snapshot(final OnlineIdentity identity, final String activity,
            final float fallbackX, final float fallbackY, final boolean bridgeReady, final long memoryBase,
            final PokemonGen3OnlineProfile profile, final String romName, final File romFile, final String launchId) {
        final long now = System.currentTimeMillis();
        final PokemonGen3PresenceState state = read(bridgeReady, memoryBase, profile, now);
        // Runs before the validity check so a battle screen is still reported when the overworld
        // cannot be read; battleScreen also gates the visual steps below.
        captureScreen(bridgeReady, memoryBase, now);
        if (!state.valid || profile == null) {
            return new OnlinePresence(identity, new OnlineLocation(fallbackX, fallbackY, "", -1, -1, -1, -1, 2,
                    0.5f, 0.55f, -1, -1), new OnlineAppearance(romName, "", 0, 0, screenBase64, screenWidth,
                    screenHeight), new OnlineActivity(activity, battleScreen), now);
        }
        if (!battleScreen) {
            resolveVisual(memoryBase, profile, state, romFile, launchId, now);
        }
        if (!battleScreen && visualId.isEmpty()) {
            captureSprite(memoryBase, profile, now);
        }
        if (profile.isFrLg()) {
            updateFrLgScroll(memoryBase, profile);
        }
        final PokemonPresenceSnapshot snapshot = presence.track(state, profile.coreProfile.family);
        log(profile, snapshot, now);
        // Centers the overlay on tile 7,5 at 24 by 18 tiles per unit; tile 7 gives 0.5, while tile
        // 19 gives 1.0, which the clamp below cuts to 0.92.
        final float mapX = 0.5f + (snapshot.tileX - 7) / 24f;
        final float mapY = 0.5f + (snapshot.tileY - 5) / 18f;
        // With a ROM visual the captured sprite is not sent, and the receiver draws from the
        // visual asset.
        final PokemonSpritePayload sprite = visualId.isEmpty() ? presence.spriteForSend(now) : PokemonSpritePayload.EMPTY;
        // A tile change marks the player as moving for 420 ms. While moving, (now / 120) & 3
        // cycles the walk frame through 0 to 3 every 120 ms; for example, now = 1,000,250 gives
        // 8335 & 3 = 3.
        if (lastVisualTileX >= 0 && (lastVisualTileX != snapshot.tileX || lastVisualTileY != snapshot.tileY)) {
            visualMovingUntilMs = now + 420L;
        }
        final boolean moving = now <= visualMovingUntilMs;
        lastVisualTileX = snapshot.tileX;
        lastVisualTileY = snapshot.tileY;
        return new OnlinePresence(identity, new OnlineLocation(clamp01(mapX, 0.08f, 0.92f),
                clamp01(mapY, 0.08f, 0.92f), snapshot.game, snapshot.mapGroup, snapshot.mapNumber,
                snapshot.tileX, snapshot.tileY, snapshot.direction, snapshot.screenFootX, snapshot.screenFootY,
                snapshot.worldPixelX, snapshot.worldPixelY),
                new OnlineAppearance(romName, sprite.encodedImage, sprite.width, sprite.height, screenBase64,
                        screenWidth, screenHeight, visualId, moving ? (int) ((now / 120L) & 3L) : 0, moving),
                new OnlineActivity(activity, battleScreen), now);
    }

    /**
     * Returns null when no visual is resolved or the last publish was under 3 s ago. A newly
     * resolved visual resets the publish time to 0, so it is offered on the next call.
     */
    public OnlineVisualAsset visualAsset(final String viewerUid) {
        final NelkanoOriginSprite sprite = visualSprite;
        final long now = System.currentTimeMillis();
        if (sprite == null || visualId.isEmpty() || now - visualAssetPublishedAtMs < 3000L) {
            return null;
        }
        return new OnlineVisualAsset(visualId, viewerUid, sprite.pngBase64, sprite.frameWidth,
                sprite.frameHeight, 4, 4, sprite.graphicsId, visualVariant);
    }

    public void markVisualAssetPublished() {
        visualAssetPublishedAtMs = System.currentTimeMillis();
    }

    /**
     * While no visual is known, attempts are spaced by nextVisualResolveAtMs. Once one is known,
     * every call reads EWRAM and re-resolves only when the graphics id there differs, and the 5 s
     * gate does not apply. Errors are logged and keep the previous visual.
     */
    private void resolveVisual(final long memoryBase, final PokemonGen3OnlineProfile profile,
            final PokemonGen3PresenceState state, final File romFile, final String launchId,
            final long now) {
        if (visualId.isEmpty() && now < nextVisualResolveAtMs) {
            return;
        }
        if (memoryBase == 0L || romFile == null || !romFile.isFile()) {
            return;
        }
        final byte[] ewram = NelkanoAndroidMemoryAdapter.readEwram(memoryBase);
        final int ramGraphicsId = Gen3OverworldSpriteExtractor.findPlayerGraphicsId(ewram, state);
        if (!visualId.isEmpty() && ramGraphicsId == visualRamGraphicsId) {
            return;
        }
        // Set before the attempt, so a failure or an invalid result also waits 5 s while no visual
        // is known.
        nextVisualResolveAtMs = now + 5000L;
        try {
            final String path = romFile.getAbsolutePath();
            if (visualRom == null || !path.equals(visualRomPath)) {
                visualRom = readFile(romFile);
                visualRomPath = path;
            }
            // IWRAM (32 KB); the frame is only needed while no visual is known yet
            final Gen3PlayerVisualResult result = visualResolver.resolve(visualRom, ewram,
                    GbaNative.readMemory(memoryBase, 0x03000000, 32 * 1024),
                    visualId.isEmpty() ? GbaFrameReader.frameArgb(memoryBase) : null,
                    visualId.isEmpty() ? 240 : 0, visualId.isEmpty() ? 160 : 0, state,
                    Gen3VisualContext.active(launchId, profile.profileId, profile.family.presenceGame));
            // An invalid result leaves visualId and visualRamGraphicsId as they were, so the
            // differing id is tried again on the next call.
            if (result.valid()) {
                // Resolving to the same id only records the new graphics id; it does not reset the
                // publish time.
                if (!result.visual.visualId.equals(visualId)) {
                    visualId = result.visual.visualId;
                    visualSprite = NelkanoOriginSprite.fromPlayerVisual(result.visual);
                    visualVariant = result.visual.variant.name();
                    visualAssetPublishedAtMs = 0L;
                    Log.d("NelkanoOnline", "ROM player visual resolved id="
                            + visualId + " gfx=" + result.visual.graphicsId);
                }
                visualRamGraphicsId = ramGraphicsId;
            }
        } catch (Exception error) {
            Log.d("NelkanoOnline", "ROM player visual unavailable", error);
        }
    }

    /**
     * Returns null for an empty file or one over 64 MB; otherwise it reads in 64 KB blocks into a
     * buffer sized to the file.
     */
    private static byte[] readFile(final File file) throws Exception {
        if (file.length() <= 0L || file.length() > 64L * 1024L * 1024L) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())) {
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns invalid when the bridge, memory base or advanced-overlay profile is missing, when
     * the controller reports an invalid state, or when reading throws. Success and failure logs
     * share presenceLogAtMs, so at most one line is written per second.
     */
    private PokemonGen3PresenceState read(final boolean bridgeReady, final long memoryBase,
            final PokemonGen3OnlineProfile profile, final long now) {
        if (!bridgeReady || memoryBase == 0L || profile == null || !profile.supportsAdvancedOverlay()) {
            logFailure("profile or GBA unavailable", now);
            return PokemonGen3PresenceState.invalid();
        }
        try {
            final PokemonGen3PresenceState state = presence.read(profile.coreProfile,
                    new GbaMemorySource(memoryBase), now);
            if (state.valid) {
                if (now - presenceLogAtMs > 1000L) {
                    presenceLogAtMs = now;
                    Log.d("NelkanoOnline", "pokemon presence ok "
                            + presence.debugSummary() + " map=" + state.mapGroup + ":" + state.mapNumber
                            + " tile=" + state.tileX + "," + state.tileY);
                }
                return state;
            }
            logFailure(presence.debugSummary(), now);
        } catch (Exception exception) {
            logFailure("exception " + exception.getClass().getSimpleName(), now);
        }
        return PokemonGen3PresenceState.invalid();
    }

    /**
     * Foot coordinates are normalized by the 240x160 GBA screen, and any exception drops the
     * sample silently.
     */
    private void captureSprite(final long memoryBase, final PokemonGen3OnlineProfile profile,
            final long now) {
        if (memoryBase == 0L || !presence.shouldCaptureSprite(now)) {
            return;
        }
        try {
            final GbaObjSpriteCapture.CapturedSprite sprite = GbaObjSpriteCapture.captureCenteredPlayer(memoryBase);
            if (sprite != null && sprite.valid()) {
                presence.acceptSprite(new PokemonSpriteSample(sprite.pngBase64, sprite.width, sprite.height,
                        sprite.footX / 240f, sprite.footY / 160f, sprite.oamIndex), now);
                updateFrLgScroll(memoryBase, profile);
            }
        } catch (Exception ignored) {
        }
    }

    private void updateFrLgScroll(final long memoryBase, final PokemonGen3OnlineProfile profile) {
        if (profile == null || !profile.isFrLg() || memoryBase == 0L) {
            return;
        }
        // BG0..BG3 scroll registers
        presence.updateFrLgScroll(GbaNative.readMemory(memoryBase, 0x04000010, 16));
    }

    /**
     * The timestamp is set before capturing, so a failing capture is also held to once per 250 ms.
     * A valid non-battle frame clears the stored image; a null or invalid frame keeps the previous
     * values.
     */
    private void captureScreen(final boolean bridgeReady, final long memoryBase, final long now) {
        if (!bridgeReady || memoryBase == 0L || now - screenCapturedAtMs < 250L) {
            return;
        }
        screenCapturedAtMs = now;
        try {
            final GbaFrameSnapshot.CapturedFrame frame = GbaFrameSnapshot.capture(memoryBase);
            if (frame != null && frame.valid()) {
                final boolean changed = battleScreen != frame.likelyBattle;
                battleScreen = frame.likelyBattle;
                screenBase64 = battleScreen ? frame.pngBase64 : "";
                screenWidth = battleScreen ? frame.width : 0;
                screenHeight = battleScreen ? frame.height : 0;
                if (changed) {
                    Log.d("NelkanoOnline", "gba remote screen battle=" + battleScreen);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Throttled to one line per 350 ms; the normalized foot position is scaled back to 240x160
     * pixels.
     */
    private void log(final PokemonGen3OnlineProfile profile, final PokemonPresenceSnapshot snapshot,
            final long now) {
        if (now - detailLogAtMs < 350L) {
            return;
        }
        detailLogAtMs = now;
        Log.d("NelkanoOnlinePresence", "profile=" + profile.profileId
                + " status=" + profile.status
                + " saveBlock1=0x" + Integer.toHexString(presence.saveBlock1Address())
                + " map=" + snapshot.mapGroup + ":" + snapshot.mapNumber
                + " tile=" + snapshot.tileX + "," + snapshot.tileY
                + " world=" + snapshot.worldPixelX + "," + snapshot.worldPixelY
                + " screen=" + Math.round(snapshot.screenFootX * 240f) + ","
                + Math.round(snapshot.screenFootY * 160f)
                + " oam=" + presence.spriteSourceIndex());
    }

    private void logFailure(final String reason, final long now) {
        if (now - presenceLogAtMs < 1000L) {
            return;
        }
        presenceLogAtMs = now;
        Log.d("NelkanoOnline", "pokemon presence invalid: " + reason);
    }

    /**
     * Clamps to the given min and max, not to 0..1.
     */
    private static float clamp01(final float value, final float min, final float max) {
        return Math.max(min, Math.min(max, value));
    }
}
