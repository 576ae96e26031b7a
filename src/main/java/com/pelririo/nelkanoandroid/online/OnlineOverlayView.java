/*
 * Draws remote players on a transparent layer above the game and lets only battle-screen bubbles
 * take touches. setPeers and setLocalPresence store the latest state, and acceptVisualAsset checks
 * and caches sprite-sheet PNGs. Each onDraw copies the peer list, asks the projection controller
 * for a frame of render models, and draws each one as a sprite, an other-room chip or a plain
 * circle. Battle bubbles record their frame rectangles during drawing, and touch handling tests
 * against those rectangles. Redraws are rescheduled every 16 ms while the projected frame reports
 * animation.
 */
package com.pelririo.nelkanoandroid.online;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.pelririo.nelkano.online.projection.FloatRect;
import com.pelririo.nelkano.online.projection.OnlineProjectionController;
import com.pelririo.nelkano.online.projection.OnlineProjectionFrame;
import com.pelririo.nelkano.online.projection.RemoteAvatarKind;
import com.pelririo.nelkano.online.projection.RemoteAvatarRenderModel;
import com.pelririo.nelkano.online.protocol.OnlinePeer;
import com.pelririo.nelkano.online.protocol.OnlinePresence;
import com.pelririo.nelkano.online.protocol.OnlineVisualAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Draws remote online avatars over the emulator; only touches on battle bubbles are intercepted. */
public final class OnlineOverlayView extends View {
    /**
     * Shared fill paint; every draw helper sets its style and color before use, so no earlier
     * caller's color carries over.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering, dithering and anti-aliasing are turned off in the constructor, so scaled
     * sprites and screens are drawn with hard pixel edges.
     */
    private final Paint bitmapPaint = new Paint();
    private final Paint pixel = new Paint();
    /**
     * The bubble code changes its width and color and then puts the width back to dp(2) for the
     * circle outlines in drawPeer.
     */
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();
    /**
     * Written under its own monitor in setPeers and copied under the same monitor in onDraw, so
     * the two never touch the list at once.
     */
    private final List<OnlinePeer> peers = new ArrayList<>();
    private OnlinePresence localPresence;
    private final OnlineProjectionController projection = new OnlineProjectionController();
    /**
     * Keyed by peer id; each entry keeps the hash of the base64 text it came from, so a changed
     * string is decoded again and an unchanged one is reused.
     */
    private final Map<String, CachedSprite> spriteCache = new HashMap<>();
    /**
     * Same scheme as spriteCache, for battle-screen images.
     */
    private final Map<String, CachedSprite> screenCache = new HashMap<>();
    /**
     * Keyed by visual id; entries come only from acceptVisualAsset after the sheet size has been
     * checked.
     */
    private final Map<String, CachedVisualAsset> visualAssets = new HashMap<>();
    /**
     * Cropped frames keyed as "visualId:row:column"; acceptVisualAsset drops all of an id's frames
     * when its sheet is replaced.
     */
    private final Map<String, CachedSprite> visualFrames = new HashMap<>();
    /**
     * Keyed by peer id; a missing entry counts as expanded.
     */
    private final Map<String, Boolean> collapsedBattleBubbles = new HashMap<>();
    /**
     * Cleared at the start of each onDraw and refilled by drawBattleBubble, so touches only hit
     * bubbles that were drawn in the last frame.
     */
    private final Map<String, RectF> battleBubbleHitRects = new HashMap<>();
    /**
     * Peer id of the bubble where the current gesture began, or null when no bubble gesture is in
     * progress.
     */
    private String activeBattleBubbleTouchKey;

    public OnlineOverlayView(Context context) {
        this(context, null);
    }

    public OnlineOverlayView(Context context, AttributeSet attributes) {
        super(context, attributes);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        // Not clickable or focusable, so the view does not take ordinary input; touches are
        // claimed only through dispatchTouchEvent.
        setClickable(false);
        setFocusable(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(false);
        bitmapPaint.setDither(false);
        pixel.setStyle(Paint.Style.FILL);
        pixel.setAntiAlias(false);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dp(2));
        stroke.setColor(Color.argb(220, 255, 255, 255));
        text.setColor(Color.WHITE);
        text.setTextSize(dp(12));
        text.setFakeBoldText(true);
        // The dark shadow keeps white labels readable over any game background.
        text.setShadowLayer(dp(3), 0, dp(1), Color.argb(190, 0, 0, 0));
    }

