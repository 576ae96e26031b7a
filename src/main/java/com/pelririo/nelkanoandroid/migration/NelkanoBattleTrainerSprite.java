/*
 * Wraps a trainer front pic taken from the ROM as a Base64 PNG plus its table, palette, size and
 * provenance data. fromVisual is the only way to build one: it renders the ARGB pixels into a
 * bitmap, compresses them to PNG and fills the fields. The migration coordinator then copies those
 * fields into the session JSON and uses them to name the written file.
 */
package com.pelririo.nelkanoandroid.migration;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pelririo.nelkano.gen3.graphics.Gen3TrainerFrontVisual;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/** Trainer front pic extracted from the ROM, encoded as a Base64 PNG. */
public final class NelkanoBattleTrainerSprite {
    public final String pngBase64;
    public final int trainerPicId;
    public final int tableOffset;
    public final int paletteOffset;
    public final int sourceWidth;
    public final int sourceHeight;
    public final int frameCount;
    public final int width;
    public final int height;
    public final String visualId;
    public final String romHash;
    public final String profileId;
    public final String family;
    public final String confidence;

    private NelkanoBattleTrainerSprite(
            String pngBase64, int trainerPicId, int tableOffset,
            int paletteOffset, int sourceWidth, int sourceHeight,
            int frameCount, int width, int height,
            String visualId, String romHash, String profileId,
            String family, String confidence
    ) {
        this.pngBase64 = pngBase64;
        this.trainerPicId = trainerPicId;
        this.tableOffset = tableOffset;
        this.paletteOffset = paletteOffset;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.frameCount = frameCount;
        this.width = width;
        this.height = height;
        // Missing strings become empty and a missing confidence becomes "unavailable", so these
        // five fields are never null.
        this.visualId = visualId == null ? "" : visualId;
        this.romHash = romHash == null ? "" : romHash;
        this.profileId = profileId == null ? "" : profileId;
        this.family = family == null ? "" : family;
        this.confidence = confidence == null ? "unavailable" : confidence;
    }

    public static NelkanoBattleTrainerSprite fromVisual(Gen3TrainerFrontVisual visual) {
        // Pictures wider or taller than 256 pixels are rejected; for example, 64×64 passes while
        // 257×64 returns null, as do a null or invalid visual.
        if (visual == null || !visual.valid() || visual.width > 256 || visual.height > 256) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(
                visual.width, visual.height, Bitmap.Config.ARGB_8888
        );
        bitmap.setPixels(
                visual.argb, 0, visual.width, 0, 0,
                visual.width, visual.height
        );
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The quality value 100 is ignored for PNG, which is lossless, and a false return from
        // compress yields null.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) return null;
        final byte[] bytes = png.toByteArray();
        return new NelkanoBattleTrainerSprite(
                Base64.encodeToString(bytes, Base64.NO_WRAP),
                visual.trainerPicId, visual.tableOffset, visual.paletteOffset,
                visual.sourceWidth, visual.sourceHeight, visual.frameCount,
                visual.width, visual.height,
                visual.visualId, visual.romHash, visual.profileId,
                visual.family,
                visual.confidence.name().toLowerCase(Locale.ROOT)
        );
    }

    public String charsetName() {
        // With an empty visualId the name is just nelkano_battle_.
        return "nelkano_battle_" + visualId;
    }
}
