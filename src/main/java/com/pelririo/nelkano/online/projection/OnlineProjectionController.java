/*
 * Turns the local player's presence and a list of remote peers into screen positions for each
 * peer's avatar, once per call. For each peer, project picks one of these: a map-relative
 * placement, a room or hidden marker, or a normalized fallback. It sends each drawn position
 * through a per-peer eased animation, kept in two maps keyed by peer id. Peers missing from a call
 * lose their animation state at the end of that call, and clear drops all of it. The public
 * methods are synchronized because both maps carry state from one call to the next.
 */
package com.pelririo.nelkano.online.projection;

import com.pelririo.nelkano.online.protocol.OnlineAppearance;
import com.pelririo.nelkano.online.protocol.OnlinePeer;
import com.pelririo.nelkano.online.protocol.OnlinePresence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OnlineProjectionController {
    /**
     * Length of each eased move, also used by snapTo to mark a move as already finished.
     */
    private static final long ANIMATION_DURATION_MS = 110L;

    /**
     * Per-peer easing state, created when a peer is first seen and removed when the peer is absent
     * from a project call.
     */
    private final Map<String, AnimatedPosition> animations = new HashMap<>();
    /**
     * Last map key seen per peer; a change between calls makes the avatar jump instead of gliding
     * across maps.
     */
    private final Map<String, String> animationMaps = new HashMap<>();

    /**
     * Returns one render model per entry in peers, in order, and the index passed down equals the
     * list position. The frame is marked animating if any model is mid-move. now must come from
     * the same clock on every call, since easing compares it with stored start times.
     */
    public synchronized OnlineProjectionFrame project(OnlinePresence localPresence, List<OnlinePeer> peers, int width, int height, float density, long now) {
        FloatRect rect = gbaRect(width, height);
        List<RemoteAvatarRenderModel> out = new ArrayList<>();
        // A null list is handled like an empty one.
        List<OnlinePeer> safePeers = peers == null ? new ArrayList<>() : peers;
        Set<String> seen = new HashSet<>();
        // An empty view or a local battle screen yields no avatars. Passing the still-empty seen
        // set to clearMissing discards all animation state, so avatars start fresh afterwards.
        if (width <= 0 || height <= 0) {
            clearMissing(seen);
            return new OnlineProjectionFrame(rect, out, false);
        }
        if (localPresence != null && localPresence.activity.battleScreen) {
            clearMissing(seen);
            return new OnlineProjectionFrame(rect, out, false);
        }
        int index = 0;
        boolean animating = false;
        for (OnlinePeer peer : safePeers) {
            OnlinePresence remotePresence = peer != null ? peer.presence : null;
            // Peers with no id on either the peer or its presence all get the key "peer", and so
            // share one animation entry.
            String peerId = peerKey(peer);
            seen.add(peerId);
            BaseModel base = base(peer);
            RemoteAvatarRenderModel model;
            // For a 1080 by 1920 view the rect is 960 wide, giving 64 px tiles.
            float tileSize = rect.width() / 15f;
            if (canDrawPokemonMapPresence(localPresence, remotePresence)) {
                model = projectPokemon(base, localPresence, remotePresence, rect, tileSize, density, index, now);
            } else if (compatiblePokemonMapPresence(localPresence, remotePresence)) {
                if (!compatiblePokemonMapId(localPresence, remotePresence)) {
                    model = model(base, RemoteAvatarKind.OTHER_ROOM, 0f, 0f, tileSize, true, false, false, index, "room", "other-room");
                } else {
                    model = model(base, RemoteAvatarKind.HIDDEN, 0f, 0f, tileSize, false, false, false, index, "none", "map-out-of-range");
                }
            } else {
                // The normalized location is scaled to the whole view, not the game rect. Without
                // a presence, peers fill a grid four across; for example, index 5 gets (0.38,
                // 0.40).
                float fallbackX = remotePresence == null ? slotX(index) : remotePresence.location.x;
                float fallbackY = remotePresence == null ? slotY(index) : remotePresence.location.y;
                // If the view is narrower than the two margins, clamp returns the lower bound.
                float x = clamp(dp(density, 32f), width - dp(density, 32f), fallbackX * width);
                float y = clamp(dp(density, 34f), height - dp(density, 38f), fallbackY * height);
                AnimatedPosition animated = animated(peerId, mapKey(remotePresence), x, y, now);
                boolean isAnimating = animated.animating(now);
                model = model(base, RemoteAvatarKind.GENERIC, animated.x(now), animated.y(now), tileSize, true, false, isAnimating, index, "normalized", "incompatible-map-presence");
            }
            out.add(model);
            animating |= model.animating;
            index++;
        }
        // Drops animation state for every peer not in this call's list.
        clearMissing(seen);
        return new OnlineProjectionFrame(rect, out, animating);
    }

    public synchronized void clear() {
        animations.clear();
        animationMaps.clear();
    }

    /**
     * Places a remote avatar relative to the local player's on-screen point. It uses world-pixel
     * offsets for an "frlg" pair with known world pixels. Otherwise it uses tile offsets when both
     * tile positions are known and within 15 tiles on each axis, and otherwise the remote's own
     * screen hint. It is only called after canDrawPokemonMapPresence passed, so both presences are
     * non-null.
     */
    private RemoteAvatarRenderModel projectPokemon(BaseModel base, OnlinePresence local, OnlinePresence remote, FloatRect rect, float tileSize, float density, int index, long now) {
        float localX = rect.left + local.location.playerScreenX * rect.width();
        float localY = rect.top + local.location.playerScreenY * rect.height();
        float remoteHintX = rect.left + remote.location.playerScreenX * rect.width();
        float remoteHintY = rect.top + remote.location.playerScreenY * rect.height();
        float x;
        float y;
        String source;
        boolean useTile = validTiles(local, remote) && Math.abs(remote.location.tileX - local.location.tileX) <= 15 && Math.abs(remote.location.tileY - local.location.tileY) <= 15;
        boolean frlgPair = isFrLgPair(local, remote);
        if (frlgPair && validWorld(local) && validWorld(remote)) {
            // The rect width is 240 times the integer scale, so zoom equals that scale. At scale
            // 4, a remote 16 world pixels to the right draws 64 px to the right.
            float zoom = rect.width() / 240f;
            x = localX + (remote.location.worldPixelX - local.location.worldPixelX) * zoom;
            y = localY + (remote.location.worldPixelY - local.location.worldPixelY) * zoom;
            source = "world";
        } else if (useTile) {
            x = localX + (remote.location.tileX - local.location.tileX) * tileSize;
            y = localY + (remote.location.tileY - local.location.tileY) * tileSize;
            source = "tile";
        } else {
            x = remoteHintX;
            y = remoteHintY;
            source = "screen";
        }
        // Outside "frlg" pairs, an avatar within 0.42 tile of the local player on both axes is
        // moved. It goes to the remote's screen hint if that lies more than half a tile away;
        // otherwise it is nudged 0.55 tile sideways and slightly up. The side comes from the
        // parity of the peer id's hash, so a given peer is always pushed the same way. At a 64 px
        // tile the nudge is 35.2 px across and 5.12 px up.
        if (!frlgPair && overlaps(localX, localY, x, y, tileSize)) {
            if (screenHintDiffers(localX, localY, remoteHintX, remoteHintY, tileSize)) {
                x = remoteHintX;
                y = remoteHintY;
                source = "screen-overlap";
            } else {
                float side = (base.peerId.hashCode() & 1) == 0 ? -1f : 1f;
                x = clamp(rect.left + tileSize * 0.35f, rect.right - tileSize * 0.35f, x + side * tileSize * 0.55f);
                y = clamp(rect.top + tileSize * 0.5f, rect.bottom - tileSize * 0.15f, y - tileSize * 0.08f);
                source = "overlap-offset";
            }
        }
        // Visibility is judged on the eased position, not the target, so an avatar gliding off
        // screen stays in view until it actually leaves.
        AnimatedPosition animated = animated(base.peerId, mapKey(remote), x, y, now);
        x = animated.x(now);
        y = animated.y(now);
        boolean animating = animated.animating(now);
        // The inside check allows a quarter tile beyond the left, right and bottom edges but needs
        // a quarter tile of room below the top. An off-screen avatar outside an "frlg" pair is
        // pinned to the inset edge as GENERIC; in an "frlg" pair it becomes HIDDEN and invisible.
        if (!inside(rect, x, y, tileSize)) {
            if (!frlgPair) {
                return model(base, RemoteAvatarKind.GENERIC, clamp(rect.left + dp(density, 32f), rect.right - dp(density, 32f), x), clamp(rect.top + dp(density, 34f), rect.bottom - dp(density, 38f), y),
                        tileSize, true, false, animating, index, source, "offscreen-edge");
            }
            return model(base, RemoteAvatarKind.HIDDEN, x, y, tileSize, false, false, animating, index, source, "offscreen-frlg");
        }
        return model(base, RemoteAvatarKind.POKEMON, x, y, tileSize, true, canDrawBattleBubble(local, remote), animating, index, source, "visible");
    }

    /**
     * Returns the peer's easing state, updated towards (x, y). A first sighting starts at rest on
     * the target, a changed map key snaps, and otherwise moveTo eases from the avatar's current
     * point. put runs before the lookup, so the stored map key is always the current one.
     */
    private AnimatedPosition animated(String peerId, String mapKey, float x, float y, long now) {
        String previous = animationMaps.put(peerId, mapKey);
        boolean mapChanged = previous != null && !previous.equals(mapKey);
        AnimatedPosition animation = animations.get(peerId);
        if (animation == null) {
            animation = new AnimatedPosition(x, y, now);
            animations.put(peerId, animation);
            return animation;
        }
        if (mapChanged) animation.snapTo(x, y, now);
        else animation.moveTo(x, y, now);
        return animation;
    }

    private void clearMissing(Set<String> seen) {
        animations.keySet().removeIf(key -> !seen.contains(key));
        animationMaps.keySet().removeIf(key -> !seen.contains(key));
    }

    /**
     * A pair is drawable in map space only if it is compatible and on the same map group and
     * number. "frlg" pairs must also be within 240 by 160 world pixels when those are known, or
     * else within 15 by 10 tiles. Other compatible pairs only need known tiles, and projectPokemon
     * judges their range.
     */
    private static boolean canDrawPokemonMapPresence(OnlinePresence local, OnlinePresence remote) {
        if (!compatiblePokemonMapPresence(local, remote) || !compatiblePokemonMapId(local, remote)) return false;
        if (isFrLgPair(local, remote)) {
            if (validWorld(local) && validWorld(remote)) {
                return Math.abs(remote.location.worldPixelX - local.location.worldPixelX) <= 240
                        && Math.abs(remote.location.worldPixelY - local.location.worldPixelY) <= 160;
            }
            return validTiles(local, remote)
                    && Math.abs(remote.location.tileX - local.location.tileX) <= 15
                    && Math.abs(remote.location.tileY - local.location.tileY) <= 10;
        }
        return validTiles(local, remote);
    }

    /**
     * Two "emerald" presences match only when both carry the same non-blank rom hash, compared
     * trimmed and ignoring case. Two "frlg" presences always match. Any other pairing, including
     * mixed games or a null presence, does not.
     */
    private static boolean compatiblePokemonMapPresence(OnlinePresence local, OnlinePresence remote) {
        if (local == null || remote == null) return false;
        String localGame = safe(local.location.game);
        String remoteGame = safe(remote.location.game);
        if ("emerald".equals(localGame) && "emerald".equals(remoteGame)) {
            String localHash = safe(local.identity.romHash).trim();
            String remoteHash = safe(remote.identity.romHash).trim();
            return !localHash.isEmpty() && localHash.equalsIgnoreCase(remoteHash);
        }
        return "frlg".equals(localGame) && "frlg".equals(remoteGame);
    }

    private static boolean compatiblePokemonMapId(OnlinePresence local, OnlinePresence remote) {
        return local != null && remote != null && local.location.mapGroup == remote.location.mapGroup
                && local.location.mapNumber == remote.location.mapNumber;
    }

    private static boolean isFrLgPair(OnlinePresence local, OnlinePresence remote) {
        return local != null && remote != null && "frlg".equals(safe(local.location.game)) && "frlg".equals(safe(remote.location.game));
    }

    /**
     * The distance is Manhattan: 4 tiles across plus 2 down is 6 and still qualifies.
     */
    private static boolean canDrawBattleBubble(OnlinePresence local, OnlinePresence remote) {
        return local != null && remote != null && remote.activity.battleScreen && !remote.appearance.screenPngBase64.isEmpty()
                && compatiblePokemonMapId(local, remote)
                && Math.abs(remote.location.tileX - local.location.tileX) + Math.abs(remote.location.tileY - local.location.tileY) <= 6;
    }

    /**
     * Negative tile coordinates are treated as unknown.
     */
    private static boolean validTiles(OnlinePresence local, OnlinePresence remote) {
        return local != null && remote != null && local.location.tileX >= 0 && local.location.tileY >= 0 && remote.location.tileX >= 0 && remote.location.tileY >= 0;
    }

    private static boolean validWorld(OnlinePresence presence) {
        return presence != null && presence.location.worldPixelX >= 0 && presence.location.worldPixelY >= 0;
    }

    private static boolean overlaps(float ax, float ay, float bx, float by, float tileSize) {
        return Math.abs(bx - ax) < tileSize * 0.42f && Math.abs(by - ay) < tileSize * 0.42f;
    }

    private static boolean screenHintDiffers(float ax, float ay, float bx, float by, float tileSize) {
        return Math.abs(bx - ax) > tileSize * 0.50f || Math.abs(by - ay) > tileSize * 0.50f;
    }

    private static boolean inside(FloatRect rect, float x, float y, float tileSize) {
        return x >= rect.left - tileSize * 0.25f && x <= rect.right + tileSize * 0.25f && y >= rect.top + tileSize * 0.25f && y <= rect.bottom + tileSize * 0.25f;
    }

    /**
     * Without a presence the defaults are "Player", an empty colour and direction 2. Blank names
     * also become "Player".
     */
    private static BaseModel base(OnlinePeer peer) {
        OnlinePresence presence = peer == null ? null : peer.presence;
        return new BaseModel(peerKey(peer), presence == null ? "Player" : empty(presence.identity.displayName), presence == null ? "" : presence.appearance.avatarColor,
                presence == null ? 2 : presence.location.direction, VisualPayload.from(presence == null ? null : presence.appearance));
    }

    private static RemoteAvatarRenderModel model(BaseModel base, RemoteAvatarKind kind, float x, float y, float tileSize, boolean visible, boolean battle, boolean animating, int index, String source, String reason) {
        return new RemoteAvatarRenderModel(base.peerId, base.displayName, base.avatarColor, base.direction, kind, x, y, tileSize, visible, battle, animating, index, source, reason, base.visual);
    }

    private static String peerKey(OnlinePeer peer) {
        if (peer != null && peer.peerId != null && !peer.peerId.isEmpty()) return peer.peerId;
        if (peer != null && peer.presence != null && !peer.presence.identity.peerId.isEmpty()) return peer.presence.identity.peerId;
        return "peer";
    }

    /**
     * Builds game, group and number into one key, such as "frlg:3:1". A null presence gives an
     * empty key.
     */
    private static String mapKey(OnlinePresence presence) {
        if (presence == null) return "";
        return safe(presence.location.game) + ":" + presence.location.mapGroup + ":" + presence.location.mapNumber;
    }

    /**
     * Scale never drops below 1, so a view smaller than 240 by 160 gets a larger rect with a
     * negative left or top. A 1080 by 1920 view gives scale 4: a 960 by 640 rect at left 60, top
     * 640.
     */
    private static FloatRect gbaRect(int width, int height) {
        // Whole-number scale of the 240x160 screen, centred in the view
        float scale = Math.max(1, Math.min(width / 240, height / 160));
        float viewportWidth = 240f * scale;
        float viewportHeight = 160f * scale;
        float left = (width - viewportWidth) / 2f;
        float top = (height - viewportHeight) / 2f;
        return new FloatRect(left, top, left + viewportWidth, top + viewportHeight);
    }

    private static float slotX(int index) {
        return 0.18f + (index % 4) * 0.20f;
    }

    private static float slotY(int index) {
        return 0.22f + (index / 4) * 0.18f;
    }

    /**
     * When min exceeds max, the outer Math.max makes min win.
     */
    private static float clamp(float min, float max, float value) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds to whole pixels, so 32 at density 2.625 gives 84. A negative density counts as 0.
     */
    private static int dp(float density, float value) {
        return Math.round(value * Math.max(0f, density));
    }

    private static String empty(String value) {
        return value == null || value.trim().isEmpty() ? "Player" : value;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static final class BaseModel {
        final String peerId;
        final String displayName;
        final String avatarColor;
        final int direction;
        final VisualPayload visual;

        BaseModel(String peerId, String displayName, String avatarColor, int direction, VisualPayload visual) {
            this.peerId = peerId;
            this.displayName = displayName;
            this.avatarColor = avatarColor;
            this.direction = direction;
            this.visual = visual;
        }
    }

    /**
     * Eases from a start point to a target over ANIMATION_DURATION_MS. The position is worked out
     * from now on each read, so nothing has to run between calls.
     */
    private static final class AnimatedPosition {
        float startX;
        float startY;
        float targetX;
        float targetY;
        long startAt;

        AnimatedPosition(float x, float y, long now) {
            startX = x;
            startY = y;
            targetX = x;
            targetY = y;
            startAt = now;
        }

        void moveTo(float x, float y, long now) {
            // Moves under half a pixel are ignored, so jitter does not restart the ease. Otherwise
            // the new ease starts from the current eased point, so retargeting mid-move does not
            // jump.
            if (Math.abs(targetX - x) < 0.5f && Math.abs(targetY - y) < 0.5f) return;
            startX = x(now);
            startY = y(now);
            targetX = x;
            targetY = y;
            startAt = now;
        }

        void snapTo(float x, float y, long now) {
            startX = x;
            startY = y;
            targetX = x;
            targetY = y;
            // Start already finished so the avatar jumps straight to the new position.
            startAt = now - ANIMATION_DURATION_MS;
        }

        float x(long now) {
            return lerp(startX, targetX, progress(now));
        }

        float y(long now) {
            return lerp(startY, targetY, progress(now));
        }

        boolean animating(long now) {
            return progress(now) < 1f;
        }

        /**
         * Smoothstep of the elapsed fraction: 27.5 ms in gives 0.156, 55 ms gives 0.5, and 110 ms
         * or more gives 1.
         */
        private float progress(long now) {
            float fraction = Math.max(0f, Math.min(1f, (now - startAt) / (float) ANIMATION_DURATION_MS));
            return fraction * fraction * (3f - 2f * fraction);
        }

        private static float lerp(float from, float to, float progress) {
            return from + (to - from) * progress;
        }
    }
}
