/*
 * Moves Gen 3 data into and out of GBA save states. Importing runs
 * PokemonGen3RamMigrationReader.extract and rejects results without a valid snapshot. Exporting
 * validates a JSON return document, writes it into a copy of the state's EWRAM through
 * PokemonGen3ReturnWriter, and rebuilds the state bytes with GbaStateMemorySnapshot.withMemory.
 * Each overload taking a family string converts it with Gen3MigrationContext.family and delegates,
 * and the Path export reads both inputs and writes through a sibling .tmp file. Problems detected
 * here, and writer failures, are raised as MigrationException with Spanish messages.
 */
package com.pelririo.nelkano.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Imports Gen 3 data from GBA states and writes return documents back into them. */
public final class NelkanoMigrationService {
    public static final class ImportResult {
        public final PokemonGen3MigrationSnapshot snapshot;
        public final Gen3ExtractionDiagnostics diagnostics;
        private ImportResult(PokemonGen3MigrationSnapshot snapshot,
                Gen3ExtractionDiagnostics diagnostics) {
            this.snapshot = snapshot;
            this.diagnostics = diagnostics;
        }
    }

    /**
     * State bytes after writing, plus the party and storage counts reported by the writer.
     */
    public static final class ReturnResult {
        public final byte[] state;
        public final int partyWritten;
        public final int storageWritten;
        private ReturnResult(byte[] state, int partyWritten, int storageWritten) {
            this.state = state;
            this.partyWritten = partyWritten;
            this.storageWritten = storageWritten;
        }
    }

    /**
     * Being an IllegalArgumentException, it is unchecked and needs no throws clause.
     */
    public static final class MigrationException extends IllegalArgumentException {
        public MigrationException(String message) { super(message); }
        public MigrationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private NelkanoMigrationService() {}

    public static ImportResult importFromGba(byte[] state, byte[] rom,
            String gameFamily) {
        return importFromGba(state, rom, Gen3MigrationContext.family(gameFamily));
    }

    public static ImportResult importFromGba(byte[] state, byte[] rom,
            Gen3MigrationContext context) {
        PokemonGen3RamMigrationReader.Extraction extraction =
                PokemonGen3RamMigrationReader.extract(state, rom, context);
        // A null extraction and a null snapshot are treated alike.
        PokemonGen3MigrationSnapshot snapshot =
                extraction == null ? null : extraction.snapshot;
        // valid() passes when the party has at most six entries.
        if (snapshot == null || !snapshot.valid()) {
            throw new MigrationException("No se pudo reconocer el layout Gen 3");
        }
        return new ImportResult(snapshot, extraction.diagnostics);
    }

    public static ReturnResult exportToGbaState(byte[] state,
            String gameFamily, byte[] returnJson) {
        return exportToGbaState(
                state, Gen3MigrationContext.family(gameFamily), returnJson);
    }

    public static ReturnResult exportToGbaState(byte[] state,
            Gen3MigrationContext context, byte[] returnJson) {
        // Validation runs before the state is parsed, so a bad document fails without reading the
        // state.
        validateReturnDocument(returnJson);
        GbaStateMemorySnapshot snapshot = GbaStateMemorySnapshot.parse(state);
        // The writer edits a clone, so the parsed snapshot stays unchanged, and if the writer
        // throws, no output is built.
        byte[] ewram = snapshot.ewram.clone();
        PokemonGen3ReturnWriter.Result result;
        try {
            result = PokemonGen3ReturnWriter.apply(ewram, context, returnJson);
        } catch (RuntimeException e) {
            throw new MigrationException(
                    "JSON de retorno invalido: " + e.getMessage(), e);
        }
        // IWRAM is passed through as parsed; only the EWRAM copy has been edited.
        byte[] output = GbaStateMemorySnapshot.withMemory(
                state, ewram, snapshot.iwram);
        return new ReturnResult(
                output, result.partyWritten, result.storageWritten);
    }

    public static ReturnResult exportToGbaState(Path statePath,
            Path returnJson, Path outputState, String gameFamily)
            throws IOException {
        return exportToGbaState(statePath, returnJson, outputState,
                Gen3MigrationContext.family(gameFamily));
    }

    public static ReturnResult exportToGbaState(Path statePath, Path returnJson,
            Path outputState, Gen3MigrationContext context) throws IOException {
        ReturnResult result = exportToGbaState(Files.readAllBytes(statePath),
                context, Files.readAllBytes(returnJson));
        // The temp file sits beside the output, e.g. save.ss0 becomes save.ss0.tmp, so the move
        // stays within one directory.
        Path temp = outputState.resolveSibling(
                outputState.getFileName() + ".tmp");
        Files.write(temp, result.state);
        try {
            // An atomic replace means readers see either the old or the new file; where this is
            // unsupported, a plain replacing move is used instead.
            Files.move(temp, outputState,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, outputState,
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return result;
    }

    /**
     * Checks only the shape the export needs: schemaVersion of at least 2 (a missing value counts
     * as -1), a party array of 1 to 6 entries, and each entry an object with a positive
     * nationalSpecies or a non-empty speciesDetails.targetId.
     */
    public static void validateReturnDocument(byte[] data) {
        if (data == null || data.length == 0) {
            throw new MigrationException("Falta el documento de retorno");
        }
        try {
            // Parse errors from org.json become MigrationException; the MigrationExceptions thrown
            // inside this try are not JSONExceptions, so they pass through unchanged.
            JSONObject document = new JSONObject(
                    new String(data, StandardCharsets.UTF_8));
            if (document.optInt("schemaVersion", -1) < 2) {
                throw new MigrationException("Version de retorno no compatible");
            }
            JSONArray party = document.optJSONArray("party");
            if (party == null || party.length() == 0 ||
                    party.length() > 6) {
                throw new MigrationException(
                        "La party de retorno debe tener entre 1 y 6 Pokemon");
            }
            for (int i = 0; i < party.length(); i++) {
                JSONObject pokemon = party.optJSONObject(i);
                JSONObject resolved = pokemon == null ? null :
                        pokemon.optJSONObject("speciesDetails");
                // E.g. {"nationalSpecies":0,"speciesDetails":{"targetId":"PIKACHU"}} passes, while
                // {"nationalSpecies":0} fails with its slot index.
                if (pokemon == null || (
                        pokemon.optInt("nationalSpecies", 0) <= 0 &&
                        (resolved == null ||
                                resolved.optString("targetId", "").isEmpty()))) {
                    throw new MigrationException(
                            "Pokemon invalido en la party, slot " + i);
                }
            }
        } catch (JSONException e) {
            throw new MigrationException("JSON de retorno mal formado", e);
        }
    }
}
