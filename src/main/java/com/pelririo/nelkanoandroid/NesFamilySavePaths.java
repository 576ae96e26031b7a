/*
 * Maps a ROM type to its save directory, file suffix and display name: FAMICOM gets saves/famicom
 * and .fds.sav, and every other type, null included, falls back to the NES values.
 */
package com.pelririo.nelkanoandroid;

final class NesFamilySavePaths {
    static final String NES_DIR = "saves/nes";
    static final String FAMICOM_DIR = "saves/famicom";
    static final String NES_SUFFIX = ".nes.sav";
    static final String FAMICOM_SUFFIX = ".fds.sav";

    private NesFamilySavePaths() {
    }

    static String directory(RomType type) {
        return type == RomType.FAMICOM ? FAMICOM_DIR : NES_DIR;
    }

    static String suffix(RomType type) {
        return type == RomType.FAMICOM ? FAMICOM_SUFFIX : NES_SUFFIX;
    }

    static String displayName(RomType type) {
        return type == RomType.FAMICOM ? "Famicom" : "NES";
    }
}
