package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.archive.RgssTextCharsets;
import core.rpgmaker.backends.rgss.marshal.RubyMarshalReader;
import core.rpgmaker.backends.rgss.marshal.RubyObject;
import core.rpgmaker.backends.rgss.marshal.RubyString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads Data/System.rxdata (.rvdata, .rvdata2). VX and VX Ace keep the title in RPG::System's
 * @game_title; XP has none there, so the Title= line of Game.ini beside the Data folder is used.
 */
public final class RgssSystemReader {

    public RgssSystemSummary summarize(Path systemFile) throws IOException {
        Object root = RubyMarshalReader.read(Files.readAllBytes(systemFile));
        if (!(root instanceof RubyObject)) {
            throw new IOException("System data is not an object: " + systemFile);
        }
        Object title = ((RubyObject) root).get("@game_title");
        if (title instanceof RubyString) {
            String text = RgssTextCharsets.decodeScriptSource(((RubyString) title).bytes()).trim();
            if (!text.isEmpty()) {
                return new RgssSystemSummary(text);
            }
        }
        Path dataDir = systemFile.toAbsolutePath().getParent();
        Path projectRoot = dataDir == null ? null : dataDir.getParent();
        return new RgssSystemSummary(projectRoot == null ? "" : gameIniTitle(projectRoot.resolve("Game.ini")));
    }

    private static String gameIniTitle(Path gameIni) throws IOException {
        if (!Files.isRegularFile(gameIni)) {
            return "";
        }
        String text = RgssTextCharsets.decodeScriptSource(Files.readAllBytes(gameIni));
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            int equals = trimmed.indexOf('=');
            if (equals > 0 && trimmed.substring(0, equals).trim().equalsIgnoreCase("Title")) {
                return trimmed.substring(equals + 1).trim();
            }
        }
        return "";
    }
}
