/*
 * Tests patch application for ROM images. A patch made by CheckedVcdiffWriter and a prebuilt
 * xdelta3 VCDIFF resource must each turn the test ROM into its translated image. Each kind of
 * refused patch must fail with its own reason and leave the output folder empty. In the first test
 * the result is stored under the output folder as the SHA-256 of the patched image plus ".nds".
 */
package com.pelririo.nelkano.rompatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelririo.nelkano.translation.TaskMonitor;
import com.pelririo.nelkano.translation.TestRoms;
import com.pelririo.nelkano.translation.patch.CheckedVcdiffWriter;
import com.pelririo.nelkano.translation.project.ProjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RomPatchServiceTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Monitor that never cancels and ignores progress.
     */
    private static final RomPatchService.Monitor RUN = new RomPatchService.Monitor() {
        @Override public boolean isCancelled() { return false; }
        @Override public void onProgress(long processedBytes) {}
    };

    /** The patched image the shipped xdelta3 patches were made for (from TestRoms.nds). */
    static byte[] translated(byte[] source) {
        // The result is 1000 bytes longer than the source. The first string of the TestRoms
        // message table sits at 0x8018: file slot 0x8000 plus the 24-byte header of a two-entry
        // table. The 14-byte text therefore overwrites the start of "Hello there, traveler!". Each
        // appended byte is i * 7 truncated to a byte; for example, i = 40 gives 280, stored as 24.
        byte[] target = Arrays.copyOf(source, source.length + 1000);
        byte[] text = "Hola, viajero!".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, target, 0x8018, text.length);
        for (int i = 0; i < 1000; i++) target[source.length + i] = (byte) (i * 7);
        return target;
    }

    private File rom() throws IOException { return TestRoms.nds(temp.newFile("game.nds")); }

    /**
     * Copies a classpath resource into a temp file of the same name; the name is resolved relative
     * to this class's package.
     */
    private File resource(String name) throws IOException {
        File file = temp.newFile(name);
        try (InputStream in = getClass().getResourceAsStream(name)) { Files.write(file.toPath(), in.readAllBytes()); }
        return file;
    }

    @Test
    public void checkedVcdiffWriterPatchAppliesWithMatchingSha() throws Exception {
        File rom = rom(), target = temp.newFile("target.nds"), patch = temp.newFile("p.xdelta");
        Files.write(target.toPath(), translated(Files.readAllBytes(rom.toPath())));
        CheckedVcdiffWriter.write(rom, target, patch, TaskMonitor.NONE);
        // Holds the last progress value reported; after a successful apply it must equal the
        // target's length in bytes.
        long[] progress = {0};
        RomPatchService.Result result = new RomPatchService().apply(rom, patch, new File(temp.getRoot(), "roms/nds"),
                new RomPatchService.Monitor() {
                    @Override public boolean isCancelled() { return false; }
                    @Override public void onProgress(long processedBytes) { progress[0] = processedBytes; }
                });
        assertEquals(ProjectFiles.sha256(target, TaskMonitor.NONE), result.sha256());
        assertEquals(new File(temp.getRoot(), "roms/nds/" + result.sha256() + ".nds"), result.file());
        assertEquals(target.length(), progress[0]);
    }

    @Test
    public void debianXdelta3PatchApplies() throws Exception {
        // The bytes of the resource must be recognised as VCDIFF before it is applied.
        File rom = rom(), patch = resource("xdelta3-none.vcdiff");
        assertTrue(PatchFormat.isVcdiff(Files.readAllBytes(patch.toPath())));
        RomPatchService.Result result = new RomPatchService().apply(rom, patch, temp.newFolder("out"), RUN);
        assertArrayEquals(translated(Files.readAllBytes(rom.toPath())), Files.readAllBytes(result.file().toPath()));
    }

    @Test
    public void refusedPatchesLeaveNothingBehind() throws Exception {
        File rom = rom(), out = temp.newFolder("out");
        File wrong = temp.newFile("other.nds");
        byte[] other = Files.readAllBytes(rom.toPath());
        // Flips one bit at 0x8210, inside the second file's slot, so the ROM no longer matches the
        // source the patch expects.
        other[0x8210] ^= 1;
        Files.write(wrong.toPath(), other);
        File none = resource("xdelta3-none.vcdiff");
        // Every refusal writes to the same output folder. The file none is altered in place
        // further down, so its truncation and overwrite must come after the two checks that need
        // it intact.
        assertReason(PatchException.Reason.UNSUPPORTED_FORMAT, rom, resource("xdelta3-lzma.vcdiff"), out, RUN);
        assertReason(PatchException.Reason.UNVERIFIABLE_PATCH, rom, resource("xdelta3-nochecksum.vcdiff"), out, RUN);
        assertReason(PatchException.Reason.SOURCE_MISMATCH, wrong, none, out, RUN);
        assertReason(PatchException.Reason.CANCELLED, rom, none, out, new RomPatchService.Monitor() {
            @Override public boolean isCancelled() { return true; }
            @Override public void onProgress(long processedBytes) {}
        });
        byte[] truncated = Files.readAllBytes(none.toPath());
        // Dropping the last three bytes leaves a patch that can't be fully read.
        Files.write(none.toPath(), Arrays.copyOf(truncated, truncated.length - 3));
        assertReason(PatchException.Reason.INVALID_PATCH, rom, none, out, RUN);
        // Five plain bytes carry no recognised patch format at all.
        Files.writeString(none.toPath(), "PATCH");
        assertReason(PatchException.Reason.UNSUPPORTED_FORMAT, rom, none, out, RUN);
        // No refused attempt, the cancelled one included, may leave a file behind.
        assertEquals(0, out.listFiles().length);
    }

    private static void assertReason(PatchException.Reason reason, File rom, File patch, File out,
                                     RomPatchService.Monitor monitor) {
        // assertThrows also fails the test if apply returns normally.
        PatchException refused = assertThrows(PatchException.class, () -> new RomPatchService().apply(rom, patch, out, monitor));
        assertEquals(reason, refused.reason());
    }
}
