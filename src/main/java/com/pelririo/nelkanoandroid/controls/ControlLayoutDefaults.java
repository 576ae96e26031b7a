/*
 * Holds a fixed table of default control placements, keyed by platform, orientation and control,
 * and gives out copies of them to ControlLayoutStore callers. The static initializer fills a
 * private HashMap through put(), one Entry of x, y, scale and a visibility flag per key, then
 * wraps it read-only in VALUES. value() and has() both rebuild the lookup key with key(). The
 * literal strings in the table must therefore use the same platformId|orientation|controlId shape,
 * with the orientation in lower case. value() turns a hit into a new ControlLayoutStore.Value and
 * returns null on a miss, and size() reports how many distinct keys the table holds.
 */
package com.pelririo.nelkanoandroid.controls;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable default control layouts shipped with the app.
 */
final class ControlLayoutDefaults {
  /**
   * Keys are full composite strings, so every lookup is exact and case-sensitive. "GBA|portrait|l"
   * hits, while "gba|portrait|l" or "GBA|Portrait|l" miss. Only the orientation part is
   * lower-cased by key(). The platform and control ids must already match the literals character
   * for character.
   */
  private static final Map<String, Entry> VALUES;

  static {
    // The table is built in a local map so that no writable reference outlives this block. The
    // local variable goes out of scope once it has been wrapped at the end.
    Map<String, Entry> values = new HashMap<>();
    // Each row gives the key, x, y, scale and visible, in that order. The CHIP8 blocks list key-0
    // through key-f, screen and eight sys-* controls but no sys-fps. So value("CHIP8", landscape,
    // "sys-fps") returns null and has() returns false, which differs from every other platform in
    // this table.
    put(values, "CHIP8|landscape|key-0", 0.7621429f, 0.89250344f, 1.0f, true);
    // The CHIP8 landscape keys form a grid. The four columns sit at x 0.66231805, 0.7621429,
    // 0.8628435 and 0.96266824, and the four rows at y 0.44147012, 0.59227574, 0.7416978 and
    // 0.89250344. key-1, key-2, key-3 and key-c share the first row, and key-a, key-0, key-b and
    // key-f share the last. Moving one key off those shared values takes it out of line with its
    // neighbours.
    put(values, "CHIP8|landscape|key-1", 0.66231805f, 0.44147012f, 1.0f, true);
    put(values, "CHIP8|landscape|key-2", 0.7621429f, 0.44147012f, 1.0f, true);
    put(values, "CHIP8|landscape|key-3", 0.8628435f, 0.44147012f, 1.0f, true);
    put(values, "CHIP8|landscape|key-4", 0.66231805f, 0.59227574f, 1.0f, true);
    put(values, "CHIP8|landscape|key-5", 0.7621429f, 0.59227574f, 1.0f, true);
    put(values, "CHIP8|landscape|key-6", 0.8628435f, 0.59227574f, 1.0f, true);
    put(values, "CHIP8|landscape|key-7", 0.66231805f, 0.7416978f, 1.0f, true);
    put(values, "CHIP8|landscape|key-8", 0.7621429f, 0.7416978f, 1.0f, true);
    put(values, "CHIP8|landscape|key-9", 0.8628435f, 0.7416978f, 1.0f, true);
    put(values, "CHIP8|landscape|key-a", 0.66231805f, 0.89250344f, 1.0f, true);
    put(values, "CHIP8|landscape|key-b", 0.8628435f, 0.89250344f, 1.0f, true);
    put(values, "CHIP8|landscape|key-c", 0.96266824f, 0.44147012f, 1.0f, true);
    put(values, "CHIP8|landscape|key-d", 0.96266824f, 0.59227574f, 1.0f, true);
    put(values, "CHIP8|landscape|key-e", 0.96266824f, 0.7416978f, 1.0f, true);
    put(values, "CHIP8|landscape|key-f", 0.96266824f, 0.89250344f, 1.0f, true);
    put(values, "CHIP8|landscape|screen", 0.49660683f, 0.28665307f, 1.0f, true);
    // The sys-* rows repeat the same numbers on every platform for a given orientation. In
    // landscape, x is either 0.035 or 0.965, which mirror each other around 0.5 (0.035 + 0.965 =
    // 1.0). y steps through 0.04, 0.115, 0.19 and 0.265, which is an even spacing of 0.075.
    put(values, "CHIP8|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "CHIP8|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "CHIP8|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "CHIP8|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "CHIP8|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "CHIP8|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "CHIP8|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "CHIP8|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);

    // Portrait sys-* rows use x 0.055 and 0.945 instead, which again sum to 1.0, with the same
    // four y steps. Each platform carries its own copy of these rows, so changing one block leaves
    // the others unchanged.
    put(values, "CHIP8|portrait|key-0", 0.41000003f, 0.92f, 1.0f, true);
    // The portrait key grid uses columns near x 0.23, 0.41, 0.59 and 0.77 (spacing 0.18) and rows
    // near y 0.68, 0.76, 0.84 and 0.92 (spacing 0.08). Each key sits in the same cell as in the
    // landscape grid.
    put(values, "CHIP8|portrait|key-1", 0.23f, 0.68f, 1.0f, true);
    put(values, "CHIP8|portrait|key-2", 0.41000003f, 0.68f, 1.0f, true);
    put(values, "CHIP8|portrait|key-3", 0.59000003f, 0.68f, 1.0f, true);
    put(values, "CHIP8|portrait|key-4", 0.23f, 0.76f, 1.0f, true);
    put(values, "CHIP8|portrait|key-5", 0.41000003f, 0.76f, 1.0f, true);
    put(values, "CHIP8|portrait|key-6", 0.59000003f, 0.76f, 1.0f, true);
    put(values, "CHIP8|portrait|key-7", 0.23f, 0.84000003f, 1.0f, true);
    put(values, "CHIP8|portrait|key-8", 0.41000003f, 0.84000003f, 1.0f, true);
    put(values, "CHIP8|portrait|key-9", 0.59000003f, 0.84000003f, 1.0f, true);
    put(values, "CHIP8|portrait|key-a", 0.23f, 0.92f, 1.0f, true);
    put(values, "CHIP8|portrait|key-b", 0.59000003f, 0.92f, 1.0f, true);
    put(values, "CHIP8|portrait|key-c", 0.77000004f, 0.68f, 1.0f, true);
    put(values, "CHIP8|portrait|key-d", 0.77000004f, 0.76f, 1.0f, true);
    put(values, "CHIP8|portrait|key-e", 0.77000004f, 0.84000003f, 1.0f, true);
    put(values, "CHIP8|portrait|key-f", 0.77000004f, 0.92f, 1.0f, true);
    // Most portrait blocks place screen at 0.5, 0.28. The exceptions are GBA portrait, which uses
    // y 0.0, and NDS and N3DS portrait, which use 0.5004776, 0.26698712 with scale 0.75.
    put(values, "CHIP8|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    put(values, "CHIP8|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "CHIP8|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "CHIP8|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "CHIP8|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "CHIP8|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "CHIP8|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "CHIP8|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "CHIP8|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);

    // From here on, each platform block includes a sys-fps row. Face-button ids vary by platform
    // (a and b, one and two, circle, cross, square and triangle), so a controlId that exists for
    // one platform often misses for another.
    put(values, "GAME_BOY|landscape|a", 0.8684949f, 0.6801105f, 1.0f, true);
    put(values, "GAME_BOY|landscape|b", 0.81578946f, 0.79105264f, 1.0f, true);
    put(values, "GAME_BOY|landscape|dpad", 0.18f, 0.76f, 1.0f, true);
    put(values, "GAME_BOY|landscape|screen", 0.5f, 0.5f, 1.0f, true);
    put(values, "GAME_BOY|landscape|select", 0.4473684f, 0.9157894f, 1.0f, true);
    put(values, "GAME_BOY|landscape|start", 0.5526316f, 0.9157895f, 1.0f, true);
    put(values, "GAME_BOY|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "GAME_BOY|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    // Every sys-fps row in the table passes visible false, at x 0.5 and y 0.115. The only other
    // rows with false are RPG_MAKER portrait sys-load and sys-save.
    put(values, "GAME_BOY|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "GAME_BOY|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "GAME_BOY|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "GAME_BOY|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "GAME_BOY|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "GAME_BOY|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "GAME_BOY|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);

    put(values, "GAME_BOY|portrait|a", 0.89f, 0.76f, 1.0f, true);
    put(values, "GAME_BOY|portrait|b", 0.74f, 0.82f, 1.0f, true);
    put(values, "GAME_BOY|portrait|dpad", 0.16f, 0.8f, 1.0f, true);
    put(values, "GAME_BOY|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    put(values, "GAME_BOY|portrait|select", 0.39f, 0.95f, 1.0f, true);
    put(values, "GAME_BOY|portrait|start", 0.62f, 0.95f, 1.0f, true);
    put(values, "GAME_BOY|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "GAME_BOY|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "GAME_BOY|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "GAME_BOY|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "GAME_BOY|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "GAME_BOY|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "GAME_BOY|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "GAME_BOY|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "GAME_BOY|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);

    put(values, "GAME_GEAR|landscape|dpad", 0.18f, 0.76f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|one", 0.79178196f, 0.8107579f, 1.0f, true);
    // Several landscape blocks place screen at y 0.0, including GAME_GEAR, GBA, MASTER_SYSTEM,
    // MEGADRIVE, NDS, N3DS, NEO_GEO_POCKET, NES and RPG_MAKER. GAME_BOY, PS1 and CHIP8 landscape
    // use other y values. This class stores the value unchanged and does no clamping.
    put(values, "GAME_GEAR|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|start", 0.5f, 0.94f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "GAME_GEAR|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);
    put(values, "GAME_GEAR|landscape|two", 0.87f, 0.72f, 1.0f, true);

    put(values, "GAME_GEAR|portrait|dpad", 0.16f, 0.8f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|one", 0.74f, 0.82f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|start", 0.5f, 0.95f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "GAME_GEAR|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);
    put(values, "GAME_GEAR|portrait|two", 0.89f, 0.76f, 1.0f, true);

    // GBA adds l and r to the face buttons. They are looked up like any other control id, so only
    // platforms whose block contains l and r answer for them.
    put(values, "GBA|landscape|a", 0.86863554f, 0.707556f, 1.0f, true);
    put(values, "GBA|landscape|b", 0.8157895f, 0.7910526f, 1.0f, true);
    put(values, "GBA|landscape|dpad", 0.18f, 0.76f, 1.0f, true);
    put(values, "GBA|landscape|l", 0.71052635f, 0.54157895f, 1.0f, true);
    put(values, "GBA|landscape|r", 0.8157895f, 0.54157895f, 1.0f, true);
    put(values, "GBA|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "GBA|landscape|select", 0.44759887f, 0.9157895f, 1.0f, true);
    put(values, "GBA|landscape|start", 0.5526316f, 0.9157895f, 1.0f, true);
    put(values, "GBA|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "GBA|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "GBA|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "GBA|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "GBA|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "GBA|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "GBA|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "GBA|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "GBA|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);

    put(values, "GBA|portrait|a", 0.89f, 0.76f, 1.0f, true);
    put(values, "GBA|portrait|b", 0.74f, 0.82f, 1.0f, true);
    put(values, "GBA|portrait|dpad", 0.16f, 0.8f, 1.0f, true);
    put(values, "GBA|portrait|l", 0.12f, 0.64f, 1.0f, true);
    put(values, "GBA|portrait|r", 0.88f, 0.64f, 1.0f, true);
    put(values, "GBA|portrait|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "GBA|portrait|select", 0.39f, 0.95f, 1.0f, true);
    put(values, "GBA|portrait|start", 0.62f, 0.95f, 1.0f, true);
    put(values, "GBA|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "GBA|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "GBA|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "GBA|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "GBA|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "GBA|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "GBA|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "GBA|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "GBA|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);

    put(values, "MASTER_SYSTEM|landscape|dpad", 0.18f, 0.76f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|one", 0.76315796f, 0.7910526f, 1.0f, true);
    // This "pause" control and "sys-pause" are different strings and therefore separate keys with
    // their own positions. Both coexist in the MASTER_SYSTEM blocks.
    put(values, "MASTER_SYSTEM|landscape|pause", 0.5f, 0.94f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "MASTER_SYSTEM|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);
    put(values, "MASTER_SYSTEM|landscape|two", 0.84210527f, 0.70789474f, 1.0f, true);

    put(values, "MASTER_SYSTEM|portrait|dpad", 0.16f, 0.8f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|one", 0.74f, 0.82f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|pause", 0.5f, 0.95f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "MASTER_SYSTEM|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);
    put(values, "MASTER_SYSTEM|portrait|two", 0.89f, 0.76f, 1.0f, true);

    put(values, "MEGADRIVE|landscape|a", 0.71052635f, 0.8326316f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|b", 0.7894737f, 0.7494737f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|c", 0.8631078f, 0.6659461f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|dpad", 0.18f, 0.76f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|start", 0.5f, 0.94f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "MEGADRIVE|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "MEGADRIVE|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);

    put(values, "MEGADRIVE|portrait|a", 0.62473685f, 0.8157895f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|b", 0.7797726f, 0.79156494f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|c", 0.9573684f, 0.7631579f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|dpad", 0.16f, 0.8f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|start", 0.5f, 0.95f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "MEGADRIVE|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "MEGADRIVE|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);

    put(values, "NDS|landscape|a", 0.83096224f, 0.7535887f, 1.0f, true);
    put(values, "NDS|landscape|b", 0.76533663f, 0.8440806f, 1.0f, true);
    // Scale differs from 1.0 in only a few rows. It is 1.25 for the NDS and N3DS landscape dpad
    // and for the PS1 left-stick and right-stick in both orientations. It is 0.75 for the NDS and
    // N3DS portrait screen.
    put(values, "NDS|landscape|dpad", 0.18f, 0.76f, 1.25f, true);
    put(values, "NDS|landscape|l", 0.18421054f, 0.5f, 1.0f, true);
    put(values, "NDS|landscape|r", 0.76315796f, 0.5f, 1.0f, true);
    put(values, "NDS|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "NDS|landscape|select", 0.44736844f, 0.9157895f, 1.0f, true);
    put(values, "NDS|landscape|start", 0.5526316f, 0.9157895f, 1.0f, true);
    put(values, "NDS|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "NDS|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "NDS|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "NDS|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "NDS|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "NDS|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "NDS|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "NDS|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "NDS|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);
    put(values, "NDS|landscape|x", 0.76533663f, 0.64361596f, 1.0f, true);
    put(values, "NDS|landscape|y", 0.69931316f, 0.7535887f, 1.0f, true);

    put(values, "NDS|portrait|a", 0.92f, 0.76f, 1.0f, true);
    put(values, "NDS|portrait|b", 0.78f, 0.86f, 1.0f, true);
    put(values, "NDS|portrait|dpad", 0.20894732f, 0.7894737f, 1.0f, true);
    put(values, "NDS|portrait|l", 0.16736837f, 0.5526316f, 1.0f, true);
    put(values, "NDS|portrait|r", 0.8326315f, 0.5526316f, 1.0f, true);
    put(values, "NDS|portrait|screen", 0.5004776f, 0.26698712f, 0.75f, true);
    put(values, "NDS|portrait|select", 0.39f, 0.95f, 1.0f, true);
    put(values, "NDS|portrait|start", 0.62f, 0.95f, 1.0f, true);
    put(values, "NDS|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "NDS|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "NDS|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "NDS|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "NDS|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "NDS|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "NDS|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "NDS|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "NDS|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);
    put(values, "NDS|portrait|x", 0.78f, 0.66f, 1.0f, true);
    put(values, "NDS|portrait|y", 0.64f, 0.76f, 1.0f, true);

    // The N3DS rows carry the same numbers as the NDS rows for every control. Only the order of
    // the sys-fps and sys-fullscreen lines differs, which has no effect on a HashMap. Editing one
    // block does not update the other.
    put(values, "N3DS|landscape|a", 0.83096224f, 0.7535887f, 1.0f, true);
    put(values, "N3DS|landscape|b", 0.76533663f, 0.8440806f, 1.0f, true);
    put(values, "N3DS|landscape|dpad", 0.18f, 0.76f, 1.25f, true);
    put(values, "N3DS|landscape|l", 0.18421054f, 0.5f, 1.0f, true);
    put(values, "N3DS|landscape|r", 0.76315796f, 0.5f, 1.0f, true);
    put(values, "N3DS|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "N3DS|landscape|select", 0.44736844f, 0.9157895f, 1.0f, true);
    put(values, "N3DS|landscape|start", 0.5526316f, 0.9157895f, 1.0f, true);
    put(values, "N3DS|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "N3DS|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "N3DS|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "N3DS|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "N3DS|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "N3DS|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "N3DS|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "N3DS|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "N3DS|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);
    put(values, "N3DS|landscape|x", 0.76533663f, 0.64361596f, 1.0f, true);
    put(values, "N3DS|landscape|y", 0.69931316f, 0.7535887f, 1.0f, true);

    put(values, "N3DS|portrait|a", 0.92f, 0.76f, 1.0f, true);
    put(values, "N3DS|portrait|b", 0.78f, 0.86f, 1.0f, true);
    put(values, "N3DS|portrait|dpad", 0.20894732f, 0.7894737f, 1.0f, true);
    put(values, "N3DS|portrait|l", 0.16736837f, 0.5526316f, 1.0f, true);
    put(values, "N3DS|portrait|r", 0.8326315f, 0.5526316f, 1.0f, true);
    put(values, "N3DS|portrait|screen", 0.5004776f, 0.26698712f, 0.75f, true);
    put(values, "N3DS|portrait|select", 0.39f, 0.95f, 1.0f, true);
    put(values, "N3DS|portrait|start", 0.62f, 0.95f, 1.0f, true);
    put(values, "N3DS|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "N3DS|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "N3DS|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "N3DS|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "N3DS|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "N3DS|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "N3DS|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "N3DS|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "N3DS|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);
    put(values, "N3DS|portrait|x", 0.78f, 0.66f, 1.0f, true);
    put(values, "N3DS|portrait|y", 0.64f, 0.76f, 1.0f, true);

    put(values, "NEO_GEO_POCKET|landscape|a", 0.87f, 0.72f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|b", 0.79015905f, 0.8162937f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|dpad", 0.18f, 0.76f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|option", 0.5f, 0.94f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "NEO_GEO_POCKET|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);

    put(values, "NEO_GEO_POCKET|portrait|a", 0.89f, 0.76f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|b", 0.74f, 0.82f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|dpad", 0.16f, 0.8f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|option", 0.5f, 0.95f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "NEO_GEO_POCKET|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "NEO_GEO_POCKET|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);

    put(values, "NES|landscape|a", 0.84210527f, 0.6663158f, 1.0f, true);
    put(values, "NES|landscape|b", 0.7894737f, 0.7910526f, 1.0f, true);
    put(values, "NES|landscape|dpad", 0.18f, 0.76f, 1.0f, true);
    put(values, "NES|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "NES|landscape|select", 0.44736844f, 0.9157895f, 1.0f, true);
    put(values, "NES|landscape|start", 0.5526316f, 0.9157895f, 1.0f, true);
    put(values, "NES|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "NES|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "NES|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "NES|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "NES|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "NES|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "NES|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "NES|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "NES|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);

    put(values, "NES|portrait|a", 0.89f, 0.76f, 1.0f, true);
    put(values, "NES|portrait|b", 0.74f, 0.82f, 1.0f, true);
    put(values, "NES|portrait|dpad", 0.16f, 0.8f, 1.0f, true);
    put(values, "NES|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    put(values, "NES|portrait|select", 0.39f, 0.95f, 1.0f, true);
    put(values, "NES|portrait|start", 0.62f, 0.95f, 1.0f, true);
    put(values, "NES|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "NES|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "NES|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "NES|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "NES|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "NES|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "NES|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "NES|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "NES|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);

    // PS1 uses its own control ids: l1, l2, r1, r2, left-stick, right-stick and the four shape
    // buttons. Lookups with the a, b, l or r ids used elsewhere therefore return null for PS1.
    put(values, "PS1|landscape|circle", 0.8684211f, 0.7494737f, 1.0f, true);
    put(values, "PS1|landscape|cross", 0.8155711f, 0.8329765f, 1.0f, true);
    put(values, "PS1|landscape|dpad", 0.18421054f, 0.70789474f, 1.0f, true);
    put(values, "PS1|landscape|l1", 0.28790823f, 0.5f, 1.0f, true);
    put(values, "PS1|landscape|l2", 0.15789475f, 0.5f, 1.0f, true);
    put(values, "PS1|landscape|left-stick", 0.3157895f, 0.8326316f, 1.25f, true);
    put(values, "PS1|landscape|r1", 0.73826844f, 0.5f, 1.0f, true);
    put(values, "PS1|landscape|r2", 0.8684211f, 0.5f, 1.0f, true);
    put(values, "PS1|landscape|right-stick", 0.68421054f, 0.8326316f, 1.25f, true);
    put(values, "PS1|landscape|screen", 0.5f, 0.54157895f, 1.0f, true);
    put(values, "PS1|landscape|select", 0.43f, 0.94f, 1.0f, true);
    put(values, "PS1|landscape|square", 0.7627213f, 0.7494737f, 1.0f, true);
    put(values, "PS1|landscape|start", 0.59f, 0.94f, 1.0f, true);
    put(values, "PS1|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "PS1|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "PS1|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "PS1|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "PS1|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "PS1|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "PS1|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "PS1|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "PS1|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);
    put(values, "PS1|landscape|triangle", 0.8155711f, 0.66597104f, 1.0f, true);

    put(values, "PS1|portrait|circle", 0.9527316f, 0.75067836f, 1.0f, true);
    put(values, "PS1|portrait|cross", 0.8132637f, 0.85043657f, 1.0f, true);
    put(values, "PS1|portrait|dpad", 0.14971812f, 0.73739797f, 1.0f, true);
    put(values, "PS1|portrait|l1", 0.32f, 0.56f, 1.0f, true);
    put(values, "PS1|portrait|l2", 0.12f, 0.56f, 1.0f, true);
    put(values, "PS1|portrait|left-stick", 0.37211737f, 0.85969615f, 1.25f, true);
    put(values, "PS1|portrait|r1", 0.68f, 0.56f, 1.0f, true);
    put(values, "PS1|portrait|r2", 0.88f, 0.56f, 1.0f, true);
    put(values, "PS1|portrait|right-stick", 0.6f, 0.86f, 1.25f, true);
    put(values, "PS1|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    // PS1 portrait select and start sit at y 1.0, the largest y in the table. Every x and y here
    // lies between 0 and 1 inclusive, but put() does not check any range.
    put(values, "PS1|portrait|select", 0.36978707f, 1.0f, 1.0f, true);
    put(values, "PS1|portrait|square", 0.6728404f, 0.75067836f, 1.0f, true);
    put(values, "PS1|portrait|start", 0.60000473f, 1.0f, 1.0f, true);
    put(values, "PS1|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "PS1|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "PS1|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "PS1|portrait|sys-load", 0.945f, 0.265f, 1.0f, true);
    put(values, "PS1|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "PS1|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "PS1|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "PS1|portrait|sys-save", 0.945f, 0.19f, 1.0f, true);
    put(values, "PS1|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);
    put(values, "PS1|portrait|triangle", 0.8132637f, 0.65031564f, 1.0f, true);

    put(values, "RPG_MAKER|landscape|a", 0.84167105f, 0.79169685f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|b", 0.7894737f, 0.87416875f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|dpad", 0.18f, 0.76f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|l", 0.73687756f, 0.5831579f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|r", 0.84210527f, 0.5831579f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|screen", 0.5f, 0.0f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|select", 0.47368425f, 0.9157895f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|start", 0.5789474f, 0.9157895f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|sys-auto", 0.035f, 0.115f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|sys-fullscreen", 0.965f, 0.04f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|sys-fps", 0.5f, 0.115f, 1.0f, false);
    put(values, "RPG_MAKER|landscape|sys-load", 0.965f, 0.265f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|sys-pause", 0.035f, 0.04f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|sys-record", 0.035f, 0.19f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|sys-replay", 0.035f, 0.265f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|sys-save", 0.965f, 0.19f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|sys-stretch", 0.965f, 0.115f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|x", 0.7894737f, 0.70789474f, 1.0f, true);
    put(values, "RPG_MAKER|landscape|y", 0.73643434f, 0.79169685f, 1.0f, true);

    put(values, "RPG_MAKER|portrait|a", 0.92f, 0.76f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|b", 0.78f, 0.86f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|dpad", 0.16f, 0.8f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|l", 0.12f, 0.58f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|r", 0.88f, 0.58f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|screen", 0.5f, 0.28f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|select", 0.39f, 0.95f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|start", 0.62f, 0.95f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|sys-auto", 0.055f, 0.115f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|sys-fullscreen", 0.945f, 0.04f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|sys-fps", 0.5f, 0.115f, 1.0f, false);
    // Apart from sys-fps, only this RPG_MAKER portrait block passes false, for sys-load and
    // sys-save. The landscape rows for the same controls pass true.
    put(values, "RPG_MAKER|portrait|sys-load", 0.945f, 0.265f, 1.0f, false);
    put(values, "RPG_MAKER|portrait|sys-pause", 0.055f, 0.04f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|sys-record", 0.055f, 0.19f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|sys-replay", 0.055f, 0.265f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|sys-save", 0.945f, 0.19f, 1.0f, false);
    put(values, "RPG_MAKER|portrait|sys-stretch", 0.945f, 0.115f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|x", 0.78f, 0.66f, 1.0f, true);
    put(values, "RPG_MAKER|portrait|y", 0.64f, 0.76f, 1.0f, true);
    // The wrapper is a read-only view over the local HashMap. Calling put, remove or clear through
    // VALUES throws UnsupportedOperationException. The JVM finishes this static block before
    // value(), has() or size() can run, so every caller sees the complete table.
    VALUES = Collections.unmodifiableMap(values);
  }

  /**
   * The constructor is private and empty so the class is never instantiated. All access goes
   * through the static methods.
   */
  private ControlLayoutDefaults() {
  }

  /**
   * Looks up one default and copies its x, y, scale and visible into a new
   * ControlLayoutStore.Value, so each call returns its own object. Example: "GBA", an orientation
   * whose name() lower-cases to portrait, and "l" build the key "GBA|portrait|l". That key maps to
   * 0.12, 0.64, 1.0, true, and the returned Value carries those four fields.
   */
  static ControlLayoutStore.Value value(String platformId, ControlLayoutStore.Orientation orientation, String controlId) {
    // Returning early on any null argument means key() is never reached with a null orientation,
    // whose name() call would throw. A null id would otherwise be concatenated as the text "null"
    // and simply miss.
    if (platformId == null || orientation == null || controlId == null) {
      return null;
    }
    // A null entry comes back for an unknown platform, control or orientation, and for any case
    // mismatch in platformId or controlId.
    Entry entry = VALUES.get(key(platformId, orientation, controlId));
    // Callers cannot tell a null argument apart from a missing key, because both return null.
    return entry == null ? null : new ControlLayoutStore.Value(entry.x, entry.y, entry.scale, entry.visible);
  }

  /**
   * Unlike value(), this method does not check its arguments. A null orientation makes key() throw
   * NullPointerException, while null ids become "null" in the key and return false. For non-null
   * arguments it returns true exactly when value() with the same arguments returns non-null,
   * because both use the same key.
   */
  static boolean has(String platformId, ControlLayoutStore.Orientation orientation, String controlId) {
    return VALUES.containsKey(key(platformId, orientation, controlId));
  }

  /**
   * This counts distinct keys, not put() calls, because a repeated key would replace its earlier
   * entry instead of adding one.
   */
  static int size() {
    return VALUES.size();
  }

  /**
   * Builds the same shape the table literals use: platform, lower-cased orientation name and
   * control, joined by '|'. Only the orientation is normalized, and platformId and controlId go in
   * unchanged.
   */
  private static String key(String platformId, ControlLayoutStore.Orientation orientation, String controlId) {
    return platformId + "|" + orientation.name().toLowerCase(Locale.ROOT) + "|" + controlId;
  }

  /**
   * Only the static initializer calls this. It stores the literal key as given and does not
   * rebuild it through key(), so a key literal whose shape differs from key()'s output creates an
   * entry that no lookup reaches.
   */
  private static void put(
      Map<String, Entry> values,
      String key,
      float x,
      float y,
      float scale,
      boolean visible
  ) {
    // HashMap.put overwrites, so a later call with the same key replaces the earlier Entry without
    // any error. Apart from that case, the order of the put lines does not matter.
    values.put(key, new Entry(x, y, scale, visible));
  }

  /**
   * Holds one row of the table. The class is private and its fields are final, so entries cannot
   * change once built. Entries never leave this class, because value() copies their fields into a
   * ControlLayoutStore.Value.
   */
  private static final class Entry {
    /**
     * x, y and scale are kept exactly as the float literals in the table, with no conversion,
     * clamping or validation here.
     */
    final float x;
    final float y;
    final float scale;
    /**
     * Passed straight through to the Value. It is false in every sys-fps row and in the RPG_MAKER
     * portrait sys-load and sys-save rows, and true everywhere else.
     */
    final boolean visible;

    Entry(float x, float y, float scale, boolean visible) {
      this.x = x;
      this.y = y;
      this.scale = scale;
      this.visible = visible;
    }
  }
}
