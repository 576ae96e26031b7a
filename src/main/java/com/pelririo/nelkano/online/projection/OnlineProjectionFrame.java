/*
 * Immutable result of one projection: the game viewport rect, the avatars in peer order, and
 * whether any of them is mid-move. The list is copied, so later edits to the source list do not
 * show.
 */
package com.pelririo.nelkano.online.projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OnlineProjectionFrame {
    public final FloatRect gameRect;
    public final List<RemoteAvatarRenderModel> avatars;
    public final boolean animating;

    OnlineProjectionFrame(FloatRect gameRect, List<RemoteAvatarRenderModel> avatars, boolean animating) {
        this.gameRect = gameRect;
        this.avatars = Collections.unmodifiableList(new ArrayList<>(avatars));
        this.animating = animating;
    }
}
