/*
 * Builds the return trip from the RPG Maker side back to the emulator. It finds the JSON the RPG
 * Maker side leaves behind, chooses a target context, and asks the shared migration service to
 * write a new save state beside the original source state. prepare looks for the return file first
 * in the RPG Maker root and then in its Save folder, and throws IOException if neither exists.
 */
package com.pelririo.nelkanoandroid.migration;

import com.pelririo.nelkano.gen3.Gen3Profiles;
import com.pelririo.nelkano.migration.Gen3MigrationContext;
import com.pelririo.nelkano.migration.NelkanoMigrationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class NelkanoAndroidReturnCoordinator {
    public static final class PreparedReturn {
        public final File stateFile;
        public final NelkanoMigrationService.ReturnResult result;

        private PreparedReturn(
                File stateFile, NelkanoMigrationService.ReturnResult result
        ) {
            this.stateFile = stateFile;
            this.result = result;
        }
    }

    public static PreparedReturn prepare(
            File rpgMakerDir, File sourceState, String outputFamily
    ) throws IOException {
        return prepare(rpgMakerDir, sourceState, outputFamily, null);
    }

    /**
     * Output always goes to source-returned.gbastate in the same folder as sourceState, so
     * repeated calls target the same path, and the original state file keeps its name.
     */
    public static PreparedReturn prepare(
            File rpgMakerDir, File sourceState, String outputFamily,
            File declaredRomFile
    ) throws IOException {
        File returnFile = new File(rpgMakerDir, "nelkano_return.json");
        if (!returnFile.isFile()) {
            returnFile = new File(rpgMakerDir, "Save/nelkano_return.json");
        }
        if (!returnFile.isFile()) {
            throw new IOException("RPG Maker aun no ha generado Save/nelkano_return.json");
        }
        final File output = new File(
                sourceState.getParentFile(), "source-returned.gbastate"
        );
        final Gen3MigrationContext target = targetContext(
                declaredRomFile, outputFamily
        );
        final NelkanoMigrationService.ReturnResult result =
                NelkanoMigrationService.exportToGbaState(
                        sourceState.toPath(), returnFile.toPath(), output.toPath(),
                        target
                );
        return new PreparedReturn(output, result);
    }

    private static Gen3MigrationContext targetContext(
            File declaredRomFile, String outputFamily
    ) throws IOException {
        // Falls back to the family context when no usable ROM is given: missing, not a file,
        // empty, or larger than 64 MiB (67,108,864 bytes). A ROM of exactly 64 MiB is still read.
        if (declaredRomFile == null || !declaredRomFile.isFile()
                || declaredRomFile.length() <= 0L
                || declaredRomFile.length() > 64L * 1024L * 1024L) {
            return Gen3MigrationContext.family(outputFamily);
        }
        // The whole ROM is loaded into memory, and its SHA-256 and bytes are passed along with the
        // profile resolved from them.
        final byte[] bytes = Files.readAllBytes(declaredRomFile.toPath());
        final String sha256 = sha256(bytes);
        return Gen3MigrationContext.profile(Gen3Profiles.DEFAULT.resolve(bytes, sha256), sha256, bytes);
    }

    private static String sha256(byte[] bytes) throws IOException {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            final StringBuilder value = new StringBuilder(digest.length * 2);
            // Masking with 0xff maps each byte to 0 through 255, so every byte gives two lowercase
            // hex digits, 64 characters in all; for example, byte -1 becomes "ff".
            for (byte item : digest) value.append(String.format("%02x", item & 0xff));
            return value.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 no disponible", error);
        }
    }

    private NelkanoAndroidReturnCoordinator() {}
}
