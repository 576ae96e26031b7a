/*
 * Finds the Pokemon Nelkano project and prepares its launch by migrating data out of a running GBA
 * game. prepare reads the ROM file, then, under the caller's native lock, imports a migration
 * snapshot from emulator memory, resolves overworld, battle front and battle back trainer sprites,
 * and saves an emulator state. After releasing the lock it rejects an invalid snapshot and hands
 * everything to NelkanoAndroidMigrationCoordinator, whose prepared session supplies the state file
 * and party size returned in PreparedLaunch. The sprite helpers return null rather than failing
 * when inputs are missing or the profile is unsupported.
 */
package com.pelririo.nelkanoandroid;

import com.pelririo.nelkano.gen3.graphics.Gen3PlayerVisualResolver;
import com.pelririo.nelkano.gen3.graphics.Gen3PlayerVisualResult;
import com.pelririo.nelkano.gen3.graphics.Gen3TrainerBackResolver;
import com.pelririo.nelkano.gen3.graphics.Gen3TrainerBackResult;
import com.pelririo.nelkano.gen3.graphics.Gen3TrainerFrontResolver;
import com.pelririo.nelkano.gen3.graphics.Gen3TrainerFrontResult;
import com.pelririo.nelkano.gen3.graphics.Gen3VisualContext;
import com.pelririo.nelkano.gen3.graphics.Gen3VisualVariant;
import com.pelririo.nelkano.gen3.presence.Gen3PresenceController;
import com.pelririo.nelkano.gen3.presence.PokemonGen3PresenceState;
import com.pelririo.nelkano.migration.Gen3ExtractionDiagnostics;
import com.pelririo.nelkano.migration.Gen3MigrationContext;
import com.pelririo.nelkano.migration.NelkanoMigrationService;
import com.pelririo.nelkano.migration.PokemonGen3MigrationSnapshot;
import com.pelririo.nelkanoandroid.migration.NelkanoAndroidMemoryAdapter;
import com.pelririo.nelkanoandroid.migration.NelkanoAndroidMigrationCoordinator;
import com.pelririo.nelkanoandroid.migration.NelkanoBattleTrainerBackSprite;
import com.pelririo.nelkanoandroid.migration.NelkanoBattleTrainerSprite;
import com.pelririo.nelkanoandroid.migration.NelkanoOriginSprite;
import com.pelririo.nelkanoandroid.pokemon.gen3.GbaMemorySource;
import com.pelririo.nelkanoandroid.pokemon.gen3.PokemonGen3OnlineProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Locale;

public final class PokemonNelkanoLaunchCoordinator {
    /**
     * Result of prepare; family is the expected profile's presence game, or empty but never null.
     */
    public static final class PreparedLaunch {
        public final String family;
        public final File sourceState;
        public final int partySize;

        PreparedLaunch(String family, File sourceState, int partySize) {
            this.family = family == null ? "" : family;
            this.sourceState = sourceState;
            this.partySize = partySize;
        }
    }

    /**
     * Prefers the entry recognised as Pokemon Nelkano; otherwise returns the only RPG Maker entry,
     * or null when there are none or several. For example, [A, B matching] gives B, [A] gives A,
     * and [A, C] with no match gives null.
     */
    public RomEntry findProject(List<RomEntry> entries) {
        if (entries == null) return null;
        int projects = 0;
        RomEntry first = null;
        for (RomEntry entry : entries) {
            if (entry == null || entry.type != RomType.RPG_MAKER) continue;
            projects++;
            if (first == null) first = entry;
            if (PokemonNelkanoGame.matches(entry)) return entry;
        }
        return projects == 1 ? first : null;
    }

    public PreparedLaunch prepare(
            Object nativeLock,
            long emulatorHandle,
            PokemonGen3OnlineProfile expectedProfile,
            File gbaDir,
            RomEntry entry,
            File library,
            String trainerName,
            String trainerId
    ) throws Exception {
        final String family = expectedProfile == null
                ? ""
                : expectedProfile.family.presenceGame;
        // Null when the file is missing, empty or over 64 MiB; the three sprite helpers then
        // return null.
        final byte[] romImage = readFile(library);
        final Gen3MigrationContext context =
                Gen3MigrationContext.profile(expectedProfile == null
                        ? null : expectedProfile.coreProfile, trainerId, romImage);
        final PokemonGen3MigrationSnapshot snapshot;
        final Gen3ExtractionDiagnostics diagnostics;
        final NelkanoOriginSprite originSprite;
        final NelkanoBattleTrainerSprite battleSprite;
        final NelkanoBattleTrainerBackSprite battleBackSprite;
        final byte[] sourceState;
        // Every emulator read, the saved state included, happens inside one lock, so all of them
        // see the same emulator moment as long as other native callers synchronise on the same
        // object.
        synchronized (nativeLock) {
            final NelkanoMigrationService.ImportResult importResult =
                    NelkanoAndroidMemoryAdapter.importFromGba(
                            emulatorHandle, context);
            snapshot = importResult.snapshot;
            diagnostics = importResult.diagnostics;
            originSprite = extractOriginSprite(
                    emulatorHandle, expectedProfile, romImage);
            battleSprite = extractBattleSprite(
                    expectedProfile, snapshot, romImage, trainerName);
            battleBackSprite = extractBattleBackSprite(
                    expectedProfile, snapshot, romImage, trainerName);
            sourceState = GbaNative.saveState(emulatorHandle);
        }
        // Checked only after the lock is released, so sprites and state have already been captured
        // when an invalid snapshot aborts the launch.
        if (snapshot == null || !snapshot.valid()) {
            throw new IllegalStateException("invalid GBA migration snapshot");
        }
        // Hex milliseconds plus hex snapshot hash: milliseconds 255 and hash 16 give "ff-10".
        final String importId = Long.toHexString(System.currentTimeMillis()) + "-"
                + Integer.toHexString(snapshot.hashCode());
        final NelkanoAndroidMigrationCoordinator.PreparedSession session =
                NelkanoAndroidMigrationCoordinator.prepareImport(
                        gbaDir, new File(entry.path), importId,
                        trainerName, trainerId, snapshot, diagnostics,
                        originSprite, battleSprite, battleBackSprite, context, sourceState);
        return new PreparedLaunch(family, session.sourceState,
                session.partySize);
    }

