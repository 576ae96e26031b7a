/*
 * Builds the schema-version-1 JSON document for a Gen III migration from an extracted snapshot,
 * optional diagnostics and an optional context. encode() assembles the origin, trainer, party,
 * origin-storage, return-compatibility and extraction sections. Each party and stored Pokémon goes
 * through pokemon(), which adds per-field translation statuses derived from the diagnostics' ID
 * namespace and from Gen3MoveCatalog. Null diagnostics or context are replaced by defaults rather
 * than rejected.
 */
package com.pelririo.nelkano.migration;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gen3MigrationJsonCodec {

    private Gen3MigrationJsonCodec() {}

    /**
     * Passes a null context, which always yields the national_gen3 return mode.
     */
    public static JSONObject encode(String sessionId, String romName,
            String romHash, PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics) {
        return encode(sessionId, romName, romHash, snapshot, diagnostics, null);
    }

    /**
     * snapshot must be non-null, while sessionId, romName and romHash are written as empty strings
     * when null.
     */
    public static JSONObject encode(String sessionId, String romName,
            String romHash, PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics, Gen3MigrationContext context) {
        JSONObject root = new JSONObject();
        root.put("schemaVersion", 1);
        root.put("sessionId", safe(sessionId));
        root.put("origin", new JSONObject()
                .put("system", "gba")
                .put("family", snapshot.gameFamily)
                .put("romName", safe(romName))
                .put("romHash", safe(romHash)));
        root.put("trainer", new JSONObject()
                .put("name", snapshot.trainerName)
                .put("gender", snapshot.trainerGender)
                .put("trainerId", snapshot.trainerId)
                .put("appearance", (snapshot.gameFamily.contains("emerald") ? "emerald" : "frlg")
                        + (snapshot.trainerGender == 1 ? "_female" : "_male")));

        JSONArray party = new JSONArray();
        for (PokemonGen3MigrationSnapshot.Pokemon pokemon : snapshot.party) {
            party.put(pokemon(pokemon, diagnostics));
        }
        root.put("party", party);

        JSONArray storage = new JSONArray();
        for (PokemonGen3MigrationSnapshot.StoredPokemon box : snapshot.originStorage) {
            // Stored entries reuse the party encoding, then add box and slot to that same object.
            storage.put(pokemon(box.pokemon, diagnostics)
                    .put("box", box.box)
                    .put("slot", box.slot));
        }
        root.put("originStorage", new JSONObject()
                .put("currentBox", snapshot.currentBox)
                .put("pokemon", storage));
        root.put("returnCompatibility", returnCompatibility(context));
        root.put("extraction", extraction(snapshot, diagnostics));
        return root;
    }

    /**
     * With a ROM species catalog, the target species IDs are listed; otherwise the document falls
     * back to the national Gen III range, capped at 386.
     */
    private static JSONObject returnCompatibility(Gen3MigrationContext context) {
        if (context != null && context.speciesCatalog != null) {
            JSONArray catalog = new JSONArray();
            for (String target : context.speciesCatalog.targetIds()) catalog.put(target);
            return new JSONObject().put("mode", "target_catalog").put("species", catalog);
        }
        return new JSONObject().put("mode", "national_gen3").put("maxNational", 386);
    }

    private static JSONObject pokemon(PokemonGen3MigrationSnapshot.Pokemon pokemon,
            Gen3ExtractionDiagnostics diagnostics) {
        JSONObject out = new JSONObject()
                .put("personality", pokemon.personality)
                .put("originalTrainerId", pokemon.originalTrainerId)
                .put("internalSpecies", pokemon.internalSpecies)
                .put("nationalSpecies", pokemon.nationalSpecies)
                .put("level", pokemon.level)
                .put("experience", pokemon.experience)
                .put("nickname", pokemon.nickname)
                .put("originalTrainerName", pokemon.originalTrainerName)
                .put("heldItem", pokemon.heldItem)
                .put("friendship", pokemon.friendship)
                .put("nature", pokemon.nature)
                .put("shiny", pokemon.shiny)
                .put("egg", pokemon.egg)
                .put("abilitySlot", pokemon.abilitySlot)
                .put("currentHp", pokemon.currentHp)
                .put("moves", ints(pokemon.moves))
                .put("movePp", ints(pokemon.movePp))
                .put("movePpUps", ints(pokemon.movePpUps))
                .put("ivs", ints(pokemon.ivs))
                .put("evs", ints(pokemon.evs))
                .put("stats", ints(pokemon.stats));
        out.put("sourceIds", new JSONObject()
                .put("internalSpecies", pokemon.internalSpecies)
                .put("speciesName", pokemon.sourceSpeciesName)
                .put("heldItem", pokemon.heldItem)
                .put("moves", ints(pokemon.moves)));
        // A known source species name counts as exact regardless of namespace; without one, the
        // status comes from the namespace mapping in translationStatus.
        String speciesStatus = pokemon.sourceSpeciesName.isEmpty()
                ? translationStatus(diagnostics) : "exact";
        out.put("speciesDetails", new JSONObject()
                .put("sourceId", pokemon.internalSpecies)
                .put("name", pokemon.sourceSpeciesName)
                .put("targetId", pokemon.targetSpeciesId)
                .put("translationStatus", speciesStatus));
        // One entry per move slot, including empty slots: ID 0 gets an empty name and unresolved
        // status, and targetId is empty for any ID outside the catalog.
        JSONArray moveDetails = new JSONArray();
        if (pokemon.moves != null) {
            for (int move : pokemon.moves) {
                String name = Gen3MoveCatalog.name(move);
                moveDetails.put(new JSONObject()
                        .put("sourceId", move)
                        .put("name", name)
                        .put("targetId", Gen3MoveCatalog.targetId(move))
                        .put("translationStatus", name.isEmpty()
                                ? "unresolved" : "exact"));
            }
        }
        out.put("moveDetails", moveDetails);
        // Starts from the namespace status and drops to unresolved when any positive move ID has
        // no catalog name, while zero IDs are ignored. The held item shares this status, so one
        // unknown move also marks heldItem unresolved.
        String itemAndMoveStatus = translationStatus(diagnostics);
        if (pokemon.moves != null) {
            for (int move : pokemon.moves) {
                if (move > 0 && Gen3MoveCatalog.name(move).isEmpty()) {
                    itemAndMoveStatus = "unresolved";
                    break;
                }
            }
        }
        out.put("translation", new JSONObject()
                .put("species", speciesStatus)
                .put("heldItem", itemAndMoveStatus)
                .put("moves", itemAndMoveStatus));
        return out;
    }

    private static JSONObject extraction(PokemonGen3MigrationSnapshot snapshot,
            Gen3ExtractionDiagnostics diagnostics) {
        JSONArray warnings = new JSONArray();
        if (diagnostics != null) {
            for (String warning : diagnostics.warnings) warnings.put(warning);
        }
        JSONObject capabilities = new JSONObject()
                .put("trainer", diagnostics == null || diagnostics.trainerAvailable)
                .put("party", diagnostics == null || diagnostics.partyAvailable)
                .put("storage", diagnostics != null && diagnostics.storageAvailable);
        // Null diagnostics produce offsets of -1, an empty profile ID, the snapshot's family and
        // standard_assumed labels. Otherwise the namespace is written as its lowercased enum name,
        // e.g. EXPANDED_OR_UNKNOWN becomes expanded_or_unknown.
        return new JSONObject()
                .put("profileId", diagnostics == null ? "" : diagnostics.profileId)
                .put("family", diagnostics == null ? snapshot.gameFamily
                        : diagnostics.family)
                .put("confidence", diagnostics == null ? "standard_assumed"
                        : diagnostics.confidence)
                .put("partyOffset", diagnostics == null ? -1
                        : diagnostics.partyOffset)
                .put("trainerOffset", diagnostics == null ? -1
                        : diagnostics.trainerOffset)
                .put("storageOffset", diagnostics == null ? -1
                        : diagnostics.storageOffset)
                .put("warnings", warnings)
                .put("capabilities", capabilities)
                .put("idNamespace", diagnostics == null
                        ? "standard_assumed"
                        : diagnostics.idNamespace.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A null array encodes as an empty JSON array, never as null.
     */
    private static JSONArray ints(int[] values) {
        JSONArray array = new JSONArray();
        if (values != null) for (int value : values) array.put(value);
        return array;
    }

    /**
     * Null diagnostics or STANDARD_ASSUMED map to assumed, STANDARD_GEN3 maps to exact, and
     * EXPANDED_OR_UNKNOWN maps to unresolved.
     */
    private static String translationStatus(Gen3ExtractionDiagnostics diagnostics) {
        if (diagnostics == null
                || diagnostics.idNamespace == Gen3MigrationContext.IdNamespace.STANDARD_ASSUMED) {
            return "assumed";
        }
        return diagnostics.idNamespace == Gen3MigrationContext.IdNamespace.STANDARD_GEN3
                ? "exact" : "unresolved";
    }

    private static String safe(String value) { return value == null ? "" : value; }
}