    /**
     * Replaces the whole list; null leaves it empty. postInvalidate lets a caller on another
     * thread request the redraw.
     */
    public void setPeers(List<OnlinePeer> next) {
        synchronized (peers) {
            peers.clear();
            if (next != null) {
                peers.addAll(next);
            }
        }
        postInvalidate();
    }

    public void acceptVisualAsset(OnlineVisualAsset asset) {
        if (asset == null) {
            return;
        }
        try {
            // Zero or negative geometry would make the size check and the later crops meaningless,
            // so such assets are dropped.
            if (asset.frameWidth <= 0 || asset.frameHeight <= 0
                    || asset.columns <= 0 || asset.rows <= 0) {
                return;
            }
            // Computed as long so the expected sheet size cannot overflow in the comparison; for
            // 32x32 frames in 4 columns and 4 rows the PNG must be exactly 128x128.
            long expectedWidth = (long) asset.frameWidth * asset.columns;
            long expectedHeight = (long) asset.frameHeight * asset.rows;
            byte[] bytes = Base64.decode(asset.pngBase64, Base64.DEFAULT);
            // Only the PNG header is read here, so a mismatched or oversized image is rejected
            // before any pixel memory is allocated.
            BitmapFactory.Options bounds = decodeBounds(bytes);
            if (bounds.outWidth != expectedWidth || bounds.outHeight != expectedHeight) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The full decode is checked again, since the header alone does not guarantee a usable
            // bitmap.
            if (bitmap == null
                    || bitmap.getWidth() != asset.frameWidth * asset.columns
                    || bitmap.getHeight() != asset.frameHeight * asset.rows) {
                return;
            }
            visualAssets.put(asset.visualId, new CachedVisualAsset(
                    bitmap, asset.frameWidth, asset.frameHeight, asset.columns, asset.rows));
            // Cropped frames of the old sheet would otherwise keep being served by spriteBitmap.
            visualFrames.entrySet().removeIf(entry -> entry.getKey().startsWith(asset.visualId + ":"));
            invalidate();
        } catch (RuntimeException ignored) {
        }
    }

    public void setLocalPresence(OnlinePresence presence) {
        localPresence = presence;
        postInvalidate();
    }

