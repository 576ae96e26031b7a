package core.nes.fds;

import core.nes.cartridge.Cartridge;

/**
 * Makes the Disk System "cartridge": the RAM adapter with a disk image and a BIOS.
 */
public final class FdsCartridgeFactory {
    private FdsCartridgeFactory() {
    }

    public static Cartridge create(byte[] diskData, byte[] biosData) {
        return create(FdsDiskImage.parse(diskData), biosData);
    }

    public static Cartridge create(FdsDiskImage image, byte[] biosData) {
        if (!FdsBios.isValid(biosData)) {
            throw new IllegalArgumentException("BIOS FDS de 8 KiB requerida");
        }
        return new Cartridge(new FdsMapper(image, biosData), false);
    }
}
