/*
 * Pairs a ROM entry with one save file and a cartridge-backup flag, and finds the screenshot
 * stored beside that file.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;

final class SaveStateInfo {
    final RomEntry entry;
    final File file;
    final boolean cartridgeBackup;

    SaveStateInfo(RomEntry entry, File file) {
        this(entry, file, false);
    }

    SaveStateInfo(RomEntry entry, File file, boolean cartridgeBackup) {
        this.entry = entry;
        this.file = file;
        this.cartridgeBackup = cartridgeBackup;
    }

    /** Retorna el png junto al archivo, con el mismo nombre sin extension. */
    File screenshot() {
        // Example: slot-2.state gives slot-2.png, while a name whose only dot comes first, such as
        // .state, keeps the whole name and gives .state.png.
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        return new File(file.getParentFile(), stem + ".png");
    }
}
