/*
 * Checks the Gen3 RAM migration reader against images built by PokemonGen3ReturnWriter: each test
 * writes a JSON return document into a zeroed EWRAM buffer, adds trainer data or an IWRAM pointer
 * by hand where needed, then extracts and compares. The cases cover the Emerald and
 * FireRed/LeafGreen layouts, a later species with special nickname symbols, a corrupted party
 * slot, and SaveBlock2 pointers that are zero or outside EWRAM.
 */
package com.pelririo.nelkano.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PokemonGen3RamMigrationReaderTest {
    /**
     * Builds one Pokemon entry of the return document; experience is the level cubed, so level 12
     * gives the 1728 the first test expects.
     */
    private static JSONObject pokemon(long pid, int national, String nick, int level) {
        return new JSONObject()
                .put("personality", pid).put("originalTrainerId", 0x1234ABCDL)
                .put("nationalSpecies", national).put("nickname", nick).put("originalTrainerName", "Ana")
                .put("level", level).put("experience", level * level * level).put("heldItem", 13)
                .put("friendship", 70).put("abilitySlot", 1).put("currentHp", 20)
                .put("moves", new JSONArray("[33,45,0,0]")).put("movePp", new JSONArray("[35,40,0,0]"))
                .put("movePpUps", new JSONArray("[1,3,0,0]")).put("ivs", new JSONArray("[31,0,15,7,1,30]"))
                .put("evs", new JSONArray("[4,0,252,0,0,10]")).put("stats", new JSONArray("[25,12,13,14,15,16]"));
    }

    /**
     * Two party members and one boxed Pokemon; the second personality, 4000000001, is above the
     * int range, so reading it back checks it survives as an unsigned 32-bit value.
     */
    private static byte[] returnDocument() {
        return new JSONObject()
                .put("party", new JSONArray().put(pokemon(26L, 252, "Treeko", 12)).put(pokemon(4000000001L, 25, "Pika", 30)))
                .put("originStorage", new JSONObject().put("currentBox", 3)
                        .put("pokemon", new JSONArray().put(pokemon(77L, 150, "Mew", 5).put("box", 2).put("slot", 7))))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void writerImagesReadBackForEmeraldAndFireRed() throws Exception {
        for (String family : new String[] {"emerald", "frlg"}) {
            // EWRAM is 256 KiB (0x40000) and IWRAM 32 KiB (0x8000), the GBA's sizes, and both
            // start zeroed.
            byte[] ewram = new byte[0x40000];
            Gen3MigrationContext context = Gen3MigrationContext.family(family);
            PokemonGen3ReturnWriter.apply(ewram, context, returnDocument());
            // SaveBlock2 at 0x02000100: "MAY", female, id 0x0BADF00D, reached through gSaveBlock2Ptr.
            byte[] iwram = new byte[0x8000];
            // The pointer's IWRAM offset differs by family; its little-endian bytes 00 01 00 02
            // give 0x02000100, with index 2 left zero.
            int pointer = family.equals("emerald") ? 0x5D90 : 0x500C;
            iwram[pointer] = 0x00; iwram[pointer + 1] = 0x01; iwram[pointer + 3] = 0x02;
            // The name bytes end in 0xFF, where the reader stops, leaving a three-letter name.
            ewram[0x100] = (byte) 199; ewram[0x101] = (byte) 187; ewram[0x102] = (byte) 211; ewram[0x103] = (byte) 0xFF;
            // 0x108 is the gender byte and 0x10A starts the four little-endian id bytes, all
            // relative to EWRAM's base 0x02000000.
            ewram[0x108] = 1;
            ewram[0x10A] = 0x0D; ewram[0x10B] = (byte) 0xF0; ewram[0x10C] = (byte) 0xAD; ewram[0x10D] = 0x0B;

            PokemonGen3RamMigrationReader.Extraction extraction = PokemonGen3RamMigrationReader.extract(ewram, iwram, context);
            PokemonGen3MigrationSnapshot snapshot = extraction.snapshot;
            // The family string labels a failure with the layout that broke.
            assertEquals(family, 2, snapshot.party.size());
            PokemonGen3MigrationSnapshot.Pokemon first = snapshot.party.get(0);
            assertEquals(26L, first.personality);
            assertEquals(0x1234ABCDL, first.originalTrainerId);
            // Internal and national numbers differ here (277 against 252), so the reader converts
            // between them rather than copying one.
            assertEquals(277, first.internalSpecies);
            assertEquals(252, first.nationalSpecies);
            assertEquals("Treeko", first.nickname);
            assertEquals("Ana", first.originalTrainerName);
            assertEquals(12, first.level);
            assertEquals(1728L, first.experience);
            assertEquals(13, first.heldItem);
            assertEquals(70, first.friendship);
            assertEquals(1, first.abilitySlot);
            assertEquals(20, first.currentHp);
            assertArrayEquals(new int[] {33, 45, 0, 0}, first.moves);
            assertArrayEquals(new int[] {35, 40, 0, 0}, first.movePp);
            assertArrayEquals(new int[] {1, 3, 0, 0}, first.movePpUps);
            assertArrayEquals(new int[] {31, 0, 15, 7, 1, 30}, first.ivs);
            assertArrayEquals(new int[] {4, 0, 252, 0, 0, 10}, first.evs);
            assertArrayEquals(new int[] {25, 12, 13, 14, 15, 16}, first.stats);
            assertEquals(4000000001L, snapshot.party.get(1).personality);
            assertEquals(25, snapshot.party.get(1).nationalSpecies);

            assertEquals(3, snapshot.currentBox);
            assertEquals(1, snapshot.originStorage.size());
            assertEquals(2, snapshot.originStorage.get(0).box);
            assertEquals(7, snapshot.originStorage.get(0).slot);
            assertEquals("Mew", snapshot.originStorage.get(0).pokemon.nickname);
            assertEquals(150, snapshot.originStorage.get(0).pokemon.nationalSpecies);
            assertEquals(5, snapshot.originStorage.get(0).pokemon.level);

            assertEquals("MAY", snapshot.trainerName);
            assertEquals(1, snapshot.trainerGender);
            assertEquals(0x0BADF00DL, snapshot.trainerId);
            Gen3ExtractionDiagnostics diagnostics = extraction.diagnostics;
            // Diagnostics say where each block was found; party and storage come from the first
            // candidate offset in the layout.
            assertEquals(context.layout.partyOffsets[0], diagnostics.partyOffset);
            assertEquals(context.layout.storageOffsets[0], diagnostics.storageOffset);
            assertEquals(0x100, diagnostics.trainerOffset);
            assertTrue(diagnostics.trainerAvailable && diagnostics.partyAvailable && diagnostics.storageAvailable);
        }
    }

    @Test
    public void laterHoennSpeciesAndNameSymbolsComeBackAsTheGameWritesThem() throws Exception {
        byte[] ewram = new byte[0x40000];
        Gen3MigrationContext context = Gen3MigrationContext.family("emerald");
        // A later Hoenn species, whose internal number 392 lies far from its national 280, and a
        // nickname with the male, female and right-quote symbols, which must round-trip through
        // the game's own character encoding.
        PokemonGen3ReturnWriter.apply(ewram, context, new JSONObject()
                .put("party", new JSONArray().put(pokemon(26L, 280, "Ral-ts\u2642\u2640\u2019", 5)))
                .toString().getBytes(StandardCharsets.UTF_8));
        PokemonGen3MigrationSnapshot.Pokemon ralts =
                PokemonGen3RamMigrationReader.extract(ewram, new byte[0x8000], context).snapshot.party.get(0);
        assertEquals(392, ralts.internalSpecies);
        assertEquals(280, ralts.nationalSpecies);
        assertEquals("Ral-ts\u2642\u2640\u2019", ralts.nickname);
        // "Has species" is set, as the game sets it for every Pokemon.
        assertEquals(2, ewram[context.layout.partyOffsets[0] + 19]);
    }

    @Test
    public void badChecksumIsSkippedAndReportedAndEmptyIwramOrAPointerPastEwramLeavesTrainerUnavailable() throws Exception {
        byte[] ewram = new byte[0x40000];
        Gen3MigrationContext context = Gen3MigrationContext.family("emerald");
        PokemonGen3ReturnWriter.apply(ewram, context, returnDocument());
        // Flipping bits in a byte 40 bytes into the second 100-byte party slot breaks that slot's
        // checksum, so only the first Pokemon survives.
        ewram[context.layout.partyOffsets[0] + 100 + 40] ^= 0x55;

        PokemonGen3RamMigrationReader.Extraction extraction =
                PokemonGen3RamMigrationReader.extract(ewram, new byte[0x8000], context);
        assertEquals(1, extraction.snapshot.party.size());
        assertEquals(26L, extraction.snapshot.party.get(0).personality);
        assertTrue(extraction.diagnostics.warnings.toString(),
                extraction.diagnostics.warnings.contains("party slot 2: checksum mismatch, skipped"));
        assertFalse(extraction.diagnostics.trainerAvailable);
        // With no usable SaveBlock2 the extraction still succeeds, reporting offset -1 and a
        // placeholder name.
        assertEquals(-1, extraction.diagnostics.trainerOffset);
        assertEquals("Trainer", extraction.snapshot.trainerName);

        // A SaveBlock2 pointer of 0x90000000, far past EWRAM, is skipped like a missing one.
        byte[] iwram = new byte[0x8000];
        // Setting only the high byte of the little-endian pointer at 0x5D90 makes it 0x90000000.
        iwram[0x5D93] = (byte) 0x90;
        assertFalse(PokemonGen3RamMigrationReader.extract(ewram, iwram, context).diagnostics.trainerAvailable);
    }
}
