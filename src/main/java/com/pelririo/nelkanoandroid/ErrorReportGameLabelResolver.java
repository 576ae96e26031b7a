package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.IOException;

/**
 * The game name an error report carries: an RPG Maker game's own title when its runtime folder
 * names one, otherwise the file or folder name without its extension.
 */
final class ErrorReportGameLabelResolver {
    interface TitleReader {
        String title(File root) throws IOException;
    }

    private ErrorReportGameLabelResolver() {
    }

    static String resolve(RomType type, String path, TitleReader rpgMakerTitle) {
        if (path == null || path.isEmpty()) return "";
        File file = new File(path);
        if (type == RomType.RPG_MAKER && rpgMakerTitle != null) {
            try {
                String title = rpgMakerTitle.title(file);
                if (title != null && !title.trim().isEmpty()) return title.trim();
            } catch (IOException | RuntimeException ignored) {
                // An unreadable project falls back to its folder name.
            }
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 && !file.isDirectory() ? name.substring(0, dot) : name;
    }
}
