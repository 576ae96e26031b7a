/*
 * Placement categories the projection controller assigns to each remote avatar.
 */
package com.pelririo.nelkano.online.projection;

public enum RemoteAvatarKind {
    POKEMON,
    GENERIC,
    OTHER_ROOM,
    HIDDEN
}
