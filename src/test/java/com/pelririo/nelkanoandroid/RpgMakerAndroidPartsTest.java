/*
 * Tests two parts of the RPG Maker support under Robolectric. The first test feeds timed key and
 * text events into the RGSS input queues and reads them back one frame at a time: beginFrame, then
 * pollForCurrentFrame until it returns null. The second test builds one three-file game as a zip
 * and as a 7z, then inspects and extracts each, and checks that a truncated 7z fails.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RpgMakerAndroidPartsTest {
    private static final int KEY_A = 29;
    private static final int KEY_B = 30;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void inputQueueDeliversTapPressAndReleaseOnSuccessiveFrames() {
        RpgMakerRgssInputQueue queue = new RpgMakerRgssInputQueue();
        // A is pressed and released before any frame begins, so its tap has to be split across
        // frames; B is pressed twice with no release in between.
        queue.offer(KEY_A, true, 100);
        queue.offer(KEY_A, false, 101);
        queue.offer(KEY_B, true, 102);
        queue.offer(KEY_B, true, 103);

        // First frame: A's press and a single B press. A's release is held back and the repeated B
        // press gives no second event, so the third poll is null.
        queue.beginFrame();
        RpgMakerRgssInputQueue.Event first = queue.pollForCurrentFrame();
        assertEquals(KEY_A, first.keyCode);
        assertTrue(first.pressed);
        RpgMakerRgssInputQueue.Event second = queue.pollForCurrentFrame();
        assertEquals(KEY_B, second.keyCode);
        assertNull(queue.pollForCurrentFrame());

        // Second frame: only A's deferred release. The duplicate B press is not delivered here
        // either.
        queue.beginFrame();
        RpgMakerRgssInputQueue.Event release = queue.pollForCurrentFrame();
        assertEquals(KEY_A, release.keyCode);
        assertEquals(false, release.pressed);
        assertNull(queue.pollForCurrentFrame());

        // The text queue splits the same way: the text "ab" and then a pressed event come in the
        // first frame, and an event keyed RETURN arrives in the next.
        RpgMakerRgssTextInputQueue text = new RpgMakerRgssTextInputQueue();
        text.offerText("ab");
        text.tapKey("RETURN");
        text.beginFrame();
        assertEquals("ab", text.pollForCurrentFrame().text);
        assertTrue(text.pollForCurrentFrame().pressed);
        assertNull(text.pollForCurrentFrame());
        text.beginFrame();
        assertEquals("RETURN", text.pollForCurrentFrame().key);
    }

    @Test
    public void archiveSupportExtractsZipAnd7zGamesAndRefusesBrokenOne() throws Exception {
        // LinkedHashMap keeps insertion order, so both archives list their entries alike. Every
        // path sits under the one top folder MyGame/, and the contents are arbitrary bytes that
        // are compared exactly after extraction.
        Map<String, byte[]> game = new LinkedHashMap<>();
        game.put("MyGame/Game.ini", "[Game]\r\nTitle=Demo\r\n".getBytes(StandardCharsets.US_ASCII));
        game.put("MyGame/Data/Scripts.rxdata", new byte[] {4, 8, '[', 0});
        game.put("MyGame/Audio/BGM/Title.ogg", "OggS".getBytes(StandardCharsets.US_ASCII));

        File zip = temp.newFile("game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> file : game.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
                out.closeEntry();
            }
        }
        File sevenZ = temp.newFile("game.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            for (Map.Entry<String, byte[]> file : game.entrySet()) {
                // createArchiveEntry takes its directory flag from the File it is given, which
                // here is the temporary root folder, so the flag is reset and the size is set by
                // hand.
                SevenZArchiveEntry entry = out.createArchiveEntry(temp.getRoot(), file.getKey());
                entry.setDirectory(false);
                entry.setSize(file.getValue().length);
                out.putArchiveEntry(entry);
                out.write(file.getValue());
                out.closeArchiveEntry();
            }
        }

        for (File archive : new File[] {zip, sevenZ}) {
            RpgMakerArchiveSupport.Inspection inspection = RpgMakerArchiveSupport.inspect(archive);
            assertTrue(archive.getName(), inspection.rgss);
            File target = temp.newFolder(archive.getName() + "-out");
            RpgMakerArchiveSupport.extract(archive, target, null);
            // The MyGame/ prefix is dropped from the expected path because extraction has to put
            // the single top folder's contents straight into the target.
            for (Map.Entry<String, byte[]> file : game.entrySet()) {
                assertArrayEquals(file.getValue(), Files.readAllBytes(
                        new File(target, file.getKey().substring("MyGame/".length())).toPath()));
            }
        }
        assertEquals(RpgMakerArchiveSupport.Format.SEVEN_Z, RpgMakerArchiveSupport.detect(sevenZ));

        // Keeping only the first half of a valid 7z gives an archive on which extract has to throw
        // IOException.
        byte[] bytes = Files.readAllBytes(sevenZ.toPath());
        File broken = temp.newFile("broken.7z");
        Files.write(broken.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        assertThrows(IOException.class,
                () -> RpgMakerArchiveSupport.extract(broken, temp.newFolder("broken-out"), null));
    }
}
