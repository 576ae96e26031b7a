/*
 * Lists the systems the library can hold. Each has a full label and a short name, for example PS1
 * with "PlayStation" and "PS1". RemoteDriveEntry compares its type against PS1 when it checks the
 * sync kind.
 */
package com.pelririo.nelkanoandroid;

enum RomType {
    CHIP8("CHIP-8", "C8"),
    GAME_BOY("Game Boy", "GB"),
    GBA("Game Boy Advance", "GBA"),
    MEGADRIVE("Sega Mega Drive", "MD"),
    MASTER_SYSTEM("Sega Master System", "SMS"),
    GAME_GEAR("Sega Game Gear", "GG"),
    NEO_GEO_POCKET("Neo Geo Pocket", "NGP"),
    NES("Nintendo Entertainment System", "NES"),
    FAMICOM("Famicom", "FC"),
    NDS("Nintendo DS", "NDS"),
    N3DS("Nintendo 3DS", "3DS"),
    PS1("PlayStation", "PS1"),
    RPG_MAKER("RPG Maker", "RPG");

    final String label;
    final String shortName;

    RomType(String label, String shortName) {
        this.label = label;
        this.shortName = shortName;
    }
}
