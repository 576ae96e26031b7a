/*
 * Builds small projects with RgssTestFiles in temporary folders and checks what the archive
 * reader, the system reader and the encrypted-project mounter return from them. Each test creates
 * its own folders, so the tests do not depend on each other. TemporaryFolder removes every folder
 * when the test ends.
 */
package core.rpgmaker.backends.rgss.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import core.rpgmaker.backends.rgss.RgssTestFiles;
import core.rpgmaker.backends.rgss.data.RgssSystemReader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RgssProjectReadingTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void scriptsArchiveIsSummarizedWithNamesAndSources() throws Exception {
        // xpProject writes a project under the new folder and returns its root, with a
        // Data/Scripts.rxdata whose sections the assertions below expect.
        Path root = RgssTestFiles.xpProject(temp.newFolder("game").toPath(), "Demo");
        RgssArchiveSummary summary = new RgssArchiveReader()
                .summarizeProject(root, root.resolve("Data/Scripts.rxdata"));
        assertEquals("rgss-scripts", summary.status());
        // Sections come back in archive order, and a section with an empty name is kept as an
        // entry of its own.
        assertEquals(List.of("Scene_Title", "Main", ""),
                summary.scripts().stream().map(RgssScriptEntry::name).toList());
        // The second entry reports id 2, so id is not the zero-based position in the list.
        assertEquals(2, summary.scripts().get(1).id());
        assertEquals("begin\n  $scene = Scene_Title.new\n  $scene.main while $scene\nend\n",
                summary.scripts().get(1).sourceText());
    }

    @Test
    public void externalManifestReplacesArchiveSections() throws Exception {
        Path root = temp.newFolder("external").toPath();
        Files.createDirectories(root.resolve("Data"));
        Files.createDirectories(root.resolve("Scripts"));
        // Each array given to scripts is one section: an id, a name and the source text. Here
        // there is a single loader section.
        Files.write(root.resolve("Data/Scripts.rxdata"), RgssTestFiles.scripts(
                new String[] {"9", "Loader", "load 'Scripts/Main.rb'\n"}));
        // A !script_order.csv in Data that names Main makes the reader take Scripts/Main.rb, so
        // the first script's source is that file's text and not the archive section.
        Files.writeString(root.resolve("Data/!script_order.csv"), "Main\n");
        Files.writeString(root.resolve("Scripts/Main.rb"), "p 1\n");
        RgssArchiveSummary summary = new RgssArchiveReader()
                .summarizeProject(root, root.resolve("Data/Scripts.rxdata"));
        // The status changes from rgss-scripts to this value when the manifest is used.
        assertEquals("external-script-manifest", summary.status());
        assertEquals("p 1\n", summary.scripts().get(0).sourceText());
    }

    @Test
    public void systemDataGivesTitleAndXpFallsBackToGameIni() throws Exception {
        Path ace = temp.newFolder("ace").toPath();
        Files.createDirectories(ace.resolve("Data"));
        // In this layout the title comes straight from System.rvdata2.
        Files.write(ace.resolve("Data/System.rvdata2"), RgssTestFiles.system("Ace Quest"));
        assertEquals("Ace Quest", new RgssSystemReader().summarize(ace.resolve("Data/System.rvdata2")).gameTitle());

        Path xp = RgssTestFiles.xpProject(temp.newFolder("xp").toPath(), "XP Quest");
        // Here the system data carries a null title, so the reader has to fall back to the title
        // that xpProject gave the project.
        Files.write(xp.resolve("Data/System.rxdata"), RgssTestFiles.system(null));
        assertEquals("XP Quest", new RgssSystemReader().summarize(xp.resolve("Data/System.rxdata")).gameTitle());
    }

    @Test
    public void rgssadMountsToItsFilesAndTruncatedArchiveIsRefused() throws Exception {
        // A LinkedHashMap keeps insertion order, so the archive is built with its entries in a
        // fixed order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("Data/Scripts.rxdata", RgssTestFiles.scripts(new String[] {"1", "Main", "p 1\n"}));
        // The image bytes need not be valid, because the check only compares bytes.
        files.put("Graphics/Titles/title.png", "not really a png".getBytes(StandardCharsets.US_ASCII));
        Path root = temp.newFolder("encrypted").toPath();
        Path game = Files.createDirectories(root.resolve("Game"));
        byte[] archive = RgssTestFiles.rgssad(files);
        Files.write(game.resolve("Game.rgssad"), archive);

        // mount is given the project root but returns the Game subfolder that holds Game.rgssad,
        // as an absolute, normalized path.
        assertEquals(game.toAbsolutePath().normalize(), new RgssEncryptedProjectMounter().mount(root, 5));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Every archive entry must exist at its own path under that folder, byte for byte.
            assertArrayEquals(file.getValue(), Files.readAllBytes(game.resolve(file.getKey())));
        }

        Path broken = temp.newFolder("broken").toPath();
        // An archive cut short by five bytes must make mount fail with an IOException.
        Files.write(broken.resolve("Game.rgssad"), Arrays.copyOf(archive, archive.length - 5));
        assertThrows(java.io.IOException.class, () -> new RgssEncryptedProjectMounter().mount(broken, 1));
    }
}
