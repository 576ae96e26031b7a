/*
 * Builds the on-foot player sheet used as the trainer's origin charset, from either a raw ROM
 * overworld sheet or a resolved player visual. Both factories reject missing, invalid or
 * over-256-pixel images and render the ARGB pixels to a PNG. They name the charset from a SHA-256
 * prefix of that PNG, so identical images get identical names. The coordinator writes the PNG as
 * Graphics/Characters/<charsetName>.png and copies the fields into the session JSON.
 */
package com.pelririo.nelkanoandroid.migration;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pelririo.nelkano.gen3.graphics.Gen3OverworldSpriteSheet;
import com.pelririo.nelkano.gen3.graphics.Gen3PlayerVisual;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

/** Overworld player sheet extracted from the ROM, named after a digest of its PNG. */
public final class NelkanoOriginSprite {
    /**
     * Always nelkano_origin_ followed by 12 hex digits.
     */
    public final String charsetName;
    public final String pngBase64;
    public final int frameWidth;
    public final int frameHeight;
    public final int graphicsId;
    public final int graphicsTableOffset;
    public final int sourceFrameWidth;
    public final int sourceFrameHeight;
    public final String visualId;
    public final String romHash;
    public final String profileId;
    public final String family;
    public final String confidence;

    private NelkanoOriginSprite(
            String charsetName, String pngBase64, int frameWidth, int frameHeight,
            int graphicsId, int graphicsTableOffset,
            int sourceFrameWidth, int sourceFrameHeight,
            String visualId, String romHash, String profileId,
            String family, String confidence
    ) {
        this.charsetName = charsetName;
        this.pngBase64 = pngBase64;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.graphicsId = graphicsId;
        this.graphicsTableOffset = graphicsTableOffset;
        this.sourceFrameWidth = sourceFrameWidth;
        this.sourceFrameHeight = sourceFrameHeight;
        // Null provenance strings become empty and a null confidence becomes "unavailable".
        this.visualId = visualId == null ? "" : visualId;
        this.romHash = romHash == null ? "" : romHash;
        this.profileId = profileId == null ? "" : profileId;
        this.family = family == null ? "" : family;
        this.confidence = confidence == null ? "unavailable" : confidence;
    }

    public static NelkanoOriginSprite fromRomSheet(Gen3OverworldSpriteSheet sheet) {
        // Sheets above 256 pixels in either dimension give null, as does a failed PNG compression.
        if (sheet == null || !sheet.valid() || sheet.width() > 256 || sheet.height() > 256) return null;
        final Bitmap bitmap = Bitmap.createBitmap(sheet.width(), sheet.height(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(sheet.argb, 0, sheet.width(), 0, 0, sheet.width(), sheet.height());
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) return null;
        final byte[] bytes = png.toByteArray();
        // No provenance is taken from the sheet: visual id, ROM hash, profile and family are
        // empty, and confidence is fixed to "exact".
        return new NelkanoOriginSprite(
                "nelkano_origin_" + digestPrefix(bytes),
                Base64.encodeToString(bytes, Base64.NO_WRAP),
                sheet.frameWidth, sheet.frameHeight, sheet.graphicsId,
                sheet.tableOffset, sheet.sourceFrameWidth, sheet.sourceFrameHeight,
                "", "", "", "", "exact"
        );
    }

    public static NelkanoOriginSprite fromPlayerVisual(Gen3PlayerVisual visual) {
        if (visual == null || !visual.valid() || visual.width() > 256 || visual.height() > 256) return null;
        final Bitmap bitmap = Bitmap.createBitmap(visual.width(), visual.height(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(visual.argb, 0, visual.width(), 0, 0, visual.width(), visual.height());
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) return null;
        final byte[] bytes = png.toByteArray();
        // Unlike fromRomSheet, provenance and confidence come from the visual, with the confidence
        // enum lowercased.
        return new NelkanoOriginSprite(
                "nelkano_origin_" + digestPrefix(bytes),
                Base64.encodeToString(bytes, Base64.NO_WRAP),
                visual.frameWidth, visual.frameHeight, visual.graphicsId,
                visual.tableOffset, visual.sourceFrameWidth, visual.sourceFrameHeight,
                visual.visualId, visual.romHash, visual.profileId, visual.family,
                visual.confidence.name().toLowerCase(Locale.ROOT)
        );
    }

    /**
     * Hashes the PNG bytes and keeps the first 6 digest bytes as 12 lowercase hex digits. The %02x
     * conversion of a byte prints it unsigned, so a byte of -1 gives "ff".
     */
    private static String digestPrefix(byte[] bytes) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            final StringBuilder value = new StringBuilder(12);
            for (int i = 0; i < 6; i++) value.append(String.format(Locale.ROOT, "%02x", digest[i]));
            return value.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
