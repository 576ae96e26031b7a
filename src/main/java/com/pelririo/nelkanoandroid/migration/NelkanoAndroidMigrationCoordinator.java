/*
 * Turns an extracted Gen 3 snapshot into a session for the RPG Maker side. The JSON codec builds
 * the session, and optional ROM sprites are embedded in its trainer object and written out as
 * PNGs. The result is saved both under the emulator's per-profile migration folder and under the
 * RPG Maker Save folder, with the optional source save state stored next to the session file.
 * Every file goes through writeAtomic, which writes a synced temp file and renames it over the
 * target. The shorter prepareImport overloads only fill the trailing optional arguments with null
 * and delegate onward.
 */
package com.pelririo.nelkanoandroid.migration;

import android.util.Base64;

import com.pelririo.nelkano.migration.Gen3ExtractionDiagnostics;
import com.pelririo.nelkano.migration.Gen3MigrationContext;
import com.pelririo.nelkano.migration.Gen3MigrationJsonCodec;
import com.pelririo.nelkano.migration.PokemonGen3MigrationSnapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class NelkanoAndroidMigrationCoordinator {
    /**
     * Result handed back to the caller: the per-profile migration folder, the path where the
     * source state is kept, and the counted party size.
     */
    public static final class PreparedSession {
        public final File migrationDir;
        public final File sourceState;
        public final int partySize;

        private PreparedSession(File migrationDir, File sourceState, int partySize) {
            this.migrationDir = migrationDir;
            this.sourceState = sourceState;
            this.partySize = partySize;
        }
    }

    /**
     * Each overload below passes null for the arguments it does not take and forwards to the next,
     * ending at the overload that also takes a migration context.
     */
    public static PreparedSession prepareImport(
            File emulatorDir, File rpgMakerDir, String profile, String title,
            String sourceHash, PokemonGen3MigrationSnapshot snapshot,
            byte[] sourceState
    ) throws Exception {
        return prepareImport(
                emulatorDir, rpgMakerDir, profile, title, sourceHash, snapshot,
                null, null, null, null, sourceState
        );
    }

    public static PreparedSession prepareImport(
            File emulatorDir, File rpgMakerDir, String profile, String title,
            String sourceHash, PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics,
            NelkanoOriginSprite originSprite,
            byte[] sourceState
    ) throws Exception {
        return prepareImport(
                emulatorDir, rpgMakerDir, profile, title, sourceHash, snapshot,
                diagnostics, originSprite, null, null, sourceState
        );
    }

    public static PreparedSession prepareImport(
            File emulatorDir, File rpgMakerDir, String profile, String title,
            String sourceHash, PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics,
            NelkanoOriginSprite originSprite,
            NelkanoBattleTrainerSprite battleSprite,
            byte[] sourceState
    ) throws Exception {
        return prepareImport(
                emulatorDir, rpgMakerDir, profile, title, sourceHash, snapshot,
                diagnostics, originSprite, battleSprite, null, sourceState
        );
    }

    public static PreparedSession prepareImport(
            File emulatorDir, File rpgMakerDir, String profile, String title,
            String sourceHash, PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics,
            NelkanoOriginSprite originSprite,
            NelkanoBattleTrainerSprite battleSprite,
            NelkanoBattleTrainerBackSprite battleBackSprite,
            byte[] sourceState
    ) throws Exception {
        return prepareImport(
                emulatorDir, rpgMakerDir, profile, title, sourceHash, snapshot,
                diagnostics, originSprite, battleSprite, battleBackSprite, null,
                sourceState
        );
    }

    /**
     * Sprite PNGs are written before the session files. A failure while writing a sprite therefore
     * leaves no new session on disk, while any files already written stay in place.
     */
    public static PreparedSession prepareImport(
            File emulatorDir, File rpgMakerDir, String profile, String title,
            String sourceHash, PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics,
            NelkanoOriginSprite originSprite,
            NelkanoBattleTrainerSprite battleSprite,
            NelkanoBattleTrainerBackSprite battleBackSprite,
            Gen3MigrationContext migrationContext,
            byte[] sourceState
    ) throws Exception {
        // The codec output must contain a "trainer" object, because each sprite block below
        // fetches it with getJSONObject, which throws when the key is missing.
        final JSONObject session = toSessionJson(
                profile, title, sourceHash, snapshot, diagnostics, migrationContext
        );
        if (originSprite != null) {
            // The grid is fixed at 4 columns by 4 rows, and source and variant are constant
            // strings rather than values taken from the sprite.
            final JSONObject originVisual = new JSONObject()
                    .put("charset", originSprite.charsetName)
                    .put("visualId", originSprite.visualId)
                    .put("pngBase64", originSprite.pngBase64)
                    .put("frameWidth", originSprite.frameWidth)
                    .put("frameHeight", originSprite.frameHeight)
                    .put("source", "rom_object_event_graphics")
                    .put("graphicsId", originSprite.graphicsId)
                    .put("graphicsTableOffset", originSprite.graphicsTableOffset)
                    .put("sourceFrameWidth", originSprite.sourceFrameWidth)
                    .put("sourceFrameHeight", originSprite.sourceFrameHeight)
                    .put("variant", "ON_FOOT")
                    .put("romHash", originSprite.romHash)
                    .put("profileId", originSprite.profileId)
                    .put("family", originSprite.family)
                    .put("confidence", originSprite.confidence)
                    .put("columns", 4).put("rows", 4);
            session.getJSONObject("trainer").put("originVisual", originVisual);
            // originSprite gets a copy made by reparsing the serialized originVisual, so the two
            // keys hold separate objects and a later edit to one does not show up in the other.
            session.getJSONObject("trainer").put("originSprite", new JSONObject(originVisual.toString()));
            final File graphicsDir = new File(rpgMakerDir, "Graphics/Characters");
            // A failure to create this folder is fatal, because the PNG must land in this
            // directory.
            if (!graphicsDir.isDirectory() && !graphicsDir.mkdirs()) {
                throw new IllegalStateException("could not create origin sprite directory");
            }
            final File runtimeSaveDir = new File(rpgMakerDir, "Save/Graphics/Characters");
            // The runtime Save copy of this folder is created best-effort: the mkdirs result is
            // ignored, and for the origin sprite no PNG is written into it.
            if (!runtimeSaveDir.isDirectory()) {
                runtimeSaveDir.mkdirs();
            }
            // The file name is charsetName plus .png, which is the same name stored under
            // "charset" in the session JSON.
            writeAtomic(new File(graphicsDir, originSprite.charsetName + ".png"),
                    Base64.decode(originSprite.pngBase64, Base64.DEFAULT));
        }
        if (battleSprite != null) {
            final JSONObject battleVisual = new JSONObject()
                    .put("visualId", battleSprite.visualId)
                    .put("pngBase64", battleSprite.pngBase64)
                    .put("trainerPicId", battleSprite.trainerPicId)
                    .put("tableOffset", battleSprite.tableOffset)
                    .put("paletteOffset", battleSprite.paletteOffset)
                    .put("sourceWidth", battleSprite.sourceWidth)
                    .put("sourceHeight", battleSprite.sourceHeight)
                    .put("frameCount", battleSprite.frameCount)
                    .put("width", battleSprite.width)
                    .put("height", battleSprite.height)
                    .put("source", "rom_trainer_front_pic")
                    .put("romHash", battleSprite.romHash)
                    .put("profileId", battleSprite.profileId)
                    .put("family", battleSprite.family)
                    .put("confidence", battleSprite.confidence);
            // The front battle pic goes under originBattleVisual; unlike the origin sprite, only
            // one JSON copy is stored.
            session.getJSONObject("trainer").put("originBattleVisual", battleVisual);
            final File graphicsDir = new File(rpgMakerDir, "Graphics/Trainers");
            if (!graphicsDir.isDirectory() && !graphicsDir.mkdirs()) {
                throw new IllegalStateException("could not create battle sprite directory");
            }
            final File runtimeSaveDir = new File(rpgMakerDir, "Save/Graphics/Trainers");
            if (!runtimeSaveDir.isDirectory()) runtimeSaveDir.mkdirs();
            // The PNG is decoded once and written to both Graphics/Trainers and
            // Save/Graphics/Trainers under charsetName(), which is nelkano_battle_ plus the visual
            // id.
            final byte[] battlePng = Base64.decode(battleSprite.pngBase64, Base64.DEFAULT);
            writeAtomic(new File(graphicsDir, battleSprite.charsetName() + ".png"), battlePng);
            writeAtomic(new File(runtimeSaveDir, battleSprite.charsetName() + ".png"), battlePng);
        }
        // The back pic follows the same steps as the front pic and shares both trainer folders.
        // Its file names use the nelkano_battle_back_ prefix instead of nelkano_battle_.
        if (battleBackSprite != null) {
            final JSONObject battleBackVisual = new JSONObject()
                    .put("visualId", battleBackSprite.visualId)
                    .put("pngBase64", battleBackSprite.pngBase64)
                    .put("trainerBackPicId", battleBackSprite.trainerBackPicId)
                    .put("tableOffset", battleBackSprite.tableOffset)
                    .put("paletteOffset", battleBackSprite.paletteOffset)
                    .put("sourceFrameCount", battleBackSprite.sourceFrameCount)
                    .put("frameCount", battleBackSprite.frameCount)
                    .put("width", battleBackSprite.width)
                    .put("height", battleBackSprite.height)
                    .put("source", "rom_trainer_back_pic")
                    .put("romHash", battleBackSprite.romHash)
                    .put("profileId", battleBackSprite.profileId)
                    .put("family", battleBackSprite.family)
                    .put("confidence", battleBackSprite.confidence);
            session.getJSONObject("trainer").put("originBattleBackVisual", battleBackVisual);
            final File graphicsDir = new File(rpgMakerDir, "Graphics/Trainers");
            if (!graphicsDir.isDirectory() && !graphicsDir.mkdirs()) {
                throw new IllegalStateException("could not create battle sprite directory");
            }
            final File runtimeSaveDir = new File(rpgMakerDir, "Save/Graphics/Trainers");
            if (!runtimeSaveDir.isDirectory()) runtimeSaveDir.mkdirs();
            final byte[] backPng = Base64.decode(battleBackSprite.pngBase64, Base64.DEFAULT);
            writeAtomic(new File(graphicsDir, battleBackSprite.charsetName() + ".png"), backPng);
            writeAtomic(new File(runtimeSaveDir, battleBackSprite.charsetName() + ".png"), backPng);
        }
        // Counts party members with a target species or a valid national dex number.
        int partySize = 0;
        for (PokemonGen3MigrationSnapshot.Pokemon pokemon : snapshot.party) {
            // Example: a member with an empty targetSpeciesId and nationalSpecies 25 counts. With
            // nationalSpecies 0 or 1026 it does not count, unless targetSpeciesId is set. The
            // check requires targetSpeciesId to be non-null.
            if (!pokemon.targetSpeciesId.isEmpty()
                    || (pokemon.nationalSpecies > 0 && pokemon.nationalSpecies <= 1025)) {
                partySize++;
            }
        }
        // This is the per-profile folder under the emulator directory; profile is used as a path
        // segment exactly as given.
        final File migrationDir = new File(emulatorDir, "nelkano-migrations/" + profile);
        // The same JSON, indented by two spaces, is written here and again under Save/ for the RPG
        // Maker side.
        writeAtomic(new File(migrationDir, "nelkano_session.json"),
                session.toString(2).getBytes(StandardCharsets.UTF_8));
        final File activeState = new File(migrationDir, "source.gbastate");
        // A null or empty state writes nothing, yet the returned PreparedSession still points at
        // source.gbastate, which may then not exist.
        if (sourceState != null && sourceState.length > 0) writeAtomic(activeState, sourceState);
        writeAtomic(new File(rpgMakerDir, "Save/nelkano_session.json"),
                session.toString(2).getBytes(StandardCharsets.UTF_8));
        // partySize is the count from the loop above, not snapshot.party.size().
        return new PreparedSession(migrationDir, activeState, partySize);
    }

    /**
     * Encodes without a migration context by passing null to the overload below.
     */
    public static JSONObject toSessionJson(
            String profile, String title, String sourceHash,
            PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics
    ) throws Exception {
        return toSessionJson(profile, title, sourceHash, snapshot, diagnostics, null);
    }

    /**
     * Delegates straight to Gen3MigrationJsonCodec.encode; prepareImport calls this before adding
     * any sprite data.
     */
    public static JSONObject toSessionJson(
            String profile, String title, String sourceHash,
            PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics,
            Gen3MigrationContext migrationContext
    ) throws Exception {
        return Gen3MigrationJsonCodec.encode(
                profile, title, sourceHash, snapshot, diagnostics, migrationContext
        );
    }

    /**
     * Writes the bytes to <name>.tmp in the same folder and forces them to storage with sync. It
     * then deletes any existing target and renames the temp file into place, so between the delete
     * and the rename the target is absent. A failed delete or rename throws IllegalStateException
     * and leaves the .tmp file behind. A null parent means a bare file name, and the temp file
     * then resolves against the working directory.
     */
    private static void writeAtomic(File path, byte[] bytes) throws Exception {
        final File parent = path.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("could not create " + parent);
        }
        final File temp = new File(parent, path.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
            out.getFD().sync();
        }
        if (path.isFile() && !path.delete()) {
            throw new IllegalStateException("could not replace " + path);
        }
        if (!temp.renameTo(path)) {
            throw new IllegalStateException("could not publish " + path);
        }
    }

    private NelkanoAndroidMigrationCoordinator() {}
}
