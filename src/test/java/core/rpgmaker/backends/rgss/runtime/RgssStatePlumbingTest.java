/*
 * Exercises the pieces a checkpoint relies on. The input journal merges equal consecutive frames
 * into runs, and the checkpoint format bundles a checkpoint blob with those runs, audio state, a
 * save-folder copy and boot files. Frame hashes, the script source normalizer and the conversion
 * of event commands to summaries and back are tested separately. In the checkpoint test, the
 * inputs snapshot and the stable save copy have to exist before capture is called, and read
 * unpacks its files back into the same work folder.
 */
package core.rpgmaker.backends.rgss.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;
import core.rpgmaker.backends.rgss.ruby.RgssRubyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RgssStatePlumbingTest {
    /**
     * IDLE presses nothing, and RIGHT holds input 6 in its first set. Reusing these equal
     * snapshots is what lets the journal merge frames into runs.
     */
    private static final RgssInputSnapshot IDLE = new RgssInputSnapshot(Set.of(), Set.of(), Set.of(), "");
    private static final RgssInputSnapshot RIGHT = new RgssInputSnapshot(Set.of(6), Set.of(), Set.of(), "");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void checkpointRoundTripKeepsInputsAudioAndFiles() throws Exception {
        Path work = temp.newFolder("work").toPath();
        // Save and iseq sit outside work, so the capture has to carry their files itself.
        Path save = Files.createDirectories(temp.getRoot().toPath().resolve("Save"));
        Files.writeString(save.resolve("Save1.rxdata"), "slot");
        Path boot = Files.createDirectories(temp.getRoot().toPath().resolve("iseq/ab"));
        Files.writeString(boot.resolve("abcd.bin"), "iseq");
        RgssAudioPlaybackState audio = new RgssAudioPlaybackState();
        // After playing music and an ambient sound, fading the ambient sound leaves only the music
        // to resume, and that is all the read-back audio holds.
        audio.apply(List.of(
                new RgssAudioCommand(RgssAudioCommand.Kind.PLAY_BGM, new RgssAudioFileSummary("Town", 90, 100)),
                new RgssAudioCommand(RgssAudioCommand.Kind.PLAY_BGS, new RgssAudioFileSummary("Rain", 80, 100)),
                new RgssAudioCommand(RgssAudioCommand.Kind.FADE_BGS, null, 500)));
        // Three appends become two runs: IDLE once, then RIGHT twice.
        RgssInputJournal.Snapshot inputs;
        try (RgssInputJournal journal = new RgssInputJournal(work)) {
            journal.append(IDLE);
            journal.append(RIGHT);
            journal.append(RIGHT);
            inputs = journal.snapshot();
        }
        // snapshot copies the save folder into work under the given prefix. The capture takes that
        // copy, and the copy is gone once the capture closes, as the next assertion checks.
        Path stableSave = RgssStateFiles.snapshot(save, work, "capture-");
        // A frame two pixels wide and one high gives a small hash to carry through the format.
        byte[] hash = RgssStateHashes.frame(2, 1, new int[] {1, 2});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Of the numbers passed, 10, 99 and 13 come back as the base frame, the session seed and
        // the target frame.
        try (RgssRuntimeStateCapture capture = RgssCheckpointStateFormat.capture(new byte[] {7, 7}, 10, 99L, inputs,
                stableSave, audio, "project", "v|arch|host", "Scene_Map", 13, 2, 1, hash,
                temp.getRoot().toPath().resolve("iseq"), List.of(boot.resolve("abcd.bin")))) {
            capture.writeTo(bytes);
        }
        assertFalse(Files.exists(stableSave));

        // read unpacks into work, and the extracted save and boot folders are read inside this
        // block, before StateData closes.
        try (RgssCheckpointStateFormat.StateData state =
                     RgssCheckpointStateFormat.read(new ByteArrayInputStream(bytes.toByteArray()), work)) {
            assertEquals(10, state.baseFrame());
            assertEquals(13, state.targetFrame());
            assertEquals(99L, state.sessionSeed());
            assertArrayEquals(new byte[] {7, 7}, state.checkpoint());
            assertEquals(List.of(new RgssInputJournal.InputRun(IDLE, 1), new RgssInputJournal.InputRun(RIGHT, 2)),
                    state.inputs());
            assertEquals("project", state.projectIdentity());
            assertEquals("Scene_Map", state.sceneSignature());
            assertArrayEquals(hash, state.frameHash());
            assertEquals(List.of(new RgssAudioCommand(RgssAudioCommand.Kind.PLAY_BGM,
                    new RgssAudioFileSummary("Town", 90, 100), 0)), state.audio().resumeCommands());
            assertEquals("slot", Files.readString(state.saveRoot().resolve("Save1.rxdata")));
            assertEquals("iseq", Files.readString(state.bootRoot().resolve("ab/abcd.bin")));
        }

        byte[] otherVersion = bytes.toByteArray();
        // Changing a byte just past the leading magic string to 9 must make read refuse the stream
        // with an IOException.
        otherVersion["NELKANO-RPGMSTATE".length() + 3] = 9;
        assertThrows(IOException.class, () -> RgssCheckpointStateFormat.read(new ByteArrayInputStream(otherVersion), work));
        byte[] corrupt = bytes.toByteArray();
        // Flipping one bit near the end must also make the read fail.
        corrupt[corrupt.length - 40] ^= 1;
        assertThrows(IOException.class, () -> RgssCheckpointStateFormat.read(new ByteArrayInputStream(corrupt), work));
        // Runtime identities that differ only in their first field must be refused as
        // incompatible.
        assertThrows(IOException.class, () -> CrubyRgssScriptRuntime.validateRuntimeCompatibility(
                "v|arch|host", "w|arch|host"));
    }

    @Test
    public void inputJournalReplaysTheRunsItRecorded() throws Exception {
        Path work = temp.newFolder("journal").toPath();
        List<RgssInputJournal.InputRun> recorded;
        try (RgssInputJournal journal = new RgssInputJournal(work)) {
            // Four frames give three runs, because only neighbouring equal inputs merge.
            for (RgssInputSnapshot input : List.of(IDLE, IDLE, RIGHT, IDLE)) {
                journal.append(input);
            }
            RgssInputJournal.Snapshot snapshot = journal.snapshot();
            assertEquals(4, snapshot.frames());
            recorded = snapshot.runs();
        }
        assertEquals(List.of(new RgssInputJournal.InputRun(IDLE, 2), new RgssInputJournal.InputRun(RIGHT, 1),
                new RgssInputJournal.InputRun(IDLE, 1)), recorded);
        try (RgssInputJournal replay = new RgssInputJournal(work)) {
            // seed restores the recorded runs. Appending IDLE then lengthens the last IDLE run to
            // 2 and the frame count to 5 instead of starting a new run.
            replay.seed(recorded);
            replay.append(IDLE);
            assertEquals(5, replay.snapshot().frames());
            assertEquals(new RgssInputJournal.InputRun(IDLE, 2), replay.snapshot().runs().get(2));
        }
        // Once both journals have closed, the work folder holds no files.
        try (var left = Files.list(work)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    public void frameHashChangesWithOnePixel() {
        // One changed pixel in a 640x480 frame must change the hash, while a fresh array of the
        // same size must give the same hash as before.
        int[] pixels = new int[640 * 480];
        byte[] before = RgssStateHashes.frame(640, 480, pixels);
        pixels[12345] = 0xff000001;
        assertFalse(java.util.Arrays.equals(before, RgssStateHashes.frame(640, 480, pixels)));
        assertTrue(java.util.Arrays.equals(before, RgssStateHashes.frame(640, 480, new int[640 * 480])));
    }

    @Test
    public void normalizerRepairsLegacyWhenColonOnTheFailingLineOnly() {
        String source = "case x\nwhen 1: p 1\nend";
        RuntimeException failure = new RuntimeException("Scripts.rxdata[003:Foo]:2: syntax error, unexpected ':'");
        assertEquals("case x\nwhen 1 then p 1\nend",
                RgssScriptSourceNormalizer.normalizeCompileFailure(source, failure));
        // With no when on the failing line, the source comes back unchanged, :: operator included.
        String other = "x = A::B\n";
        assertEquals(other, RgssScriptSourceNormalizer.normalizeCompileFailure(other,
                new RuntimeException("Scripts.rxdata[003:Foo]:1: syntax error")));
        // A leading byte order mark is stripped.
        assertEquals("p 1", RgssScriptSourceNormalizer.normalize("\uFEFFp 1"));
    }

    @Test
    public void aFlashColorInACommandReadsAndWritesBackAsTheSameColor() {
        RgssRubyValue color = RgssRubyValue.object("Color", Map.of("@red", RgssRubyValue.number(255),
                "@green", RgssRubyValue.number(0), "@blue", RgssRubyValue.number(0), "@alpha", RgssRubyValue.number(128)));
        RgssRubyValue flash = RgssRubyValue.object("RPG::EventCommand", Map.of("@code", RgssRubyValue.number(224),
                "@indent", RgssRubyValue.number(0), "@parameters", RgssRubyValue.array(List.of(color, RgssRubyValue.number(8)))));
        // Turning the commands into summaries and back must rebuild the Color parameter as a Color
        // object that keeps its alpha, here 128.
        RgssRubyValue written = RgssRubyDataObjects.eventCommands(
                RgssRubyDataObjects.eventCommandSummaries(RgssRubyValue.array(List.of(flash))));
        RgssRubyValue parameter = written.asList().get(0).attribute("@parameters").asList().get(0);
        assertEquals("Color", parameter.objectClassName());
        assertEquals(128, parameter.attribute("@alpha").asInt(0));
    }
}
