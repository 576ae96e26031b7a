/*
 * Holds the trainer, party and boxed Pokémon read from a Gen 3 save as value objects. Constructors
 * normalize their input: nulls become empty strings or lists, 32-bit identifiers are masked to
 * unsigned ranges, and per-Pokémon arrays are copied to fixed lengths, so readers can index them
 * without size checks. Incoming lists are copied into unmodifiable lists. The shorter constructors
 * supply default stats, species names or storage and delegate to the full ones.
 */
package com.pelririo.nelkano.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Valor inmutable con los datos extraídos de una partida Gen 3. */
public final class PokemonGen3MigrationSnapshot {
    /**
     * One Pokémon's decoded fields; species is carried as both an internal and a national index,
     * plus an optional source name and target id.
     */
    public static final class Pokemon {
        public final long personality;
        public final long originalTrainerId;
        public final int nationalSpecies;
        public final int internalSpecies;
        public final String sourceSpeciesName;
        public final String targetSpeciesId;
        public final int level;
        public final long experience;
        public final String nickname;
        public final String originalTrainerName;
        public final int heldItem;
        public final int friendship;
        public final int nature;
        public final boolean shiny;
        public final boolean egg;
        public final int abilitySlot;
        public final int currentHp;
        /**
         * After construction these arrays have fixed lengths: four for move data, six for IVs, EVs
         * and stats.
         */
        public final int[] moves;
        public final int[] movePp;
        public final int[] movePpUps;
        public final int[] ivs;
        public final int[] evs;
        public final int[] stats;

        /**
         * Stats default to six zeros and species names to empty strings; the parameter order puts
         * internalSpecies before nationalSpecies, unlike the field order, so swapped arguments
         * still compile.
         */
        Pokemon(long personality, long originalTrainerId,
                int internalSpecies, int nationalSpecies,
                int level, long experience,
                String nickname, String originalTrainerName, int heldItem,
                int friendship, int nature, boolean shiny,
                boolean egg, int abilitySlot, int currentHp, int[] moves,
                int[] movePp, int[] movePpUps, int[] ivs, int[] evs) {
            this(personality, originalTrainerId, internalSpecies,
                    nationalSpecies, level, experience, nickname,
                    originalTrainerName, heldItem, friendship, nature, shiny,
                    egg, abilitySlot, currentHp, moves, movePp, movePpUps,
                    ivs, evs, new int[6], "", "");
        }

        /**
         * Same as the full constructor, with an empty source name and target id.
         */
        Pokemon(long personality, long originalTrainerId,
                int internalSpecies, int nationalSpecies,
                int level, long experience,
                String nickname, String originalTrainerName, int heldItem,
                int friendship, int nature, boolean shiny,
                boolean egg, int abilitySlot, int currentHp, int[] moves,
                int[] movePp, int[] movePpUps, int[] ivs, int[] evs,
                int[] stats) {
            this(personality, originalTrainerId, internalSpecies,
                    nationalSpecies, level, experience, nickname,
                    originalTrainerName, heldItem, friendship, nature, shiny,
                    egg, abilitySlot, currentHp, moves, movePp, movePpUps,
                    ivs, evs, stats, "", "");
        }

        Pokemon(long personality, long originalTrainerId,
                int internalSpecies, int nationalSpecies,
                int level, long experience,
                String nickname, String originalTrainerName, int heldItem,
                int friendship, int nature, boolean shiny,
                boolean egg, int abilitySlot, int currentHp, int[] moves,
                int[] movePp, int[] movePpUps, int[] ivs, int[] evs,
                int[] stats, String sourceSpeciesName,
                String targetSpeciesId) {
            // Masking keeps the low 32 bits as a non-negative long; e.g. an int -1 widened to long
            // becomes 4294967295.
            this.personality = personality & 0xFFFFFFFFL;
            this.originalTrainerId = originalTrainerId & 0xFFFFFFFFL;
            this.nationalSpecies = nationalSpecies;
            this.internalSpecies = internalSpecies;
            this.sourceSpeciesName = sourceSpeciesName == null ? "" :
                    sourceSpeciesName;
            this.targetSpeciesId = targetSpeciesId == null ? "" :
                    targetSpeciesId;
            this.level = level;
            this.experience = experience & 0xFFFFFFFFL;
            this.nickname = nickname == null ? "" : nickname;
            this.originalTrainerName = originalTrainerName == null ? "" :
                    originalTrainerName;
            this.heldItem = heldItem;
            this.friendship = friendship;
            this.nature = nature;
            this.shiny = shiny;
            this.egg = egg;
            this.abilitySlot = abilitySlot;
            this.currentHp = currentHp;
            this.moves = copy(moves, 4);
            this.movePp = copy(movePp, 4);
            this.movePpUps = copy(movePpUps, 4);
            this.ivs = copy(ivs, 6);
            this.evs = copy(evs, 6);
            this.stats = copy(stats, 6);
        }

        /**
         * Returns a new array of exactly size entries: longer input is cut, shorter input is
         * zero-padded, and null gives all zeros; e.g. moves {33, 45} become {33, 45, 0, 0}.
         */
        private static int[] copy(int[] value, int size) {
            int[] copy = new int[size];
            if (value != null) {
                System.arraycopy(value, 0, copy, 0, Math.min(size, value.length));
            }
            return copy;
        }
    }

    /**
     * A boxed Pokémon with its box and slot stored as given; no range checks are applied.
     */
    public static final class StoredPokemon {
        public final int box;
        public final int slot;
        public final Pokemon pokemon;

        StoredPokemon(int box, int slot, Pokemon pokemon) {
            this.box = box;
            this.slot = slot;
            this.pokemon = pokemon;
        }
    }

    public final String gameFamily;
    public final String trainerName;
    public final int trainerGender;
    public final long trainerId;
    public final List<Pokemon> party;
    public final int currentBox;
    public final List<StoredPokemon> originStorage;

    /**
     * Uses box 0 and no stored Pokémon.
     */
    public PokemonGen3MigrationSnapshot(String gameFamily, String trainerName,
            int trainerGender, long trainerId, List<Pokemon> party) {
        this(gameFamily, trainerName, trainerGender, trainerId, party,
                0, Collections.<StoredPokemon>emptyList());
    }

    public PokemonGen3MigrationSnapshot(String gameFamily, String trainerName,
            int trainerGender, long trainerId, List<Pokemon> party,
            int currentBox, List<StoredPokemon> originStorage) {
        this.gameFamily = gameFamily == null ? "" : gameFamily;
        // A null or empty trainer name becomes "Trainer", and any gender other than 1 becomes 0.
        this.trainerName = trainerName == null || trainerName.isEmpty() ?
                "Trainer" : trainerName;
        this.trainerGender = trainerGender == 1 ? 1 : 0;
        // Masked to 32 bits like the Pokémon identifiers.
        this.trainerId = trainerId & 0xFFFFFFFFL;
        // Lists are copied before wrapping, so later changes to the caller's list do not show
        // here; the Pokemon objects themselves are shared.
        this.party = Collections.unmodifiableList(new ArrayList<Pokemon>(
                party == null ? Collections.<Pokemon>emptyList() : party));
        // Negative box numbers clamp to 0.
        this.currentBox = Math.max(0, currentBox);
        this.originStorage = Collections.unmodifiableList(
                new ArrayList<StoredPokemon>(originStorage == null ?
                        Collections.<StoredPokemon>emptyList() :
                        originStorage));
    }

    /**
     * Checks only that the party has at most six members, so an empty party passes.
     */
    public boolean valid() {
        return party.size() <= 6;
    }
}
