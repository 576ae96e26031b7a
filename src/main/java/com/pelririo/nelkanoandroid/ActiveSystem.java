/*
 * Enumerates the fixed set of system constants, including a NONE value.
 */
package com.pelririo.nelkanoandroid;

enum ActiveSystem {
    NONE,
    GAME_BOY,
    GBA,
    MEGADRIVE,
    MASTER_SYSTEM,
    GAME_GEAR,
    NEO_GEO_POCKET,
    CHIP8,
    NES,
    FAMICOM,
    NDS,
    N3DS,
    PS1,
    RPG_MAKER
}
