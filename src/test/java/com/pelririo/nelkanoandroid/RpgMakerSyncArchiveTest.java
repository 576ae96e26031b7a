/*
 * Tests the zip archives used to sync an RPG Maker game. A project archive leaves out the save
 * folder and the extraction marker file. A save archive is written only when there are saves, and
 * it is restored by merging into an existing folder. The second test checks that a restore refuses
 * an entry whose path climbs out of the save folder.
 */
package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RpgMakerSyncArchiveTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creates missing parent folders first, because the test writes into nested paths such as
     * Data/ and Save/.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void projectArchiveLeavesSavesOutAndSaveArchiveRestoresThem() throws IOException {
        File project = temp.newFolder("project");
        write(new File(project, "Game.ini"), "[Game]");
        write(new File(project, "Data/Scripts.rxdata"), "scripts");
        write(new File(project, "Save/Save1.rxdata"), "slot one");
        write(new File(project, ".nelkano-extracted"), "stamp");
        File saves = new File(project, "Save");

        File projectZip = new File(temp.getRoot(), "p.zip");
        RpgMakerSyncArchive.writeProjectArchive(project, saves, projectZip);
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(projectZip)) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        // Entry names are relative to the project and come in exactly this order, with the Save
        // folder and the .nelkano-extracted file both left out.
        assertEquals(List.of("Data/Scripts.rxdata", "Game.ini"), names);

        File saveZip = new File(temp.getRoot(), "s.zip");
        assertTrue(RpgMakerSyncArchive.writeSaveArchive(saves, saveZip));
        // The target already holds an older Save1 and an unrelated Save2. The restore has to
        // overwrite Save1 with the archived bytes and leave Save2 in place.
        File restored = new File(temp.getRoot(), "other/Save");
        write(new File(restored, "Save2.rxdata"), "kept");
        write(new File(restored, "Save1.rxdata"), "old");
        RpgMakerSyncArchive.restoreSaveArchive(Files.readAllBytes(saveZip.toPath()), restored);
        assertArrayEquals("slot one".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(restored, "Save1.rxdata").toPath()));
        assertTrue(new File(restored, "Save2.rxdata").isFile());

        // An empty save folder makes writeSaveArchive return false and leaves no zip behind.
        assertFalse(RpgMakerSyncArchive.writeSaveArchive(temp.newFolder("empty"), new File(temp.getRoot(), "none.zip")));
        assertFalse(new File(temp.getRoot(), "none.zip").exists());
    }

    @Test
    public void restoreRefusesAnEntryOutsideTheSaveFolder() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entry name climbs one level above the target, so the restore has to throw
            // IOException before anything is written to the temp root.
            zip.putNextEntry(new ZipEntry("../escaped.rxdata"));
            zip.write(1);
            zip.closeEntry();
        }
        File saves = temp.newFolder("saves");
        try {
            RpgMakerSyncArchive.restoreSaveArchive(bytes.toByteArray(), saves);
            fail("an entry outside the save folder was written");
        } catch (IOException expected) {
            assertFalse(new File(temp.getRoot(), "escaped.rxdata").exists());
        }
    }
}
