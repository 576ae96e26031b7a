/*
 * Checks that RpgMakerDetector tells the three RGSS editions apart by which scripts archive sits
 * in Data. A Data folder holding only System.json yields no version.
 */
package core.rpgmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RpgMakerDetectorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void detectsEditionByScriptsArchive() throws Exception {
        assertEquals(Optional.of(RpgMakerVersion.XP), detect("xp", "Scripts.rxdata"));
        assertEquals(Optional.of(RpgMakerVersion.VX), detect("vx", "Scripts.rvdata"));
        assertEquals(Optional.of(RpgMakerVersion.VX_ACE), detect("ace", "Scripts.rvdata2"));
        assertEquals(RpgMakerVersionGroup.RGSS, RpgMakerVersion.VX_ACE.group());
        assertTrue(detect("mv", "System.json").isEmpty());
    }

    private Optional<RpgMakerVersion> detect(String name, String dataFile) throws Exception {
        Path root = temp.newFolder(name).toPath();
        Files.createDirectories(root.resolve("Data"));
        // Every edition gets the same content: the Marshal version prefix 4.8 and one more byte.
        // So the file name is what tells them apart.
        Files.write(root.resolve("Data").resolve(dataFile), new byte[] {4, 8, '0'});
        return new RpgMakerDetector().detect(root);
    }
}