    /**
     * On ACTION_DOWN, returns false when no bubble is under the finger, so the gesture passes to
     * the views beneath; only gestures that start on a bubble are handled here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activeBattleBubbleTouchKey = hitBattleBubbleKey(event.getX(), event.getY());
            return activeBattleBubbleTouchKey != null && onTouchEvent(event);
        }
        // Moves, releases and cancels are ignored unless a bubble gesture is active.
        if (activeBattleBubbleTouchKey == null) {
            return false;
        }
        return onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<OnlinePeer> snapshot;
        synchronized (peers) {
            // Copied under the lock so setPeers can replace the list while this frame is being
            // drawn.
            snapshot = new ArrayList<>(peers);
        }
        int width = getWidth();
        int height = getHeight();
        long now = System.currentTimeMillis();
        // Cleared before projecting so a bubble that is not drawn this frame can no longer be hit.
        battleBubbleHitRects.clear();
        OnlineProjectionFrame frame = projection.project(localPresence, snapshot, width, height,
                getResources().getDisplayMetrics().density, now);
        RectF gameRect = androidRect(frame.gameRect);
        // Avatars are drawn in frame order, so a later avatar paints over earlier ones, including
        // their bubbles.
        for (RemoteAvatarRenderModel avatar : frame.avatars) {
            if (!avatar.visible || avatar.kind == RemoteAvatarKind.HIDDEN) {
                continue;
            }
            if (avatar.kind == RemoteAvatarKind.POKEMON) {
                drawPokemonPeer(canvas, avatar);
                // The bubble is drawn after its own sprite so it sits on top of it.
                if (avatar.showBattleBubble) {
                    drawBattleBubble(canvas, avatar, gameRect);
                }
            } else if (avatar.kind == RemoteAvatarKind.OTHER_ROOM) {
                drawOtherRoomIndicator(canvas, avatar, gameRect);
            } else {
                drawPeer(canvas, avatar, avatar.footX, avatar.footY);
            }
        }
        if (frame.animating) {
            // About 60 redraws per second while the projection reports motion; drawing stops
            // rescheduling itself once it does not.
            postInvalidateDelayed(16);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        // The hit test runs again here because onTouchEvent can also be reached without going
        // through dispatchTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activeBattleBubbleTouchKey = hitBattleBubbleKey(event.getX(), event.getY());
            return activeBattleBubbleTouchKey != null;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            activeBattleBubbleTouchKey = null;
            return false;
        }
        // The toggle happens only when the release lands in the same bubble where the press began;
        // releasing anywhere else just ends the gesture.
        if (event.getAction() == MotionEvent.ACTION_UP && activeBattleBubbleTouchKey != null) {
            String key = hitBattleBubbleKey(event.getX(), event.getY());
            if (activeBattleBubbleTouchKey.equals(key)) {
                // A missing entry reads as false, so the first tap stores true and collapses the
                // bubble; the next tap expands it again.
                boolean collapsed = Boolean.TRUE.equals(collapsedBattleBubbles.get(key));
                collapsedBattleBubbles.put(key, !collapsed);
                activeBattleBubbleTouchKey = null;
                // Reports the toggle as a click.
                performClick();
                postInvalidate();
                return true;
            }
            activeBattleBubbleTouchKey = null;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Fallback look: a 16 dp colored circle with a white outline at the foot point, and a name
     * label in a dark rounded box 20 to 42 dp below it.
     */
    private void drawPeer(Canvas canvas, RemoteAvatarRenderModel avatar, float x, float y) {
        String name = avatar.displayName;
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(parseColor(avatar.avatarColor));
        canvas.drawCircle(x, y, dp(16), fill);
        canvas.drawCircle(x, y, dp(16), stroke);
        String label = ellipsize(name, 14);
        float labelWidth = text.measureText(label);
        bubble.set(x - labelWidth / 2 - dp(8), y + dp(20), x + labelWidth / 2 + dp(8), y + dp(42));
        fill.setColor(Color.argb(180, 10, 12, 18));
        canvas.drawRoundRect(bubble, dp(6), dp(6), fill);
        canvas.drawText(label, x - labelWidth / 2, y + dp(35), text);
    }

