/*
 * Wraps a trainer back pic taken from the ROM. fromVisual draws the visual's ARGB pixels into an
 * Android bitmap, compresses it to PNG, and stores the result as unwrapped Base64 alongside the
 * visual's metadata. The migration coordinator embeds these fields in the session JSON and writes
 * the PNG under charsetName().
 */
package com.pelririo.nelkanoandroid.migration;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pelririo.nelkano.gen3.graphics.Gen3TrainerBackVisual;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/** Trainer back pic extracted from the ROM, encoded as a Base64 PNG. */
public final class NelkanoBattleTrainerBackSprite {
    public final String pngBase64;
    public final String visualId;
    public final String romHash;
    public final String profileId;
    public final String family;
    public final String confidence;
    public final int trainerBackPicId;
    public final int tableOffset;
    public final int paletteOffset;
    public final int sourceFrameCount;
    public final int frameCount;
    public final int width;
    public final int height;

    private NelkanoBattleTrainerBackSprite(String pngBase64, Gen3TrainerBackVisual visual) {
        this.pngBase64 = pngBase64;
        visualId = visual.visualId;
        romHash = visual.romHash;
        profileId = visual.profileId;
        family = visual.family;
        // The enum name is lowercased with Locale.ROOT so the text is the same whatever the device
        // locale.
        confidence = visual.confidence.name().toLowerCase(Locale.ROOT);
        trainerBackPicId = visual.trainerBackPicId;
        tableOffset = visual.tableOffset;
        paletteOffset = visual.paletteOffset;
        sourceFrameCount = visual.sourceFrameCount;
        frameCount = visual.frameCount;
        width = visual.width;
        height = visual.height;
    }

    public static NelkanoBattleTrainerBackSprite fromVisual(
            Gen3TrainerBackVisual visual
    ) {
        // Returns null for a missing or invalid visual and when PNG compression fails. visual.argb
        // must hold width times height pixels in row order.
        if (visual == null || !visual.valid()) return null;
        final Bitmap bitmap = Bitmap.createBitmap(
                visual.width, visual.height, Bitmap.Config.ARGB_8888
        );
        bitmap.setPixels(
                visual.argb, 0, visual.width, 0, 0, visual.width, visual.height
        );
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) return null;
        return new NelkanoBattleTrainerBackSprite(
                Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), visual
        );
    }

    public String charsetName() {
        // Back pics use the nelkano_battle_back_ prefix, and the result is also the PNG file name.
        return "nelkano_battle_back_" + visualId;
    }
}