    private static NelkanoBattleTrainerSprite extractBattleSprite(
            PokemonGen3OnlineProfile expected,
            PokemonGen3MigrationSnapshot snapshot,
            byte[] rom,
            String trainerName
    ) {
        if (expected == null || snapshot == null || rom == null) return null;
        // Label and trainer name are joined and lowercased so "team rocket" is detected in either,
        // with or without the space; for that case no front sprite is produced.
        final String context = (expected.label + ' ' + (trainerName == null
                ? "" : trainerName)).toLowerCase(Locale.ROOT);
        if (context.contains("team rocket")
                || context.contains("teamrocket")) {
            return null;
        }
        // Only isEmerald and isFrLg profiles resolve a front sprite, using a context built from
        // the profile and ROM hash rather than the trainer-id context used for migration.
        if (!expected.isEmerald() && !expected.isFrLg()) return null;
        final Gen3TrainerFrontResult result =
                new Gen3TrainerFrontResolver().resolve(
                        rom,
                        Gen3MigrationContext.profile(
                                expected.coreProfile, expected.romHash),
                        snapshot.trainerGender);
        return result.valid()
                ? NelkanoBattleTrainerSprite.fromVisual(result.visual)
                : null;
    }

    private static NelkanoBattleTrainerBackSprite extractBattleBackSprite(
            PokemonGen3OnlineProfile expected,
            PokemonGen3MigrationSnapshot snapshot,
            byte[] rom,
            String trainerName
    ) {
        if (expected == null || snapshot == null || rom == null) return null;
        if (!expected.isEmerald() && !expected.isFrLg()) return null;
        final String context = (expected.label + ' ' + (trainerName == null
                ? "" : trainerName)).toLowerCase(Locale.ROOT);
        // Unlike the front sprite, Team Rocket still gets a back sprite, resolved with gender 0
        // instead of the snapshot's trainer gender.
        final int gender =
                context.contains("team rocket")
                        || context.contains("teamrocket")
                        ? 0 : snapshot.trainerGender;
        final Gen3TrainerBackResult result =
                new Gen3TrainerBackResolver().resolve(
                        rom,
                        Gen3MigrationContext.profile(
                                expected.coreProfile, expected.romHash),
                        gender);
        return result.valid()
                ? NelkanoBattleTrainerBackSprite.fromVisual(result.visual)
                : null;
    }

    private static byte[] readFile(File file) throws Exception {
        // The 64 MiB cap keeps the length within int range for the buffer's initial size.
        if (file == null || !file.isFile()
                || file.length() <= 0L
                || file.length() > 64L * 1024L * 1024L) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream(
                     (int) file.length())) {
            final byte[] chunk = new byte[65536];
            // Reads 64 KiB chunks until end of stream and skips zero-byte reads; the result holds
            // whatever was read, even if the file's size has changed.
            for (int read; (read = in.read(chunk)) >= 0;) {
                if (read > 0) out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static NelkanoOriginSprite extractOriginSprite(
            long emulatorHandle,
            PokemonGen3OnlineProfile expected,
            byte[] rom
    ) {
        // A zero handle, a missing profile or a missing ROM yields no sprite without touching the
        // emulator.
        if (emulatorHandle == 0L || expected == null || rom == null) {
            return null;
        }
        // The player visual is resolved only if this presence state is valid.
        final PokemonGen3PresenceState presence =
                new Gen3PresenceController().read(
                        expected.coreProfile,
                        new GbaMemorySource(emulatorHandle),
                        System.currentTimeMillis());
        if (presence == null || !presence.valid) return null;
        // The resolver gets the ROM, EWRAM, work RAM, the current ARGB frame, the presence state
        // and an on-foot visual context keyed by ROM hash and profile id.
        final Gen3PlayerVisualResult result =
                new Gen3PlayerVisualResolver().resolve(
                        rom,
                        NelkanoAndroidMemoryAdapter.readEwram(emulatorHandle),
                        // 32 KiB of internal work RAM at 0x03000000
                        GbaNative.readMemory(
                                emulatorHandle,
                                0x03000000,
                                0x8000),
                        GbaFrameReader.frameArgb(emulatorHandle),
                        240,
                        160,
                        presence,
                        new Gen3VisualContext(
                                expected.romHash,
                                expected.profileId,
                                expected.family.presenceGame,
                                Gen3VisualVariant.ON_FOOT));
        // An unresolved visual gives null rather than an exception.
        return result.valid()
                ? NelkanoOriginSprite.fromPlayerVisual(result.visual)
                : null;
    }
}
