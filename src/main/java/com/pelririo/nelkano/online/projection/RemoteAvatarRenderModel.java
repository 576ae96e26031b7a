/*
 * Immutable per-peer drawing data built by the projection controller. The constructor turns null
 * strings into empty ones, a null kind into HIDDEN and a null visual into an empty payload, so
 * readers never meet null fields.
 */
package com.pelririo.nelkano.online.projection;

public final class RemoteAvatarRenderModel {
    public final String peerId;
    public final String displayName;
    public final String avatarColor;
    public final int direction;
    public final RemoteAvatarKind kind;
    /**
     * View pixel coordinates; both are 0 for OTHER_ROOM and for map-out-of-range HIDDEN models.
     */
    public final float footX;
    public final float footY;
    public final float tileSize;
    public final boolean visible;
    public final boolean showBattleBubble;
    public final boolean animating;
    /**
     * The peer's position in the list given to project, which also picks its fallback slot.
     */
    public final int indicatorIndex;
    /**
     * Short tags such as "tile" or "overlap-offset", and "visible" or "offscreen-edge", naming how
     * the position was found and why this kind was chosen.
     */
    public final String positionSource;
    public final String reason;
    public final VisualPayload visual;

    RemoteAvatarRenderModel(String peerId, String displayName, String avatarColor, int direction, RemoteAvatarKind kind, float footX, float footY, float tileSize, boolean visible, boolean showBattleBubble, boolean animating, int indicatorIndex, String positionSource, String reason, VisualPayload visual) {
        this.peerId = safe(peerId);
        this.displayName = safe(displayName);
        this.avatarColor = safe(avatarColor);
        this.direction = direction;
        this.kind = kind == null ? RemoteAvatarKind.HIDDEN : kind;
        this.footX = footX;
        this.footY = footY;
        this.tileSize = tileSize;
        this.visible = visible;
        this.showBattleBubble = showBattleBubble;
        this.animating = animating;
        this.indicatorIndex = indicatorIndex;
        this.positionSource = safe(positionSource);
        this.reason = safe(reason);
        this.visual = visual == null ? new VisualPayload("", 0, 0, "", 0, 0) : visual;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