    private void drawOtherRoomIndicator(Canvas canvas, RemoteAvatarRenderModel avatar, RectF game) {
        String name = avatar.displayName;
        // The label is in Spanish when the default locale's language is "es" and in English
        // otherwise.
        boolean spanish = "es".equalsIgnoreCase(Locale.getDefault().getLanguage());
        String label = ellipsize(name, 10) + " · " + (spanish ? "otra sala" : "other room");
        float labelWidth = text.measureText(label);
        float right = game.right - dp(6);
        // Chips stack down from the top-right corner of the game area, 25 dp per indicatorIndex;
        // each chip is 21 dp tall, which leaves a 4 dp gap.
        float top = game.top + dp(6) + avatar.indicatorIndex * dp(25);
        RectF chip = new RectF(right - labelWidth - dp(22), top, right, top + dp(21));
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.argb(185, 10, 12, 18));
        canvas.drawRoundRect(chip, dp(6), dp(6), fill);
        fill.setColor(Color.rgb(72, 214, 120));
        canvas.drawCircle(chip.left + dp(8), chip.centerY(), dp(3), fill);
        canvas.drawText(label, chip.left + dp(15), chip.bottom - dp(6), text);
    }

    private void drawPokemonPeer(Canvas canvas, RemoteAvatarRenderModel avatar) {
        float x = avatar.footX;
        float y = avatar.footY;
        float tile = avatar.tileSize;
        String name = avatar.displayName;
        // One sprite unit per 16 tile pixels, never below 1; a 32 px tile gives scale 2.
        float scale = Math.max(1f, tile / 16f);
        int color = parseColor(avatar.avatarColor);

        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.argb(95, 0, 0, 0));
        // The shadow ellipse is 9 by 2.4 units, centered on the foot point.
        canvas.drawOval(x - 4.5f * scale, y - 1.2f * scale, x + 4.5f * scale, y + 1.2f * scale, fill);

        Bitmap spriteBitmap = spriteBitmap(avatar);
        float spriteHeight;
        if (spriteBitmap != null) {
            // A non-empty visual id means the bitmap came from a sprite sheet, which is drawn at a
            // smaller target scale than a per-peer PNG.
            spriteHeight = drawRealTrainerSprite(canvas, spriteBitmap, x, y, scale,
                    !avatar.visual.visualId.isEmpty());
        } else {
            drawPokemonTrainerSprite(canvas, x, y, scale, color, avatar.direction);
            // Approximate height of the pixel-art figure, used only to place the name label above
            // it.
            spriteHeight = 24f * scale;
        }

        String label = ellipsize(name, 12);
        float labelWidth = text.measureText(label);
        Paint.FontMetrics metrics = text.getFontMetrics();
        float labelHeight = metrics.descent - metrics.ascent + dp(3);
        // The label box ends 3 dp above the top of the sprite, and its text baseline sits just
        // above the box bottom.
        float labelBottom = y - spriteHeight - dp(3);
        bubble.set(x - labelWidth / 2f - dp(5), labelBottom - labelHeight,
                x + labelWidth / 2f + dp(5), labelBottom);
        fill.setColor(Color.argb(170, 10, 12, 18));
        canvas.drawRoundRect(bubble, dp(4), dp(4), fill);
        canvas.drawText(label, x - labelWidth / 2f, labelBottom - metrics.descent - dp(1), text);
    }

    private float drawRealTrainerSprite(Canvas canvas, Bitmap sprite, float x, float y,
            float scale, boolean customVisual) {
        // The sprite is anchored bottom-center on the foot point. With scale 2 a 32 px sheet frame
        // draws at 0.50 × 2 = 1.0, or 32 px tall, and a 32 px peer PNG at 0.72 × 2 = 1.44, or
        // about 46 px. Returns the drawn height.
        float targetScale = customVisual ? 0.50f : 0.72f;
        float visualScale = targetScale * Math.max(1f, scale);
        float width = sprite.getWidth() * visualScale;
        float height = sprite.getHeight() * visualScale;
        float left = x - width / 2f;
        float top = y - height;
        canvas.drawBitmap(sprite, null, new RectF(left, top, x + width / 2f, y), bitmapPaint);
        return height;
    }

    private void drawBattleBubble(Canvas canvas, RemoteAvatarRenderModel avatar, RectF game) {
        Bitmap screen = screenBitmap(avatar);
        // Without a decoded screen, or without a game area, no bubble is drawn and no hit
        // rectangle is recorded.
        if (screen == null || game.width() <= 0 || game.height() <= 0) {
            return;
        }
        float x = avatar.footX;
        float y = avatar.footY;
        float tile = avatar.tileSize;
        String name = avatar.displayName;
        String peerId = avatar.peerId;
        boolean collapsed = Boolean.TRUE.equals(collapsedBattleBubbles.get(peerId));
        // Expanded width is 44% of the game width capped at 150 dp, collapsed is 18% capped at 64
        // dp, and height is always two-thirds of width. In a 400 px game area at density 1,
        // expanded gives min(176, 150) = 150 by 100.
        float width = Math.min(game.width() * (collapsed ? 0.18f : 0.44f), dp(collapsed ? 64 : 150));
        float height = width * 2f / 3f;
        // Placed to the right of the avatar and above its head, then kept inside the game area.
        // clamp lets the minimum win, so a bubble too large to fit is pinned to the left or top
        // margin. The larger bottom margin when expanded leaves room for the name strip.
        float left = clamp(game.left + dp(4), game.right - width - dp(4), x + tile * 0.85f);
        float top = clamp(game.top + dp(4), game.bottom - height - dp(collapsed ? 8 : 24),
                y - height - tile * (collapsed ? 0.85f : 1.60f));
        RectF screenRect = new RectF(left, top, left + width, top + height);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.argb(200, 8, 10, 14));
        // The dark frame extends 20 dp below the screen when expanded to hold the name.
        RectF frame = new RectF(screenRect.left - dp(3), screenRect.top - dp(3),
                screenRect.right + dp(3), screenRect.bottom + (collapsed ? dp(3) : dp(20)));
        canvas.drawRoundRect(frame, dp(6), dp(6), fill);
        canvas.drawBitmap(screen, null, screenRect, bitmapPaint);
        stroke.setStrokeWidth(dp(1));
        stroke.setColor(Color.argb(220, 255, 255, 255));
        canvas.drawRoundRect(screenRect, dp(3), dp(3), stroke);
        // Restores the default stroke width that drawPeer's outline expects.
        stroke.setStrokeWidth(dp(2));
        if (collapsed) {
            drawBubbleToggle(canvas, screenRect, false);
        } else {
            String label = ellipsize(name, 12);
            float labelWidth = text.measureText(label);
            canvas.drawText(label, screenRect.left + Math.max(dp(4), (width - labelWidth) / 2f),
                    screenRect.bottom + dp(14), text);
            drawBubbleToggle(canvas, screenRect, true);
        }
        // The whole frame, not just the toggle button, becomes the tap target for this peer.
        battleBubbleHitRects.put(peerId, new RectF(frame));
    }

    /**
     * An 18 dp square inset 3 dp from the screen's top-right corner; it shows a minus when
     * expanded and a plus when collapsed. It is purely visual, since taps are tested against the
     * whole frame.
     */
    private void drawBubbleToggle(Canvas canvas, RectF screenRect, boolean expanded) {
        float side = dp(18);
        RectF button = new RectF(screenRect.right - side - dp(3), screenRect.top + dp(3),
                screenRect.right - dp(3), screenRect.top + side + dp(3));
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.argb(190, 8, 10, 14));
        canvas.drawRoundRect(button, dp(5), dp(5), fill);
        stroke.setStrokeWidth(dp(1));
        stroke.setColor(Color.argb(230, 255, 255, 255));
        float cx = button.centerX();
        float cy = button.centerY();
        canvas.drawLine(cx - dp(4), cy, cx + dp(4), cy, stroke);
        if (!expanded) {
            canvas.drawLine(cx, cy - dp(4), cx, cy + dp(4), stroke);
        }
        stroke.setStrokeWidth(dp(2));
    }

    private String hitBattleBubbleKey(float x, float y) {
        // Iterates over a copy of the entries; when bubbles overlap, whichever one the HashMap
        // yields first wins. Returns the peer id, or null when nothing is hit.
        for (Map.Entry<String, RectF> entry : new ArrayList<>(battleBubbleHitRects.entrySet())) {
            RectF rect = entry.getValue();
            if (rect != null && rect.contains(x, y)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private Bitmap spriteBitmap(RemoteAvatarRenderModel avatar) {
        String visualId = avatar.visual.visualId;
        CachedVisualAsset asset = visualAssets.get(visualId);
        if (asset != null) {
            // Sheet rows are ordered down, direction 3, direction 4, direction 1; any other
            // direction uses row 0, as does a row the sheet does not have.
            int row = avatar.direction == 3 ? 1 : avatar.direction == 4 ? 2 : avatar.direction == 1 ? 3 : 0;
            if (row >= asset.rows) row = 0;
            // Stationary avatars always use column 0. Moving ones cycle the frames: animation
            // frame 5 in a 4-column sheet gives column 1.
            int column = avatar.visual.moving ? avatar.visual.animationFrame % asset.columns : 0;
            String frameKey = visualId + ":" + row + ":" + column;
            CachedSprite cached = visualFrames.get(frameKey);
            if (cached != null) {
                return cached.bitmap;
            }
            // Cropped once and then cached. With direction 4, column 1 and 32 px frames, the crop
            // starts at x = 32, y = 64.
            Bitmap frame = Bitmap.createBitmap(asset.bitmap, column * asset.frameWidth,
                    row * asset.frameHeight, asset.frameWidth, asset.frameHeight);
            visualFrames.put(frameKey, new CachedSprite(frameKey.hashCode(), frame));
            return frame;
        }
        String peerId = avatar.peerId;
        String base64 = avatar.visual.spritePngBase64;
        // An empty sprite string keeps showing the last sprite cached for this peer, if there is
        // one.
        if (base64 == null || base64.isEmpty()) {
            CachedSprite cached = spriteCache.get(peerId);
            return cached == null ? null : cached.bitmap;
        }
        int hash = base64.hashCode();
        CachedSprite cached = spriteCache.get(peerId);
        if (cached != null && cached.hash == hash) {
            return cached.bitmap;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            BitmapFactory.Options bounds = decodeBounds(bytes);
            // The 128 px limit is checked from the header first, so an oversized PNG is never
            // fully decoded.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > 128 || bounds.outHeight > 128) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0
                    && bitmap.getWidth() <= 128 && bitmap.getHeight() <= 128) {
                spriteCache.put(peerId, new CachedSprite(hash, bitmap));
                return bitmap;
            }
        } catch (RuntimeException ignored) {
        }
        // A failed decode returns null even when an older cached sprite exists, which makes the
        // caller fall back to pixel art.
        return null;
    }

    private Bitmap screenBitmap(RemoteAvatarRenderModel avatar) {
        // Unlike sprites, an empty screen string hides the bubble instead of reusing the cached
        // screen.
        if (avatar.visual.screenPngBase64.isEmpty()) {
            return null;
        }
        String peerId = avatar.peerId;
        String base64 = avatar.visual.screenPngBase64;
        int hash = base64.hashCode();
        CachedSprite cached = screenCache.get(peerId);
        if (cached != null && cached.hash == hash) {
            return cached.bitmap;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            BitmapFactory.Options bounds = decodeBounds(bytes);
            // Screens may be at most 320 by 240 pixels, checked from the header before the full
            // decode.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > 320 || bounds.outHeight > 240) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0
                    && bitmap.getWidth() <= 320 && bitmap.getHeight() <= 240) {
                screenCache.put(peerId, new CachedSprite(hash, bitmap));
                return bitmap;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** Draws a small pixel-art trainer when no sprite bitmap is available. */
    private void drawPokemonTrainerSprite(Canvas canvas, float x, float y, float scale,
            int shirtColor, int direction) {
        // The figure is laid out on a grid 16 units wide, centered on x, with its top 25 units
        // above the foot point. Direction 1 draws the back, 3 and 4 the sides (3 facing left), and
        // any other value the front.
        float s = Math.max(1f, scale);
        float left = x - 8f * s;
        float top = y - 25f * s;
        int outline = Color.rgb(54, 48, 72);
        int skin = Color.rgb(246, 202, 160);
        int skinShadow = Color.rgb(198, 132, 100);
        int hair = Color.rgb(76, 57, 43);
        int white = Color.rgb(245, 244, 236);
        int dark = Color.rgb(43, 45, 64);
        int pants = Color.rgb(52, 83, 135);
        int shoes = Color.rgb(72, 63, 66);
        int shirtShadow = darker(shirtColor);

        if (direction == 1) {
            drawBackTrainer(canvas, left, top, s, outline, shirtColor, shirtShadow,
                    hair, white, dark, pants, shoes);
        } else if (direction == 3 || direction == 4) {
            drawSideTrainer(canvas, left, top, s, outline, shirtColor, shirtShadow,
                    skin, skinShadow, hair, white, dark, pants, shoes, direction == 3);
        } else {
            drawFrontTrainer(canvas, left, top, s, outline, shirtColor, shirtShadow,
                    skin, skinShadow, hair, white, dark, pants, shoes);
        }
    }

    /**
     * Blocks are painted in order, with later ones overwriting earlier ones: each outline block is
     * covered by a fill inset one unit, which leaves a one-unit border, and the eyes and shadow
     * come last.
     */
    private void drawFrontTrainer(Canvas canvas, float left, float top, float s, int outline,
            int shirt, int shirtShadow, int skin, int skinShadow, int hair, int white,
            int dark, int pants, int shoes) {
        block(canvas, left, top, s, 4, 1, 8, 2, outline);
        block(canvas, left, top, s, 5, 0, 6, 2, shirt);
        block(canvas, left, top, s, 6, 2, 4, 1, white);
        block(canvas, left, top, s, 4, 3, 8, 1, hair);
        block(canvas, left, top, s, 5, 4, 6, 4, skin);
        block(canvas, left, top, s, 5, 7, 6, 1, skinShadow);
        block(canvas, left, top, s, 4, 8, 8, 2, outline);
        block(canvas, left, top, s, 5, 8, 6, 2, shirt);
        block(canvas, left, top, s, 3, 10, 10, 5, outline);
        block(canvas, left, top, s, 5, 10, 6, 5, shirt);
        block(canvas, left, top, s, 2, 11, 2, 5, skin);
        block(canvas, left, top, s, 12, 11, 2, 5, skin);
        block(canvas, left, top, s, 5, 15, 3, 5, pants);
        block(canvas, left, top, s, 8, 15, 3, 5, pants);
        block(canvas, left, top, s, 4, 20, 4, 2, shoes);
        block(canvas, left, top, s, 8, 20, 4, 2, shoes);
        block(canvas, left, top, s, 6, 5, 1, 1, dark);
        block(canvas, left, top, s, 9, 5, 1, 1, dark);
        block(canvas, left, top, s, 5, 9, 6, 1, shirtShadow);
    }

    /**
     * No face blocks are drawn; the hair covers the head, and white blocks mark the arms at the
     * body's edges.
     */
    private void drawBackTrainer(Canvas canvas, float left, float top, float s, int outline,
            int shirt, int shirtShadow, int hair, int white, int dark, int pants, int shoes) {
        block(canvas, left, top, s, 4, 1, 8, 2, outline);
        block(canvas, left, top, s, 5, 0, 6, 3, shirt);
        block(canvas, left, top, s, 4, 3, 8, 5, hair);
        block(canvas, left, top, s, 5, 6, 6, 2, outline);
        block(canvas, left, top, s, 3, 8, 10, 7, outline);
        block(canvas, left, top, s, 5, 8, 6, 6, shirt);
        block(canvas, left, top, s, 4, 10, 1, 5, white);
        block(canvas, left, top, s, 11, 10, 1, 5, white);
        block(canvas, left, top, s, 5, 14, 6, 1, shirtShadow);
        block(canvas, left, top, s, 5, 15, 3, 5, pants);
        block(canvas, left, top, s, 8, 15, 3, 5, pants);
        block(canvas, left, top, s, 4, 20, 4, 2, shoes);
        block(canvas, left, top, s, 8, 20, 4, 2, shoes);
        block(canvas, left, top, s, 7, 4, 2, 1, dark);
    }

    private void drawSideTrainer(Canvas canvas, float left, float top, float s, int outline,
            int shirt, int shirtShadow, int skin, int skinShadow, int hair, int white,
            int dark, int pants, int shoes, boolean leftFacing) {
        // Shifts the hair and face one unit toward the facing side and mirrors the arm, eye and
        // cheek shadow positions.
        int face = leftFacing ? -1 : 1;
        block(canvas, left, top, s, 4, 1, 8, 2, outline);
        block(canvas, left, top, s, 5, 0, 6, 2, shirt);
        block(canvas, left, top, s, 5 + face, 3, 7, 1, hair);
        block(canvas, left, top, s, 5 + face, 4, 6, 4, skin);
        block(canvas, left, top, s, leftFacing ? 4 : 10, 4, 2, 3, skinShadow);
        block(canvas, left, top, s, 4, 8, 8, 2, outline);
        block(canvas, left, top, s, 5, 8, 6, 2, shirt);
        block(canvas, left, top, s, 3, 10, 10, 5, outline);
        block(canvas, left, top, s, 5, 10, 6, 5, shirt);
        block(canvas, left, top, s, leftFacing ? 2 : 12, 11, 2, 5, skin);
        block(canvas, left, top, s, leftFacing ? 11 : 3, 10, 2, 5, white);
        block(canvas, left, top, s, 5, 15, 3, 5, pants);
        block(canvas, left, top, s, 8, 15, 3, 5, pants);
        block(canvas, left, top, s, 4, 20, 4, 2, shoes);
        block(canvas, left, top, s, 8, 20, 4, 2, shoes);
        block(canvas, left, top, s, leftFacing ? 5 : 10, 5, 1, 1, dark);
        block(canvas, left, top, s, 5, 9, 6, 1, shirtShadow);
    }

    /**
     * Converts grid units to pixels; with s = 2, x = 4 and width 8, the rectangle runs from left +
     * 8 to left + 24.
     */
    private void block(Canvas canvas, float left, float top, float s, int x, int y,
            int width, int height, int color) {
        pixel.setColor(color);
        canvas.drawRect(left + x * s, top + y * s, left + (x + width) * s,
                top + (y + height) * s, pixel);
    }

    /**
     * Scales each channel to 65% and drops alpha; (200, 100, 50) becomes (130, 65, 33).
     */
    private int darker(int color) {
        return Color.rgb(
                Math.max(0, Math.round(Color.red(color) * 0.65f)),
                Math.max(0, Math.round(Color.green(color) * 0.65f)),
                Math.max(0, Math.round(Color.blue(color) * 0.65f)));
    }

    private RectF androidRect(FloatRect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * The argument order is min, max, value; when min exceeds max the result is min.
     */
    private float clamp(float min, float max, float value) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Hex with or without '#' is accepted, so "ff0000" and "#ff0000" both parse. Anything else
     * falls back to a keyword search of the lowercased text, such as "dark red" giving red,
     * checked in the order red, green, yellow, purple. Null, blank or unmatched input gives the
     * default blue.
     */
    private int parseColor(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Color.rgb(40, 170, 255);
        }
        String normalized = value.trim();
        try {
            return Color.parseColor(normalized.startsWith("#") ? normalized : "#" + normalized);
        } catch (RuntimeException ignored) {
            String lower = value.toLowerCase(Locale.ROOT);
            if (lower.contains("red")) return Color.rgb(239, 68, 68);
            if (lower.contains("green")) return Color.rgb(34, 197, 94);
            if (lower.contains("yellow")) return Color.rgb(234, 179, 8);
            if (lower.contains("purple")) return Color.rgb(168, 85, 247);
            return Color.rgb(40, 170, 255);
        }
    }

    private String ellipsize(String value, int limit) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // Text longer than the limit keeps limit − 1 characters plus "...": with limit 12, a
        // 16-character name becomes 11 characters and the dots, 14 in all. At least one character
        // is always kept.
        return trimmed.length() <= limit ? trimmed : TextUtils.substring(trimmed, 0, Math.max(1, limit - 1)) + "...";
    }

    /**
     * Rounds to whole pixels; at density 2.625, dp(12) is 31.5, which rounds to 32.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads only the image header: the returned options carry the width and height and no bitmap
     * is allocated. For undecodable bytes the sizes come back as -1, which the callers' checks
     * reject.
     */
    private static BitmapFactory.Options decodeBounds(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options;
    }

    /**
     * hash identifies the base64 source of a decoded bitmap so callers can tell when it changed;
     * for cropped sheet frames it holds the frame key's hash.
     */
    private static final class CachedSprite {
        final int hash;
        final Bitmap bitmap;

        CachedSprite(int hash, Bitmap bitmap) {
            this.hash = hash;
            this.bitmap = bitmap;
        }
    }

    /**
     * A validated sprite sheet together with the grid geometry spriteBitmap uses to crop frames.
     */
    private static final class CachedVisualAsset {
        final Bitmap bitmap;
        final int frameWidth;
        final int frameHeight;
        final int columns;
        final int rows;

        CachedVisualAsset(Bitmap bitmap, int frameWidth, int frameHeight, int columns, int rows) {
            this.bitmap = bitmap;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.columns = columns;
            this.rows = rows;
        }
    }
}
