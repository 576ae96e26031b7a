/*
 * End-to-end tests of the translation command-line tools and services on the ROM from TestRoms.
 * They cover preparing a project, analysing nested compressed resources, batch discovery over a
 * folder that holds one bad file, the refusals of a build, and rejecting a file that is no ROM.
 * The output of the command-line tools is captured by swapping System.out or System.err for the
 * duration of the call.
 */
package com.pelririo.nelkano.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelririo.nelkano.translation.analysis.AnalysisReport;
import com.pelririo.nelkano.translation.cli.DiscoveryCli;
import com.pelririo.nelkano.translation.cli.TranslationCli;
import com.pelririo.nelkano.translation.project.ProjectFiles;
import com.pelririo.nelkano.translation.systems.TranslationSystems;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranslationCliTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Swaps one standard stream for an autoflushing UTF-8 stream, runs main, and restores the
     * saved stream in finally so a throwing main still leaves it restored; returns the captured
     * text.
     */
    private static String run(boolean err, ThrowingRunnable main) throws Exception {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream saved = err ? System.err : System.out;
        PrintStream stream = new PrintStream(captured, true, StandardCharsets.UTF_8);
        if (err) System.setErr(stream); else System.setOut(stream);
        try { main.run(); } finally { if (err) System.setErr(saved); else System.setOut(saved); }
        return captured.toString(StandardCharsets.UTF_8);
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void translationCliPreparesProjectWithNestedTexts() throws Exception {
        File rom = TestRoms.nds(temp.newFile("game.nds"));
        File projects = temp.newFolder("projects");
        // Three resources: the plain table, the compressed file and the table decoded from it.
        // Both tables round-trip and hold two lines each, giving four texts.
        String out = run(false, () -> TranslationCli.main(new String[]{rom.getPath(), projects.getPath()}));
        assertTrue(out.contains("Resources: 3\n"));
        assertTrue(out.contains("Round trips: 2\n"));
        assertTrue(out.contains("Structured texts: 4\n"));
        // The project folder keeps analysis.json and a byte-for-byte copy of the input ROM as
        // source.rom.
        File[] made = projects.listFiles();
        assertEquals(1, made.length);
        String json = Files.readString(new File(made[0], "analysis.json").toPath());
        assertTrue(json.contains("\"id\":\"fat:1/nitro-lz10-v1:0\",\"path\":\"en/msg.lz!/decoded\""));
        assertTrue(json.contains("\"original\":\"Where is the castle?\""));
        assertTrue(Arrays.equals(Files.readAllBytes(rom.toPath()),
                Files.readAllBytes(new File(made[0], "source.rom").toPath())));
    }

    @Test
    public void analysisReportsEveryStatusOfTheNesting() throws Exception {
        File rom = TestRoms.nds(temp.newFile("game.nds"));
        AnalysisReport report = TranslationAnalyzer.standard().analyze(rom, TaskMonitor.NONE);
        // One row per analysed item: id, status, format and round-trip flag.
        List<String> rows = report.items.stream().map(i -> i.resource.id + " " + i.status + " " + i.format + " " + i.roundTrip)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("fat:0 STRUCTURED_TEXT msg-keyed-offset-text-v1 true",
                "fat:1 EXPANDED nitro-lz10-v1 false",
                "fat:1/nitro-lz10-v1:0 STRUCTURED_TEXT msg-keyed-offset-text-v1 true"), rows);
        // The decoded table is a child of the compressed file it came from.
        assertEquals("fat:1", report.items.get(2).resource.parentId);
        assertTrue(TranslationSystems.standard().writable("msg-keyed-offset-text-v1", "fat:1/nitro-lz10-v1:0"));
    }

    @Test
    public void discoveryCliReportsEachRomAndGoesOnAfterABadOne() throws Exception {
        File folder = temp.newFolder("roms");
        TestRoms.nds(new File(folder, "b-good.nds"));
        // 0x400 zero bytes that analysis must reject; the name sorts before the good ROM.
        Files.write(new File(folder, "a-bad.nds").toPath(), new byte[0x400]);
        File out = temp.newFolder("out");
        String[] stdout = new String[1];
        // Nested captures: the outer run collects stderr and the inner one stdout. main is
        // expected to throw, and both files must already have been reported.
        String err = run(true, () -> stdout[0] = run(false, () -> {
            IOException failed = assertThrows(IOException.class,
                    () -> DiscoveryCli.main(new String[]{folder.getPath(), out.getPath(), "en"}));
            assertEquals("1 ROM analyses failed; successful reports retained", failed.getMessage());
        }));
        // The bad ROM is reported on stderr and the good one, with its four structured texts, on
        // stdout; only the good one leaves a report.
        assertTrue(err.startsWith("a-bad.nds | FAILED: "));
        assertTrue(stdout[0].startsWith("b-good.nds | structured=4 | candidates="));
        File[] written = out.listFiles();
        assertEquals(1, written.length);
        String json = Files.readString(written[0].toPath());
        assertTrue(json.contains("\"sourceLanguage\":\"en\""));
        // The report includes the arm9 code block, where TestRoms placed its English string.
        assertTrue(json.contains("\"id\":\"exe:arm9\""));
    }

    @Test
    public void buildReachesTheNdsBuilderAndStopsAtTheHiddenCompanionLiteral() throws Exception {
        File rom = TestRoms.nds(temp.newFile("game.nds"));
        File out = temp.newFolder("patches");
        // Replaces the first line of table fat:0, which is entry 100.
        List<TranslationBuildService.Text> texts = List.of(new TranslationBuildService.Text(
                "fat:0", "entry:100", TestRoms.LINES[0], "Hola, viajero!", "DIALOGUE"));
        // A source identity that isn't the ROM's SHA-256 is refused with an identity-mismatch
        // message.
        IOException stale = assertThrows(IOException.class, () -> new TranslationBuildService()
                .build(rom, "0".repeat(64), texts, out, TaskMonitor.NONE));
        assertEquals("Translation source identity mismatch", stale.getMessage());
        // CompanionTextFormats opens the ROM with a blanked (hidden) mode string.
        IllegalArgumentException hidden = assertThrows(IllegalArgumentException.class, () -> new TranslationBuildService()
                .build(rom, ProjectFiles.sha256(rom, TaskMonitor.NONE), texts, out, TaskMonitor.NONE));
        // The stack trace must show CompanionTextFormats, and the output folder stays empty after
        // both failed builds.
        assertTrue(Arrays.stream(hidden.getStackTrace()).anyMatch(e -> e.getClassName().endsWith("CompanionTextFormats")));
        assertEquals(0, out.listFiles().length);
    }

    @Test
    public void fileThatIsNoRomIsRefused() throws Exception {
        File junk = temp.newFile("notes.txt");
        Files.writeString(junk.toPath(), "not a game image");
        File projects = temp.newFolder("projects");
        // A file without a valid container header is refused, and no project folder is created.
        IOException refused = assertThrows(IOException.class,
                () -> TranslationCli.main(new String[]{junk.getPath(), projects.getPath()}));
        assertEquals("Container format not supported or invalid header", refused.getMessage());
        assertEquals(0, projects.listFiles().length);
    }
}
