/*
 * Routes NES-family ROM entries to the NES core, choosing between a disk image and a cartridge.
 * isFamicomDisk decides this from the entry's name or path together with its data, or for
 * Famicom-typed entries from the data alone. activeSystemFor and load both use it, so a disk image
 * runs as FAMICOM and loads through loadFdsHle without a profile.
 */
package com.pelririo.nelkanoandroid;

import core.nes.Nes;
import core.nes.cartridge.CartridgeLoader;
import core.nes.profile.NesProfile;

final class NesFamilyRomLoader {
    private NesFamilyRomLoader() {
    }

    static ActiveSystem activeSystemFor(RomType type) {
        return type == RomType.FAMICOM ? ActiveSystem.FAMICOM : ActiveSystem.NES;
    }

    static ActiveSystem activeSystemFor(RomEntry entry, byte[] data) {
        return isFamicomDisk(entry, data) ? ActiveSystem.FAMICOM : activeSystemFor(entry.type);
    }

    static boolean isFamicomDisk(RomEntry entry, byte[] data) {
        if (entry == null || !isNesFamily(entry.type)) return false;
        // An NES-typed entry whose name or path and data look like a disk image also counts, and
        // then runs as FAMICOM.
        return RomZipImportSupport.looksLikeFamicomDiskImage(entry.name, data)
                || RomZipImportSupport.looksLikeFamicomDiskImage(entry.path, data)
                || (entry.type == RomType.FAMICOM
                && CartridgeLoader.isFamicomDiskSystemImage(data));
    }

    static void load(Nes nes, RomEntry entry, byte[] data) {
        if (nes == null) {
            throw new IllegalArgumentException("Core NES requerido");
        }
        if (entry == null || !isNesFamily(entry.type)) {
            throw new IllegalArgumentException("Entrada NES/Famicom requerida");
        }
        if (isFamicomDisk(entry, data)) {
            nes.loadFdsHle(data);
        } else {
            nes.loadRom(data, profileFor(entry.type));
        }
    }

    private static boolean isNesFamily(RomType type) {
        return type == RomType.NES || type == RomType.FAMICOM;
    }

    private static NesProfile profileFor(RomType type) {
        return type == RomType.FAMICOM ? NesProfile.FAMICOM : NesProfile.NES;
    }
}
